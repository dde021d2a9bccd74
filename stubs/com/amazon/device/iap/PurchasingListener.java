/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap): not the vendor's code.
 * Only the members this app calls. Nothing is ever bought or owned through it: every request is
 * answered NOT_SUPPORTED. Only a test, by calling a listener itself, can deliver another answer.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {
    void onUserDataResponse(UserDataResponse response);

    void onProductDataResponse(ProductDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
