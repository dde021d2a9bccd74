/*
 * Passes each in-app purchasing callback from the Amazon IAP library on to an AmazonAppStore
 * object, after writing a debug log line. Every callback calls the store object, so setStoreObject
 * must be called before any response arrives; until then the field is null.
 */
package com.pelvera.android.script.listeners;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.pelvera.android.script.runtimeobjects.AmazonAppStore;
import com.pelvera.android.utils.Utils;

public class XOneAmazonAppStorePurchaseListener implements PurchasingListener {
	public final String TAG = XOneAmazonAppStorePurchaseListener.class.getSimpleName();

	private AmazonAppStore storeObject = null;

	public XOneAmazonAppStorePurchaseListener() {
	}

	/**
	 * Later responses go to the store set here; responses that arrived earlier are not kept or
	 * replayed for it.
	 */
	public void setStoreObject(final AmazonAppStore storeObject) {
		this.storeObject = storeObject;
	}

	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		Utils.DebugLog(TAG, "onProductDataResponse()");
		// Product data is handed over unchanged; the store object alone decides what to do with
		// it.
		this.storeObject.setProductDataResponse(response);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		Utils.DebugLog(TAG, "onPurchaseResponse()");
		this.storeObject.setPurchaseResponse(response);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		Utils.DebugLog(TAG, "onPurchaseUpdatesResponse()");
		this.storeObject.setPurchaseUpdatesResponse(response);
	}

	@Override
	public void onUserDataResponse(final UserDataResponse response) {
		Utils.DebugLog(TAG, "onUserDataResponse()");
		this.storeObject.setUserDataResponse(response);
	}

}
