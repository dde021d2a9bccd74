/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap): not the vendor's code.
 * Only the members this app calls. Nothing is ever bought or owned through it: every request is
 * answered NOT_SUPPORTED. Only a test, by calling a listener itself, can deliver another answer.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {

    /** No Amazon store behind this stand-in, so never the sandbox either. */
    public static final boolean IS_SANDBOX_MODE = false;

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId requestId = new RequestId();
        if (listener != null) {
            listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.NOT_SUPPORTED));
        }
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        if (listener != null) {
            listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.NOT_SUPPORTED, skus));
        }
        return requestId;
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        if (listener != null) {
            listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.NOT_SUPPORTED));
        }
        return requestId;
    }
}
