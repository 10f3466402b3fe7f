/*
 * Shows a tabbed picker for colours and patterns, each tab hosting a PatternPickerFragment whose
 * mode comes from a "type" argument. With the only_solid_color extra set, the single colour tab
 * gets type solid_color and the pattern tab is left out; otherwise there are color and pattern
 * tabs.
 */
package com.quamera.stickit;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTabHost;

public class ColorNPatternsActivity extends androidx.appcompat.app.AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_color_or_pattern);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		boolean solidOnly = false;
		if (intent != null) {
			solidOnly = getIntent().getBooleanExtra("only_solid_color", false);
		}
		setContentView(R.layout.tab_content);
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

		tabHost.setup(this, getSupportFragmentManager(), R.id.real_tabcontent);
		Bundle arg = new Bundle();
		arg.putString("type", solidOnly ? "solid_color" : "color");
		tabHost.addTab(
				tabHost.newTabSpec("color").setIndicator(
						getResources().getString(R.string.color)),
				PatternPickerFragment.class, arg);
		if (!solidOnly) {
			// A fresh Bundle is needed because the first tab already took the earlier one as its
			// arguments.
			arg = new Bundle();
			arg.putString("type", "pattern");
			tabHost.addTab(
					tabHost.newTabSpec("pattern").setIndicator(
							getResources().getString(R.string.pattern)),
					PatternPickerFragment.class, arg);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up finishes the activity, then still falls through to the superclass handler.
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
