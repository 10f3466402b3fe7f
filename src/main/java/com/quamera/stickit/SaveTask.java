/*
 * Performs one confirmed save off the main thread, chosen by the listener's view id, behind a
 * progress dialog that can't be cancelled; a returned file path goes to the media scanner before
 * the dialog closes.
 */
package com.quamera.stickit;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.imaging.ImageUtils;

class SaveTask extends AsyncTask<Void, Void, String> {
    final SaveConfirmListener listener;
    private ProgressDialog dialog;

    SaveTask(SaveConfirmListener confirmListener) {
        listener = confirmListener;
    }

    @Override
    protected String doInBackground(Void... v) {
        String filePath = null;
        switch( listener.viewId) {
            case R.id.save_to_file:
                filePath = listener.activity.editor.exportImage(listener.activity, listener.activity.billing, true);
                break;
            case R.id.save_styled_sticker:
            case R.id.save_sticker:
                filePath = listener.activity.editor.exportSticker(listener.activity, listener.viewId == R.id.save_styled_sticker, true);
                break;
            case R.id.save_project:
                // Project saves return no path, so nothing is scanned for them; an unlisted id
                // also ends with null.
                listener.activity.editor.saveProject(listener.activity);
                break;
        }
        return filePath;
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (filePath != null) {
            ImageUtils.scanMediaFile(listener.activity, filePath);
        }
        dialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        // Set here before doInBackground starts, and dismissed in onPostExecute.
        dialog = ProgressDialog.show(listener.activity, null, listener.activity.getResources().getString(R.string.saving), false, false);
    }

}
