package com.quamera.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Base class to run a task asynchronously while showing a progress dialog.
 *
 * @param <Main_T>
 * @param <Post_T>
 */
public abstract class ProgressAsyncTask<Main_T, Post_T> extends AsyncTask<Main_T, Void, Post_T>  {
  private String message;
  private ProgressDialog progressDialog;
  private Context context;
  
  /**
   * Constructor.
   * @param context
   * @param messageResId  Progress message
   */
  public ProgressAsyncTask(Context context, int messageResId) {
    this.context = context;
    // The message string is resolved when the task is constructed, before it executes.
    this.message = context.getResources().getString(messageResId);
  }
  
  @Override
  protected void onPostExecute(Post_T result) {
    // Subclasses that override this must call super, or the dialog stays on screen.
    progressDialog.dismiss();
  }

  @Override
  protected void onPreExecute() {
    // The dialog is not cancelable, so the user cannot dismiss it while the task runs; only
    // onPostExecute removes it.
    progressDialog = ProgressDialog.show(context, null, message, false, false);
  }
}
