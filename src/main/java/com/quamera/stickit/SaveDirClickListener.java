/*
 * Opens a DirectoryChooser at the current save folder when the save-folder preference is clicked,
 * creating the default folder first if none is set. The choice goes to a SaveDirFileListener,
 * which reads this object's appPrefs and preference fields.
 */
package com.quamera.stickit;

import android.preference.Preference;

import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.ui.DirectoryChooser;

import java.io.File;

/**
 * Called when user clicks the "save folder" option.
 */
final class SaveDirClickListener implements Preference.OnPreferenceClickListener {
    SaveDirClickListener(AppPrefs appPrefs, Preference preference) {
        this.appPrefs = appPrefs;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String saveDir = appPrefs.getSaveFolder(null);
        if (saveDir == null) {
            saveDir = appPrefs.createDefaultSaveDir();
        }

        // The chooser starts at the current folder; returning true marks the click as handled.
        DirectoryChooser chooser = new DirectoryChooser(this.preference.getContext(), new File(saveDir), new SaveDirFileListener(this));
        chooser.show();
        return true;
    }

    final AppPrefs appPrefs;
    final Preference preference;
}
