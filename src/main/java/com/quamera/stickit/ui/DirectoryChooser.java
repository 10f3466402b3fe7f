/*
 * Shows a modal dialog for browsing and picking a directory under external storage, with a button
 * that creates a subdirectory in the one being viewed. The constructor builds the dialog and loads
 * the start directory; loadDirectory is the one place that changes currentDir and refills the
 * list, and it ignores any path outside the external storage root. show() must be called to
 * display it, and the listener gets which 0 with the chosen directory, or which 1 with null after
 * cancel.
 */
package com.quamera.stickit.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quamera.stickit.R;
import com.quamera.ui.AlertDialogHelper;

import java.io.File;
import java.io.IOException;

public class DirectoryChooser implements AdapterView.OnItemClickListener {

	public interface OnDirectoryChosenListener {
		public void onDirectoryChosen(int which, File chosenDir);
	}

	/**
	 * List item for one subdirectory name; the adapter shows it through toString, so the ".."
	 * entry appears as the localized parent label instead of the raw name.
	 */
	public class DirEntry {
		public String name;

		public DirEntry(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			if ("..".equals(name)) {
				return context.getResources().getString(R.string.up_to_parent_dir);
			}
			return name;
		}
	}


	public DirectoryChooser(Context context, File startDir, OnDirectoryChosenListener listener) {
		this.context = context;
		this.listener = listener;

		adapter = new ArrayAdapter<DirEntry>(context, R.layout.dir_item);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Buttons get null listeners here; show() replaces their click handlers so that a failed
		// check can keep the dialog open.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setNeutralButton(R.string.create_dir, null);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.save_dir_change, null);
		ListView lv = (ListView) view.findViewById(R.id.sub_dir);
		lv.setOnItemClickListener(this);
		lv.setAdapter(adapter);
		builder.setView(view);

		this.dialog = builder.create();
		// If startDir cannot be canonicalized or lies outside external storage, loadDirectory
		// returns early and currentDir stays null.
		this.loadDirectory(startDir);
		// A start directory outside external storage opens the chooser at its root.
		if (currentDir == null)
			this.loadDirectory(Environment.getExternalStorageDirectory());
	}

	private View.OnClickListener confirmListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A failed check shows an error and returns without dismissing, so the user can keep
			// browsing.
			if (currentDir.exists() == false || currentDir.canWrite() == false) {
				// directory missing or not writable
				AlertDialogHelper.show(context, -1, R.string.cannot_access_dir,
						AlertDialogHelper.ButtonSet.Close, null);
				return;
			}

			dialog.dismiss();
			listener.onDirectoryChosen(0, currentDir);
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			listener.onDirectoryChosen(1, null);
		}
	};

	private View.OnClickListener createDirListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
			builder.setTitle(R.string.create_dir);
			final EditText input = new EditText(dialog.getContext());
			builder.setView(input);

			// This local listener hides the outer listener field inside this method; it serves
			// both buttons but only acts on the positive one.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (which == AlertDialog.BUTTON_POSITIVE) {
						File newDir = new File(currentDir, input.getText().toString());
						// mkdir creates one level only and returns false when, for example, the
						// name already exists; the chooser then stays on currentDir.
						if (newDir.mkdir() == false) {
							AlertDialogHelper.show(context, -1, R.string.cannot_create_dir, AlertDialogHelper.ButtonSet.Close, null);
							return;
						}

						loadDirectory(newDir);
					}

					dialogInterface.dismiss();
				}
			};

			builder.setPositiveButton(android.R.string.ok, listener);
			builder.setNegativeButton(android.R.string.cancel, listener);

			builder.create().show();
		}
	};

	private void loadDirectory(File newDir) {
		try {
			// Canonicalizing resolves ".." and symlinks: clicking ".." in <root>/Pictures gives
			// new File(<root>/Pictures, ".."), which becomes <root>. If it throws, nothing
			// changes.
			newDir = newDir.getCanonicalFile();
		} catch (IOException e) {
			return;
		}
		String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		File testFile = newDir;
		boolean pathAccessible = false;
		// Walks up the parent chain and accepts the path only if it, or an ancestor, equals the
		// external storage root path; otherwise currentDir and the list keep their old contents.
		while (testFile != null) {
			if (testFile.getAbsolutePath().equals(rootDir)) {
				// yes, I can access choosing the path
				pathAccessible = true;
				break;
			}

			testFile = testFile.getParentFile();
		}

		if (pathAccessible == false) {
			// only directories under external storage can be chosen
			return;
		}

		currentDir = newDir;
		final String[] childNames = currentDir.list();
		adapter.clear();
		// The ".." entry is listed whenever a parent exists, even at the root, where clicking it
		// resolves above the root and is rejected by the check above.
		if (currentDir.getParentFile() != null) {
			adapter.add(new DirEntry(".."));
		}
		if (childNames != null) {
			for (String child : childNames) {
				File f = new File(currentDir, child);

				// Only subdirectories are shown, in the order list() returns them, without
				// sorting; list() returns null when the path cannot be read as a directory.
				if (f.isDirectory()) {
					adapter.add(new DirEntry(child));
				}
			}

			adapter.notifyDataSetChanged();
			dialog.setTitle(currentDir.getAbsolutePath());
		}
	}

	public void show() {
		// getButton returns the buttons only after the dialog is shown, so the listeners are
		// attached after show(); set on the button views, they replace the dialog's own handler
		// that dismisses on every click.
		dialog.show();
		// set the listeners
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(confirmListener);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(cancelListener);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(createDirListener);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		// The entry name is resolved against currentDir; ".." is left for loadDirectory's
		// canonicalization to turn into the parent.
		File newDir = new File(currentDir, adapter.getItem(index).name);
		loadDirectory(newDir);
	}

	private OnDirectoryChosenListener listener;
	private AlertDialog dialog;
	private ArrayAdapter<DirEntry> adapter;
	private File currentDir;
	private Context context;
}
