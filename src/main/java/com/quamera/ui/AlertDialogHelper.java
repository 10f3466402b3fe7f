package com.quamera.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

/**
 * A helper class for showing alert dialogs. The dialogs do not block;
 * a {@link ResultCallback} notifies the caller of the result.
 */
public class AlertDialogHelper {
  /**
   * Set of buttons to display in an alert.
   */
  public static enum ButtonSet {
    /**
     * Display only an OK button
     */
    Close,
    
    /**
     * Display Yes and No buttons.
     */
    YesNo,
    
    /**
     * Display OK and Cancel buttons.
     */
    OkCancel,
  }
  
  /**
   * The callback to report the result of the operation done with the alert dialog.
   */
  public interface ResultCallback {
    /**
     * Called with the result of the dialog.
     * 
     * @param which  0 for the positive button, 1 for the negative button or a cancel
     */
    public void onResult(int which);
  }

  /**
   * Instances are created only through show, one for each dialog.
   */
  private AlertDialogHelper() {
  }
  
  /**
   * Display an alert dialog on the UI. The call returns immediately
   * with the callback notifying the result when the alert is closed: 0 for the positive
   * button, 1 for the negative button or a cancel.
   * 
   * @param context
   * @param titleResId
   * @param messageResId
   * @param buttonSet
   * @param callback
   */
  public static void show(Context context, int titleResId, int messageResId, final ButtonSet buttonSet, final ResultCallback callback) {
    new AlertDialogHelper().showDialog(context, new DialogLabel(titleResId), new DialogLabel(messageResId), buttonSet, callback);
  }

  /**
   * A text or resource ID label for a dialog box. 
   */
  private static class DialogLabel {
    public boolean useResId = true;
    public int resId;
    public String text;
    
    /**
     * Constructor.
     *
     * @param resId  resource ID
     */
    public DialogLabel(int resId) {
      this.resId = resId;
    }
  }
  
  /**
   * Main helper for {@link AlertDialogHelper#show(Context, int, int, ButtonSet, ResultCallback)}. 
   * 
   * @param context
   * @param title
   * @param message
   * @param buttonSet
   * @param callback
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void showDialog(Context context, DialogLabel title, DialogLabel message, final ButtonSet buttonSet, final ResultCallback callback) {
    // Each way of closing should report once. Buttons and cancel set cancelled before dismissing,
    // so onDismiss reports 1 only when the dialog closed by some other route.
    class ClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {
      private boolean cancelled = false;

      @Override
      public void onCancel(DialogInterface dialog) {
        if (null != callback) {
          callback.onResult(1);
        }

        cancelled = true;
        dialog.dismiss();
      }

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Any button other than positive or negative closes the dialog without calling the
        // callback.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          if (null != callback) {
            callback.onResult(0);
          }

          break;

        case DialogInterface.BUTTON_NEGATIVE:
          if (null != callback) {
            callback.onResult(1);
          }
        }

        cancelled = true;
        dialog.dismiss();
      } // onClick()

      @Override
      public void onDismiss(DialogInterface dialog) {
        if (!cancelled) {
          if (null != callback) {
            callback.onResult(1);
          }
        }
      }
    } // class ClickListener

    ClickListener clickListener = new ClickListener();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // message.useResId decides the source of both title and message. A title resId of -1 leaves
    // the title unset.
    if (message.useResId) {
      if (title.resId != -1) {
        builder.setTitle(title.resId);
      }
      builder.setMessage(message.resId);
    } else {
      if ((null != title.text) && (title.text.length() > 0)) {
        builder.setTitle(title.text);
      }
      builder.setMessage(message.text);
    }

    builder.setOnCancelListener(clickListener);
    builder.setOnDismissListener(clickListener);
    // Close shows a single OK button, which reports 0.
    if (buttonSet == ButtonSet.YesNo || buttonSet == ButtonSet.OkCancel) {
      int positiveLabel = android.R.string.ok;
      int negativeLabel = android.R.string.cancel;
      if (buttonSet == ButtonSet.YesNo) {
        positiveLabel = android.R.string.yes;
        negativeLabel = android.R.string.no;
      }

      builder.setPositiveButton(positiveLabel, clickListener);
      builder.setNegativeButton(negativeLabel, clickListener);
    } else {
      builder.setPositiveButton(android.R.string.ok, clickListener);
    }

    Dialog dialog = builder.create();
    // Search and Menu are swallowed. All other keys, including Back, pass on, so Back still
    // cancels and reports 1.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
          return (keyCode == KeyEvent.KEYCODE_SEARCH) ||
              (keyCode == KeyEvent.KEYCODE_MENU);
        }
      });

    dialog.show();
  } // showDialog()
}
