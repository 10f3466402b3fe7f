/*
 * Applies a folder picked in DirectoryChooser: for action 0 it passes the directory to
 * AppPrefs.initFolders and shows the resulting save folder as the preference summary; any other
 * action changes nothing.
 */
package com.quamera.stickit;

import com.quamera.stickit.ui.DirectoryChooser;

import java.io.File;

/**
 * Called when the user has chosen a folder.
 */
class SaveDirFileListener implements DirectoryChooser.OnDirectoryChosenListener {
    SaveDirFileListener(SaveDirClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDirectoryChosen(int action, File dir) {
        if (action == 0) {
            clickListener.appPrefs.initFolders(dir);
            clickListener.preference.setSummary(clickListener.appPrefs.getSaveFolder(null));
        }
    }

    final SaveDirClickListener clickListener;
}
