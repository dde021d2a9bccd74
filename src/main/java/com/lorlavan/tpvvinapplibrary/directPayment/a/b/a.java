/*
 * Performs a direct payment request. It copies the payment's fields and the merchant settings held
 * in TPVVConfiguration into a request object, serialises that to JSON, and posts it to an endpoint
 * chosen by the configured environment code. The reply comes back through an anonymous callback,
 * which decides between success and error. It then forwards a b result to the listener stored in
 * the inherited if_ field. Requests arrive as a_2 objects through do__2, and the client given to
 * the constructor supplies the connection.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.a.b;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.a.b_2$1;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class a extends com.lorlavan.tpvvinapplibrary.b
{
    /**
     * Supplies the connection used to send the request. It is also wrapped together with the
     * callback in b_2$1 to deliver the reply.
     */
    private final com.lorlavan.tpvvinapplibrary.a.b_2 client;

    @Override
    public final void do__2(com.lorlavan.tpvvinapplibrary.b.a aRequest)
    {
        // The cast expects an a_2; any other request type throws ClassCastException.
        final a_2 request = (a_2) aRequest;
        final com.lorlavan.tpvvinapplibrary.directPayment.b.a payment = request.payment;
        final com.lorlavan.tpvvinapplibrary.directPayment.a.a.a.b paymentRequest = new com.lorlavan.tpvvinapplibrary.directPayment.a.a.a.b();
        final com.lorlavan.tpvvinapplibrary.directPayment.a.a.a.a paymentData = new com.lorlavan.tpvvinapplibrary.directPayment.a.a.a.a();
        // The payment fields are only sent when no identifier is set or one is required
        if (TPVVConfiguration.getIdentifier() != null && TPVVConfiguration.getIdentifier().equals("REQUIRED")
                || TPVVConfiguration.getIdentifier() == null)
        {
            // For example, an identifier of null or "REQUIRED" copies these three fields. Any
            // other identifier value leaves them unset.
            paymentData.try_ = payment.do_;
            paymentData.case_ = payment.for_;
            paymentData.byte_ = payment.if_;
        }
        paymentData.do_ = TPVVConfiguration.getFuc();
        paymentData.if_ = TPVVConfiguration.getTerminal();
        paymentData.for_ = TPVVConfiguration.getOrder();
        paymentData.catch_ = TPVVConfiguration.getOperationType();
        paymentData.int_ = TPVVConfiguration.getAmount();
        paymentData.char_ = TPVVConfiguration.getIdentifier();
        paymentData.this_ = TPVVConfiguration.getDescription();
        paymentData.void_ = TPVVConfiguration.getGroup();
        paymentData.new_ = TPVVConfiguration.getCurrency();
        // Fixed to the string "true" for every request, unlike the other fields, which are read
        // from configuration.
        paymentData.short_ = "true";
        paymentData.class_ = TPVVConfiguration.getAccountType();
        paymentData.else_ = TPVVConfiguration.getMerchantUrl();
        paymentData.long_ = TPVVConfiguration.getUrlOK();
        paymentData.goto_ = TPVVConfiguration.getUrlKO();
        paymentData.super_ = TPVVConfiguration.getLanguage();
        paymentData.while_ = TPVVConfiguration.getPaymentMethods();
        paymentData.double_ = TPVVConfiguration.getMerchantName();
        paymentData.import_ = TPVVConfiguration.getTitular();
        paymentData.native_ = TPVVConfiguration.getMerchantDescriptor();
        paymentData.throw_ = TPVVConfiguration.getModule();
        paymentData.break_ = TPVVConfiguration.getMerchantData();
        paymentData.float_ = TPVVConfiguration.getPrepaidCard();
        paymentData.const_ = TPVVConfiguration.getPartialPayment();
        paymentData.final_ = TPVVConfiguration.getSumTotal();
        paymentData.public_ = TPVVConfiguration.getShippingAddressPyp();
        paymentData.return_ = TPVVConfiguration.getTaxReference();
        // The filled payment data is nested inside the request together with the package name.
        paymentRequest.if_ = paymentData;
        paymentRequest.do_ = TPVVConfiguration.getPackageName();

        // do_ handles a parsed reply from the server. if_ handles a failure that already arrives
        // as an ErrorResponse.
        final com.lorlavan.tpvvinapplibrary.a.b_2.a callback = new com.lorlavan.tpvvinapplibrary.a.b_2.a()
        {
            @Override
            public final void do_(Object response)
            {
                com.lorlavan.tpvvinapplibrary.directPayment.a.a.b.b result = (com.lorlavan.tpvvinapplibrary.directPayment.a.a.b.b) response;
                // Success needs code "0", a non-null for_, a try_ from 0 to 99 and a non-empty
                // byte_. With code "0", try_ "00" passes but try_ "190" does not.
                if (("0".equals(result.do_)) && result.for_ != null && isBetween0And99(result.for_.try_)
                        && !result.for_.byte_.isEmpty())
                {
                    b success = new b(result.for_);
                    com.lorlavan.tpvvinapplibrary.directPayment.a.b.a.this.if_.do_(success);
                } else {
                    b outcome;
                    // If the code is "0" but short_ is outside 0 to 99, the error gets code "78"
                    // with try_ as its message. Every other failure copies the reply's own do_ and
                    // if_.
                    if (("0".equals(result.do_)) && result.for_ != null && !isBetween0And99(result.for_.short_))
                    {
                        outcome = new b(new ErrorResponse("78", result.for_.try_));
                    } else {
                        outcome = new b(new ErrorResponse(result.do_, result.if_));
                    }
                    com.lorlavan.tpvvinapplibrary.directPayment.a.b.a.this.if_.if_(outcome);
                }
            }

            /**
             * @param num, number to evaluate
             * @return true if the number is between 0 and 99, else false
             */
            private Boolean isBetween0And99(String num)
            {
                // A null counts as out of range. A non-numeric string makes parseInt throw
                // NumberFormatException.
                if (num != null)
                {
                    int parsed = Integer.parseInt(num);
                    return (parsed >= 0) && (parsed <= 99) ? true : false;
                } else
                {
                    return false;
                }
            }

            @Override
            public final void if_(Object obj)
            {
                // Failures arrive here already as an ErrorResponse and are passed on unchanged
                // inside a b.
                ErrorResponse error = (ErrorResponse) obj;
                b outcome = new b(error);
                com.lorlavan.tpvvinapplibrary.directPayment.a.b.a.this.if_.if_(outcome);
            }
        };

        // Stays null if serialisation throws.
        JSONObject body = null;
        try
        {
            body = new com.lorlavan.tpvvinapplibrary.a.b.a.a<>(com.lorlavan.tpvvinapplibrary.directPayment.a.a.a.b.class)
                    .do__2(paymentRequest);
        } catch (JSONException | UnsupportedEncodingException | NoSuchAlgorithmException e)
        {
            // Mapping failures take the same listener path as other errors, with code 5548 and
            // message MAPPING_ERROR.
            callback.if_(new ErrorResponse("5548", "MAPPING_ERROR"));
        }

        final com.lorlavan.tpvvinapplibrary.a.a_2 connection = client.do_;
        final String environment = TPVVConfiguration.getEnvironment();
        // Environment codes "3", "2", "1" and "0" each select a different host. Any other value,
        // including null, passes an empty URL.
        connection.do_("3".equals(environment) ? "https://sis-t.lorlavan.es:25443/sis/virtualControllerV2/pagoVirtual"
                : "2".equals(environment) ? "https://sis.lorlavan.es/sis/virtualControllerV2/pagoVirtual"
                : "1".equals(environment) ? "https://sis-i.lorlavan.es:25443/sis/virtualControllerV2/pagoVirtual"
                : "0".equals(environment) ? "https://sis-d.lorlavan.es:25443/sis/virtualControllerV2/pagoVirtual" : "", body,
                new b_2$1(client, callback));
    }

    public a(com.lorlavan.tpvvinapplibrary.a.b_2 client)
    {
        this.client= client;
    }

    /**
     * Result of a direct payment request
     */
    public static final class b implements com.lorlavan.tpvvinapplibrary.b.b_2
    {
        /**
         * Only one of response and error is set, depending on which constructor built the object;
         * the other stays null.
         */
        public com.lorlavan.tpvvinapplibrary.directPayment.a.a.b.a response;
        public ErrorResponse error;

        /**
         * Create response object
         *
         * @param response, the response of the payment request
         */
        public b(com.lorlavan.tpvvinapplibrary.directPayment.a.a.b.a response)
        {
            this.response= response;
        }

        /**
         * Create response object with error
         *
         * @param error, the error of the payment request
         */
        public b(ErrorResponse error)
        {
            this.error= error;
        }
    }

    /**
     * Direct payment request
     */
    public static final class a_2 implements com.lorlavan.tpvvinapplibrary.b.a
    {
        /**
         * Package-private so that do__2 can read the payment directly.
         */
        com.lorlavan.tpvvinapplibrary.directPayment.b.a payment;

        /**
         * Create request object
         *
         * @param payment            Direct Payment DTO
         */
        public a_2(com.lorlavan.tpvvinapplibrary.directPayment.b.a payment)
        {
            this.payment= payment;
        }
    }
}
