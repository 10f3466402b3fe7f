/*
 * Keeps the pro licence as a string in AppPrefs and wraps the store's connect, buy and
 * purchase-result calls. connect stores the caller's listener and hands the store a
 * DelegatingListener for this helper plus EventForwarder. The answer comes back later through
 * onConnectResult, and disconnect nulls the listener so answers after it are dropped.
 * startPurchase launches the store screen, and the Intent that screen returns is read by
 * parsePurchaseResult. isAvailable only reads the stored value, so it reflects whatever
 * saveLicenseState wrote last.
 */
package com.quamera.stickit.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quamera.billing.BillingStore;

/**
 * The pro licence and its purchase through the app store's billing service. The licence is kept
 * in AppPrefs; it is Pro only after the store reported the purchase.
 */
public class BillingHelper {
	public enum ConnectResult { Success, ServiceUnavailable }
	public enum BuyResult { Success, AlreadyPurchased, Error }
	public enum PurchaseResult { Purchased, Canceled, NotPaid, Error }
	public enum LicenseState { Free, Pro }
	
	public interface ConnectionListener {
		void onSetupFinished(ConnectResult result);
	}
	
	public interface ProStatusListener {
		void onEvent(LicenseState state);
	}
	
	/** The store's product id of the pro upgrade. */
	static final String PRODUCT_ID = "stickit_pro";
	private static final String LICENSE_KEY = "license_state";
	
	private final Context context;
	private ConnectionListener listener;
	
	public BillingHelper(Context context){
		this.context = context;
		// The result is discarded; the call is made for its effect, so that the static
		// saveLicenseState can later reach AppPrefs through getInstance(null) without a context.
		AppPrefs.getInstance(context);
	}
	
	/** True only while the stored licence is Pro. */
	public boolean isAvailable(){
		// Compares against the enum's name, the same string saveLicenseState writes; any other
		// stored value, Free included, gives false.
		return LicenseState.Pro.name().equals(AppPrefs.getInstance(context).getStringPref(LICENSE_KEY));
	}
	
	public static void saveLicenseState(LicenseState state){
		AppPrefs.getInstance(null).putStringPref(LICENSE_KEY, state.name());
	}
	
	/**
	 * Connects to the store. It answers later on the main thread, through DelegatingListener to
	 * onConnectResult, and reports the licence it holds to EventForwarder, which saves it.
	 */
	public void connect(ConnectionListener listener){
		this.listener = listener;
		// Each call replaces listener, and every answer reaching onConnectResult goes to whichever
		// listener is current at that moment.
		BillingStore.connect(new DelegatingListener(this), EventForwarder.INSTANCE);
	}
	
	void onConnectResult(ConnectResult result){
		// Dropped after disconnect.
		if(listener != null){
			listener.onSetupFinished(result);
		}
	}
	
	/** Starts the store's purchase screen for result with requestCode. */
	public BuyResult startPurchase(Activity activity, int requestCode){
		Bundle answer = BillingStore.getBuyIntent(activity.getPackageName(), PRODUCT_ID);
		// Any response code other than OK and already-owned maps to Error, and only OK starts an
		// activity.
		switch(answer.getInt(BillingStore.RESPONSE_CODE)){
		case BillingStore.RESULT_OK:
			Intent intent = answer.getParcelable(BillingStore.BUY_INTENT);
			activity.startActivityForResult(intent, requestCode);
			return BuyResult.Success;
		case BillingStore.RESULT_ITEM_ALREADY_OWNED:
			return BuyResult.AlreadyPurchased;
		default:
			return BuyResult.Error;
		}
	}
	
	/** Reads the purchase screen's result; Purchased only for an OK answer naming the pro product. */
	public PurchaseResult parsePurchaseResult(Intent data){
		if(data == null){
			return PurchaseResult.Error;
		}
		// A missing response code defaults to RESULT_ERROR, so an Intent without one ends in
		// Error.
		switch(data.getIntExtra(BillingStore.RESPONSE_CODE, BillingStore.RESULT_ERROR)){
		case BillingStore.RESULT_OK:
			// An OK answer naming another product, or no product at all, is still Error, since
			// PRODUCT_ID.equals(null) is false.
			return PRODUCT_ID.equals(data.getStringExtra(BillingStore.PRODUCT_ID)) ? PurchaseResult.Purchased : PurchaseResult.Error;
		case BillingStore.RESULT_USER_CANCELED:
			return PurchaseResult.Canceled;
		case BillingStore.RESULT_NOT_PAID:
			return PurchaseResult.NotPaid;
		default:
			return PurchaseResult.Error;
		}
	}
	
	public void disconnect(){
		listener = null;
	}
}
