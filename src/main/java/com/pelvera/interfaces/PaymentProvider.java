package com.pelvera.interfaces;

/**
 * A payment service that scripts drive through the payment manager.
 */
public interface PaymentProvider {
    void setupProvider(Object... args) throws Exception;

    void payment(Object... args) throws Exception;

    void requestPaymentReference(Object... args) throws Exception;

    void paymentWithReference(Object... args) throws Exception;
}
