/*
 * Stand-in for play-services-wallet (com.google.android.gms.wallet): not the vendor's code.
 * Only the members this app calls. There is no Google Pay here: the client is never ready to pay
 * and no payment sheet is ever shown, so nothing is ever paid.
 */
package com.google.android.gms.wallet;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {

    private final Context context;
    private final Wallet.WalletOptions options;

    PaymentsClient(Context context, Wallet.WalletOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Never ready to pay. */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** No payment data can ever be loaded. */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new UnsupportedOperationException("Google Pay is not available"));
    }
}
