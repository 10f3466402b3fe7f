/*
 * Hosts two tabs that both show ImagePickerFragment. The first tab passes a bundle whose
 * "bucket_display_name" is "StickItSticker", and the second passes no arguments, so it gets the
 * fragment's default behaviour. The up arrow closes the activity.
 */
package com.quamera.stickit;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

public class ImagePickerActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(R.string.image_picker);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.tab_content);
        tabHost = findViewById(android.R.id.tabhost);
        // setup must run before any addTab call. It binds the host to this activity's fragment
        // manager and to the real_tabcontent container where each tab's fragment is placed.
        tabHost.setup(this, getSupportFragmentManager(), R.id.real_tabcontent);

        Bundle b = new Bundle();
        b.putString("bucket_display_name", "StickItSticker");
        tabHost.addTab(tabHost.newTabSpec("user_sticker")
                .setIndicator(getResources().getString(R.string.user_sticker)),
                ImagePickerFragment.class, b);

        tabHost.addTab(tabHost.newTabSpec("all_images")
                .setIndicator(getResources().getString(R.string.all_images)),
                ImagePickerFragment.class, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private FragmentTabHost tabHost;
}
