package com.quamera.ui;

import android.content.Context;

/**
 * Handles the asynchronous UI operations.
 */
public class AsyncRunner {
  /**
   * Run a task with a progress dialog.
   * 
   * @param showProgress  Whether to show or not
   * @param context
   * @param messageResId  Progress message
   * @param task         What to run in the background
   * @param postTask      What to run after done.
   */
  public static void runWithProgress(boolean showProgress, final Context context, final int messageResId, final Task task, final Task postTask) {
    // Without progress, both tasks run in order on the calling thread. With progress, the task
    // runs on a background thread and postTask runs on the UI thread afterwards.
    if (showProgress) {
      ProgressAsyncTask<Void,Void> runner = new ProgressAsyncTask<Void,Void>(context, messageResId) {
          @Override
          protected Void doInBackground(Void... params) {
            task.execute();
            return null;
          }
          
          @Override
          protected void onPostExecute(Void result) {
            // postTask runs while the progress dialog is still showing; super dismisses it
            // afterwards.
            if (null != postTask) {
              postTask.execute();
            }
            
            super.onPostExecute(result);
          }
        };
        
      runner.execute();
    } else {
      task.execute();
      if (null != postTask) {
        postTask.execute();
      }
    }
  } // runWithProgress()
  
  public interface Task {
    void execute();
  }
}
