/*
 * Drives the title screen: toolbar buttons launch image sources, and their results come back
 * through onActivityResult into the shared StickerDocument. A new image becomes the document's
 * canvas. openCutTool then either follows the saved cut method or shows a dialog whose choice
 * reaches onCutMethodChosen, and the AI methods run runAutoCut first. Images shared by ACTION_SEND
 * take the same path once write permission is held. Patterns and projects skip cutting unless a
 * project has a cutout handle.
 */
package com.quamera.stickit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.imaging.AdBanner;
import app.imaging.ImageUtils;
import app.imaging.PressedStateHelper;
import app.imaging.ToolbarBinder;

import com.quamera.stickit.cif.AutoStickerCreator;
import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.core.BillingHelper;
import com.quamera.stickit.core.ImagePreset;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.stickit.core.StickerSource;
import com.quamera.stickit.core.StickitInitializer;
import com.quamera.ui.ProgressAsyncTask;

import java.io.File;

public class TitleActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Request codes sent in onClick and matched in onActivityResult. LOAD_ALBUM serves both the
	 * gallery chooser and the web picker, so both results are read from data.getData().
	 */
	static final int TAKE_PHOTO			= 10001;
	static final int LOAD_ALBUM			= 10002;
	static final int LOAD_PATTERN		= 10003;
	static final int LOAD_PROJECT		= 10004;

	/**
	 * Document singleton shared with the cut and main screens. onCreate resets it, and it must
	 * hold an opened canvas before openCutTool or runAutoCut reads it.
	 */
	private StickerDocument editSession;
	private BillingHelper billing;
	
	/**
	 * getTempFile is called in doInBackground to pick the copy target. onImageReady gets that
	 * file's absolute path in onPostExecute, or null at once when the uri is null.
	 */
	public interface AfterLoadListener {
		File getTempFile();
		void onImageReady(String path);
	}
	
	public static void loadImage(final Activity parent, Uri uri, final AfterLoadListener callback) {
		
		// A null uri skips the task and reports null synchronously, and loadSelectedImage then
		// opens nothing.
		if (uri != null) {
			new ProgressAsyncTask<Void, Boolean>(parent, R.string.loading_image) {
				private File tmpFile;
	
				@Override
				protected Boolean doInBackground(Void... params) {
					tmpFile = callback.getTempFile();
					return ImageUtils.copyUriToFile(parent, uri, tmpFile);
				}
	
				@Override
				protected void onPostExecute(Boolean valid) {
					super.onPostExecute(valid);
					// Only the path is handed on, and loadSelectedImage relies on openCanvas to
					// report an image that cannot be read.
					callback.onImageReady(tmpFile.getAbsolutePath());				
				}
			}.execute();
		} else {
			callback.onImageReady(null);
		}
	}
	
	private void loadSelectedImage(Uri uri) {

		loadImage(this, uri, new AfterLoadListener() {

			@Override
			public File getTempFile() {
				return AppPrefs.getInstance(getApplicationContext()).getTempImageFile();
			}

			@Override
			public void onImageReady(String path) {
				if (path != null) {
					if (editSession.openCanvas("tempfile://" + path)) {
						openCutTool();
					} else {
						String err = getString(R.string.cannot_load_image);
						Toast.makeText(TitleActivity.this, err, Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		});
	}
	
	/**
	 * method is the dialog position, and onCutMethodChosen passes only 2 or 3. Any other value
	 * leaves handle at 0, which onPostExecute would still store.
	 */
	private void runAutoCut(final int method) {
		
		(new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pd;
			private long handle;
			private RectF foreColor = new RectF();
			
			private String saveFolder = AppPrefs.getInstance(TitleActivity.this).getSaveFolder(null);
			private StringBuilder errors = new StringBuilder();
			
			@Override
			protected Void doInBackground(Void... params) {
				String src = StickerSource.getFilePath(editSession.getCanvas().getBackgroundUri());
				AutoStickerCreator.SegmentationMode mode;
				if (method == 2) {
					mode = AutoStickerCreator.SegmentationMode.SOFTMAX_CRF;
				} else if (method == 3) {
					mode = AutoStickerCreator.SegmentationMode.ARGMAX;
				} else {
					return null;
				}
				handle = AutoStickerCreator.createStickerMask(mode, TitleActivity.this, src, "file:///android_asset/Model/frozen_inference_graph.pb", 513, editSession.getCanvas().getWidth(), editSession.getCanvas().getHeight());
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// pd was created in onPreExecute, which runs before doInBackground. The error
				// dialog appears only when errors has text; otherwise smartCutout is cleared and
				// the handle is stored before the cut tool starts.
				pd.dismiss();
				if (errors.length() > 0) {
					AlertDialog.Builder ad = new AlertDialog.Builder(TitleActivity.this);
					ad.setTitle("Error in AI Cutting");
					ad.setMessage(errors);					
					ad.show();
				} else {
					editSession.smartCutout = false;
					editSession.setCutoutHandle(handle);
					Intent it = new Intent(TitleActivity.this, CutToolActivity.class);
					startActivity(it);
				}
			}
		
			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(TitleActivity.this, getString(R.string.ai_cutting), getString(R.string.ai_cutting_in_progress));
			}
	
		}).execute();
	}
	
	private void openCutTool() {
		AppPrefs pref = AppPrefs.getInstance(getApplicationContext());
		String cutMethod = pref.getStringPref(AppPrefs.cutMethodPrefKey);
		// A stored "smart" or "manual" value, saved through the dialog's checkbox, skips the
		// dialog. Any other value, or none, shows it.
		if ("smart".equals(cutMethod) || "manual".equals(cutMethod)) {
			Intent it = new Intent(this, CutToolActivity.class);
			editSession.smartCutout = "smart".equals(cutMethod);
			// The canvas is copied into ImagePreset before every cut screen starts, both here and
			// in onCutMethodChosen.
			ImagePreset.copyFrom(editSession.getCanvas());
			startActivity(it);
		} else {
			final AlertDialog.Builder ad = new AlertDialog.Builder(TitleActivity.this);
			ad.setTitle(R.string.cut_tool);
			View view = getLayoutInflater().inflate(R.layout.cut_method_dialog, null);
			ad.setView(view);
			// The dialog is created before the listener because CutMethodClickListener needs it to
			// dismiss the dialog.
			final AlertDialog d = ad.create();

			ListView methodList = (ListView) view.findViewById(R.id.cut_method);
			final CheckBox dontShowAgain = (CheckBox) view.findViewById(R.id.dont_show_again);
			
			// These are parallel arrays read by position, and positions 0 to 3 decide the branch
			// in onCutMethodChosen.
			String[] methods = getResources().getStringArray(R.array.cut_method);
			String[] descs = getResources().getStringArray(R.array.cut_method_desc);
			ArrayAdapter<String> methodAdapter = new CutMethodAdapter(this, TitleActivity.this, R.layout.cut_method_item, methods, descs);
			methodList.setAdapter(methodAdapter);
			
			methodList.setOnItemClickListener(new CutMethodClickListener(this, dontShowAgain, d, pref));
	
			d.show();
		}
	}
	
	private void handleSharedImage() {
		Intent intent = getIntent();
		String action = intent.getAction();
		// Only ACTION_SEND with an EXTRA_STREAM extra loads an image. A null stream value goes
		// through loadImage and opens nothing.
		if (Intent.ACTION_SEND.equals(action)) {
			
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
				Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
				
	        	loadSelectedImage(uri);
	
			}
		}
	}
	
	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_photo)), LOAD_ALBUM);		
	}

	public void finishOnDismiss(DialogInterface dialog) {
		finish();
	}

	public void onCutMethodChosen(CheckBox dontShowAgain, AlertDialog d, AppPrefs pref, AdapterView listView, View view, int idx, long id) {
		// The box is read before dismissing. Example: idx 1 with the box ticked saves "manual", so
		// the next openCutTool opens CutToolActivity with smartCutout false and shows no dialog.
		boolean keepPreference = dontShowAgain.isChecked();
		d.dismiss();
		if (idx == 0 || idx == 1) {
			Intent it = new Intent(TitleActivity.this, CutToolActivity.class);

			String typeName = (idx == 0) ? "smart" : "manual";
			editSession.smartCutout = (idx == 0);
			if (keepPreference) {
				pref.putStringPref(AppPrefs.cutMethodPrefKey, typeName);
			}
			
			ImagePreset.copyFrom(editSession.getCanvas());
			startActivity(it);
			
		} else if (idx == 2 || idx == 3) {
			ImagePreset.copyFrom(editSession.getCanvas());
			runAutoCut(idx);				
		} else {
			startActivity(new Intent(TitleActivity.this, MainActivity.class));					
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TAKE_PHOTO) {
			if (resultCode == RESULT_OK) {
				// With EXTRA_OUTPUT set, the camera writes to the file given in onClick and data
				// may be null, so the path is read back from AppPrefs.
				String path = AppPrefs.getInstance(getApplicationContext()).getLastPreparedFile().getAbsolutePath();
				ImageUtils.scanMediaFile(this, path);

				if (editSession.openCanvas("file://" + path)) {
					openCutTool();
				} else {
					String err = getString(R.string.cannot_load_image);
					Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
				}			
			}
		} else if (requestCode == LOAD_ALBUM) {
	        if (resultCode == RESULT_OK) {
        		loadSelectedImage(data.getData());
			}
		} else if (requestCode == LOAD_PATTERN) {
			if (resultCode == RESULT_OK) {
				String uri = data.getStringExtra("uri");
				editSession.openCanvas(uri);
				Intent it = new Intent(TitleActivity.this, MainActivity.class);
				startActivity(it);
			}
		} else if (requestCode == LOAD_PROJECT) {
	        if (resultCode == RESULT_OK) {

				new ProgressAsyncTask<Void, Void>(this, R.string.loading_project) {

					@Override
					protected Void doInBackground(Void... params) {
						editSession.loadFromFile(getApplicationContext(), data.getStringExtra("project_file"));
						return null;
					}
		
					@Override
					protected void onPostExecute(Void res) {
						super.onPostExecute(res);
						Intent it;
						// A nonzero cutout handle in the loaded project reopens the cut tool with
						// goto_main set; a zero handle opens the main screen directly.
						long cutout = editSession.getCutoutHandle();
						if (cutout != 0) {
							it = new Intent(TitleActivity.this, CutToolActivity.class);
							it.putExtra("goto_main", true);
						} else {
							it = new Intent(TitleActivity.this, MainActivity.class);					
						}
						startActivity(it);
					}
				}.execute();

			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Buttons that open a screen directly return early. The others set intent and requestCode
		// and share the startActivityForResult at the end; unknown ids do nothing.
		Intent intent = null;
		int requestCode = 0;
		int id = v.getId();
		if (id == R.id.load_album) {
			pickFromGallery();
			return;
		} else if (id == R.id.take_photo) {
			
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	// FileProvider turns the new image file into a content uri the camera can write to,
	    	// and the authority string must match the provider the app declares.
	    	intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.quamera.stickit.provider", AppPrefs.getInstance(this).createImageFile(null, null)));
			requestCode = TAKE_PHOTO;			
		} else if (id == R.id.load_pattern) {
			
			intent = new Intent(this, ColorNPatternsActivity.class);
			requestCode = LOAD_PATTERN;			
			
		} else if (id == R.id.load_project) {
			
			intent = new Intent(this, ProjectListActivity.class);
			requestCode = LOAD_PROJECT;
			
		} else if (id == R.id.tutorial) {
		 
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/T4AJfezyFgg"));
			startActivity(intent);
			return;

		} else if (id == R.id.load_web) {

			intent = new Intent(this, WebImagePickerActivity.class);
			requestCode = LOAD_ALBUM;

		} else if (id == R.id.settings) {
	        
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return;

		} else {
			
			return;
		}
		
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialization runs before the document is fetched, and reset drops any earlier session
		// each time this screen is created.
		StickitInitializer.getInstance().init(this);
		editSession = StickerDocument.getInstance();
		editSession.reset();
		
		setContentView(R.layout.title);
    	
    	ToolbarBinder.bindClickListener((ViewGroup) findViewById(R.id.bottom_toolbar), this);
    	PressedStateHelper.applyPressedStates(findViewById(R.id.bottom_toolbar));
    	
    	billing = new BillingHelper(getApplicationContext());
    	if (!billing.isAvailable()) {
    		AdBanner.initAds(this);
    	}
    	
		// Without write permission, the request is made and handleSharedImage waits for
		// onRequestPermissionsResult, whose check must use the same code 2001.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// requires permission
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001);

		} else {
			AppPrefs.getInstance(getApplicationContext());
			
        	handleSharedImage();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 2001) {
			// An empty grantResults counts as denial. On grant, the default save folder is created
			// before any shared image loads.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// setup standard directory
				AppPrefs.getInstance(getApplicationContext()).createDefaultSaveDir();

	        	handleSharedImage();
			
			} else {					
				AlertDialog.Builder alert = new AlertDialog.Builder(TitleActivity.this);
				alert.setMessage(R.string.allow_write_external_storage);
				alert.setPositiveButton(android.R.string.ok, null);
				// Dismissing this alert finishes the activity, so the screen does not go on
				// without the permission.
				alert.setOnDismissListener(new FinishOnDismissListener(this));
				alert.show();
			}
		}
	}	
}
