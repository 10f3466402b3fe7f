/*
 * Handles a click in the upgrade dialog: every click closes the dialog, and a click on the buy
 * button connects billing with a PurchaseResultListener that reads billing and activity from this
 * object.
 */
package com.quamera.stickit;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.quamera.stickit.core.BillingHelper;

final class BuyClickListener implements View.OnClickListener{
    final AlertDialog dialog;
    final BillingHelper billing;
    final Activity activity;

    BuyClickListener(AlertDialog dialog, BillingHelper billing, Activity activity) {
        this.dialog = dialog;
        this.billing = billing;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();

        if( v.getId() == R.id.buy ) {
            billing.connect( new PurchaseResultListener(this) );
        }
    }
}
