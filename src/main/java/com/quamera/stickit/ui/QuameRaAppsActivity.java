/*
 * Lists related apps in a white list with black dividers; tapping an entry either opens the
 * pro-upgrade dialog or starts an ACTION_VIEW intent for a market details URI built from the
 * entry's package id. The entries are built once in onCreate, and AppAdapter and onListItemClick
 * both index the apps array directly by list position.
 */
package com.quamera.stickit.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamera.stickit.MainActivity;
import com.quamera.stickit.R;
import com.quamera.stickit.core.AppInstallChecker;
import com.quamera.stickit.core.BillingHelper;

/*
 * Displays a list of related apps
 */

public class QuameRaAppsActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		billing = new BillingHelper(this);

		boolean fotofliprInstalled = false;
		// fotofliprInstalled is set when billing.isAvailable() or
		// AppInstallChecker.isCompanionAppInstalled returns true; it drops the upgrade entry and
		// switches both app links to their _pro package ids.
		if (billing.isAvailable() || AppInstallChecker.isCompanionAppInstalled(this)) {
			fotofliprInstalled = true;
		}

		// buttonIndex advances after each entry, so with the flag false the entries fill slots 0,
		// 1 and 2 with the upgrade entry first, and with it true the two app entries fill slots 0
		// and 1.
		int buttonCount = fotofliprInstalled ? 2 : 3;
		int buttonIndex = 0;
		apps = new AppEntry[buttonCount];

		if (fotofliprInstalled == false) {
			apps[buttonIndex++] = new AppEntry(
				R.drawable.stickit_pro_icon,
				R.string.upgrade_pro,
				R.string.upgrade_pro_desc,
				null);
		}

		apps[buttonIndex++] = new AppEntry(
			R.drawable.afterfocus_icon,
			R.string.afterfocus,
			R.string.afterfocus_desc,
			fotofliprInstalled ? "com.quamera.afterfocus_pro" : "com.quamera.afterfocus");

		apps[buttonIndex++] = new AppEntry(
			R.drawable.photoshake_icon,
			R.string.photoshake,
			R.string.photoshake_desc,
			fotofliprInstalled ? "com.quamera.photoshake_pro" : "com.quamera.photoshake");

		setTitle("Sample Studio Apps");
		setListAdapter(new AppAdapter());
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setDivider(new ColorDrawable(Color.BLACK));
		getListView().setDividerHeight(1);
	}

	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		// A null url marks the upgrade entry; every other entry holds a package id, not a full
		// URL.
		if (apps[position].url == null) {
			// upgrade to pro
			MainActivity.showProDialog(this, billing);
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + apps[position].url));
			startActivity(i);
		}
	}

	private AppEntry apps[];

	private BillingHelper billing;

	private class AppAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return apps.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the entry; onListItemClick reads apps itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused, so all three views are rebound on every call.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.quamera_apps_item, null);
			}

			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			imageView.setImageDrawable(getResources().getDrawable(apps[position].iconRes));
			TextView titleText = (TextView) view.findViewById(R.id.title);
			titleText.setText(getResources().getString(apps[position].titleRes));
			TextView descText = (TextView) view.findViewById(R.id.desc);
			descText.setText(getResources().getString(apps[position].descRes));

			return view;
		}
	}

	private class AppEntry {
		public int iconRes;
		public int titleRes;
		public int descRes;

		public String url;

		public AppEntry(int iconRes, int titleRes, int descRes, String url) {
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.descRes = descRes;
			this.url = url;
		}
	}
}
