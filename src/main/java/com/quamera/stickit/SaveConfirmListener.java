/*
 * Runs a SaveTask after the save confirmation when button 0 is chosen; sticker saves also need
 * requireSelected to return a sticker, while image and project saves always proceed.
 */
package com.quamera.stickit;

import com.quamera.ui.AlertDialogHelper;

class SaveConfirmListener implements AlertDialogHelper.ResultCallback {
    final MainActivity activity;
    final int viewId;

    SaveConfirmListener(MainActivity activity, int viewId) {
        this.activity = activity;
        this.viewId = viewId;
    }

    @Override
    public void onResult(int buttonId) {
        if( buttonId == 0 ) {
            boolean ok = viewId != R.id.save_sticker && viewId != R.id.save_styled_sticker;

            if( !ok )
                ok = activity.editor.requireSelected() != null;


            if (ok)
                new SaveTask(this).execute();
        }
    }
}
