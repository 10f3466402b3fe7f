package com.quamera.ui;

import android.app.Activity;
import android.view.View;

/**
 * Manages the layout of an activity's content view.
 */
public class ActivityLayout {
  /** The main view for the layout */
  private View contentView;
  
  /** The activity that owns the layout. */
  protected Activity activity;
  
  /** 
   * Constructor.
   * 
   * @param activity
   */
  public ActivityLayout(Activity activity) {
    this.activity = activity;
  }
  
  /**
   * Returns the content view.
   * @return
   */
  public View getContentView() {
    return contentView;
  }
  
  /**
   * Finds a view by its resource ID.
   * 
   * @param id  The resource ID.
   * @return
   */
  public View findViewById(int id) {
    // This is valid only after setContentLayout; before that contentView is null.
    return getContentView().findViewById(id);
  }
  
  /**
   * Hook for subclasses; empty by default.
   */
  public void onCreate() {
  
  }
  
  /**
   * Set the content view.
   * 
   * @param layoutId The resource ID for the base layout.
   */
  public void setContentLayout(int layoutId) {
    // With a null parent, the layout_* attributes of the root are not applied. The view is not
    // attached to the activity here.
    contentView = this.activity.getLayoutInflater().inflate(layoutId, null);
  }
  
  /**
   * Hook for subclasses; empty by default.
   */
  public void onResume() {
  
  }
}
