package com.quamera.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quamera.stickit.core.BillingHelper;

/**
 * Stand-in for the app store's billing service (another app on a phone, not part of the project).
 * It answers unpaid: the account owns no purchase and its purchase screen answers RESULT_NOT_PAID.
 * Only a test's own call to setOwned or setPurchaseAnswer changes that; statics outlive a test, so
 * tests that call them set them back.
 */
public final class BillingStore {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_NOT_PAID = 2;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String PRODUCT_ID = "PRODUCT_ID";
	/** The action of the store's purchase screen (no activity of this project declares it). */
	public static final String ACTION_PURCHASE = "com.quamera.billing.action.PURCHASE";
	
	private static boolean owned = false;
	private static int purchaseAnswer = RESULT_NOT_PAID;
	
	private BillingStore(){
	}
	
	/** Test hook: whether the account already owns the product. */
	public static void setOwned(boolean value){
		owned = value;
	}
	
	/** Test hook: the response code the purchase screen answers with (RESULT_NOT_PAID unless set). */
	public static void setPurchaseAnswer(int responseCode){
		purchaseAnswer = responseCode;
	}
	
	/**
	 * Answers on the main thread, as the service does: first the licence the account holds to
	 * status, then the end of setup to setup.
	 */
	public static void connect(final BillingHelper.ConnectionListener setup, final BillingHelper.ProStatusListener status){
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run(){
				status.onEvent(owned ? BillingHelper.LicenseState.Pro : BillingHelper.LicenseState.Free);
				setup.onSetupFinished(BillingHelper.ConnectResult.Success);
			}
		});
	}
	
	/** RESPONSE_CODE, and for RESULT_OK the purchase screen's intent under BUY_INTENT. */
	public static Bundle getBuyIntent(String packageName, String productId){
		Bundle answer = new Bundle();
		if(owned){
			answer.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
		}else{
			answer.putInt(RESPONSE_CODE, RESULT_OK);
			Intent intent = new Intent(ACTION_PURCHASE);
			intent.putExtra(PRODUCT_ID, productId);
			intent.putExtra("package", packageName);
			answer.putParcelable(BUY_INTENT, intent);
		}
		return answer;
	}
	
	/**
	 * The result data the purchase screen returns for its request (under Robolectric a test hands
	 * it to the activity). A RESULT_OK answer makes the product owned.
	 */
	public static Intent answer(Intent request){
		if(purchaseAnswer == RESULT_OK){
			owned = true;
		}
		Intent data = new Intent();
		data.putExtra(RESPONSE_CODE, purchaseAnswer);
		data.putExtra(PRODUCT_ID, request.getStringExtra(PRODUCT_ID));
		return data;
	}
}
