/*
 * Passes the dialog's checkbox, the dialog itself and the prefs into an item click listener. A tap
 * on a cut method hands them, with the tapped position, to TitleActivity.onCutMethodChosen, which
 * reads the box, closes the dialog and acts on the choice.
 */
package com.quamera.stickit;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.quamera.stickit.core.AppPrefs;

public final class CutMethodClickListener implements AdapterView.OnItemClickListener {
	private final TitleActivity activity;
	private final CheckBox checkBox;
	private final AlertDialog dialog;
	private final AppPrefs storage;

	public CutMethodClickListener(TitleActivity activity, CheckBox checkBox, AlertDialog dialog, AppPrefs prefs) {
		this.activity = activity;
		this.checkBox = checkBox;
		this.dialog = dialog;
		storage = prefs;
	}

	@Override
	public final void onItemClick(AdapterView adapter, View view, int position, long id) {
		activity.onCutMethodChosen(checkBox, dialog, storage, adapter, view, position, id);
	}
}
