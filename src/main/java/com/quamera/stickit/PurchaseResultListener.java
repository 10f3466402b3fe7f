/*
 * Finishes the buy flow after billing connects: on success it starts the purchase with request
 * code 10000, which MainActivity.onActivityResult handles, and otherwise shows a toast; an
 * already-owned purchase is stored as the Pro license.
 */
package com.quamera.stickit;

import android.widget.Toast;

import com.quamera.stickit.core.BillingHelper;

class PurchaseResultListener implements BillingHelper.ConnectionListener {
    final BuyClickListener clickListener;

    PurchaseResultListener(BuyClickListener cl) {
        clickListener = cl;
    }
    @Override
    public void onSetupFinished(BillingHelper.ConnectResult result) {
        // Typed as Enum so the toast can name either the failed ConnectResult or the BuyResult
        // returned by startPurchase.
        Enum buyResult = result;

        String msg = null;

        if( result == BillingHelper.ConnectResult.Success ) {
            buyResult = clickListener.billing.startPurchase(clickListener.activity, 10000);
            if (buyResult == BillingHelper.BuyResult.Success)
                return;

            if (buyResult == BillingHelper.BuyResult.AlreadyPurchased) {
                msg = clickListener.activity.getResources().getString(R.string.already_purchased);
                clickListener.billing.saveLicenseState(BillingHelper.LicenseState.Pro);
            }
        }

        if( msg == null ) {
            msg = clickListener.activity.getResources().getString(R.string.cannot_connect_play_store) +
                    " : " + buyResult.toString();
        }

        Toast.makeText(clickListener.activity,msg,Toast.LENGTH_LONG).show();
    }
}
