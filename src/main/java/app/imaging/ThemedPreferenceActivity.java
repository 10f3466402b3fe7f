/*
 * Routes a PreferenceActivity's content and lifecycle through an AppCompatDelegate created on
 * first use, so the screen gets AppCompat's action bar. Every content call goes to the delegate
 * instead of the platform window. The lifecycle overrides forward onPostCreate, onPostResume,
 * onStop and onDestroy after the platform's own handling, and title changes are mirrored into the
 * delegate.
 */
package app.imaging;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * A PreferenceActivity with AppCompat's action bar, through an AppCompatDelegate. The delegate is
 * made and installed on first use, so a subclass may call getSupportActionBar() in onCreate even
 * before super.onCreate.
 */
public abstract class ThemedPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        // The window and theme exist from attach on, before onCreate, and nothing has been
        // inflated yet on first use, so the view factory can still be installed.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
            delegate.installViewFactory();
            // The delegate is created with a null saved state because it may be made before
            // onCreate has the real bundle.
            delegate.onCreate(null);
        }
        return delegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces the delegate and its view factory in before the platform onCreate can inflate
        // anything.
        getDelegate();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Lets the delegate finish its setup once the content exists.
        getDelegate().onPostCreate(savedInstanceState);
    }

    // The content goes below the delegate's action bar.

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the action bar's title in step with setTitle on the activity.
        getDelegate().setTitle(title);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
