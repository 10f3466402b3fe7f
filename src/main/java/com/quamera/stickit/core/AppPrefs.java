/*
 * Process-wide singleton over the default SharedPreferences and the app's save folder on external
 * storage. The constructor restores or creates the save folder, getInstance rebuilds the instance
 * when the application context changes, and the folder helpers resolve paths under the stored
 * save_dir value. createImageFile hands out unique time-stamped files and remembers the last one
 * for getLastPreparedFile.
 */
package com.quamera.stickit.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Settings and folders of the app. Values live in the default SharedPreferences, the ones the
 * settings screen writes, so the keys here are the pref_key_* string values of res/xml/pref_general.
 */
public class AppPrefs {
	public static final String cutMethodPrefKey = "cut_method";
	public static final String sizePrefKey = "save_img_size";
	/** Where the save folder path is kept (pref_key_save_dir). */
	private static final String saveDirPrefKey = "save_dir";
	
	/**
	 * Shared instance. A getInstance call with a null context before any instance exists returns
	 * null.
	 */
	private static AppPrefs instance;
	private final Context context;
	private final SharedPreferences prefs;
	private File lastPreparedFile;
	
	private AppPrefs(Context context){
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Without the storage permission the folders cannot be made yet; TitleActivity then calls
		// createDefaultSaveDir once it is granted.
		String dir = prefs.getString(saveDirPrefKey, null);
		if(dir == null){
			createDefaultSaveDir();
		}else{
			initFolders(new File(dir));
		}
	}
	
	/**
	 * A null context returns the existing instance. A new application context (a new process)
	 * makes a new one.
	 */
	public static AppPrefs getInstance(Context context){
		// Comparing against the application context, not the context passed in, lets every
		// activity of one process share the instance.
		if(context != null && (instance == null || instance.context != context.getApplicationContext())){
			instance = new AppPrefs(context.getApplicationContext());
		}
		return instance;
	}
	
	/** The stored value, or the setting's default: "ask" for the cut method, "800" for the save size. */
	public String getStringPref(String key){
		// Keys without a listed default return null when unset.
		String def = null;
		if(cutMethodPrefKey.equals(key)){
			def = "ask";
		}else if(sizePrefKey.equals(key)){
			def = "800";
		}
		return prefs.getString(key, def);
	}
	
	public void putStringPref(String key, String value){
		prefs.edit().putString(key, value).apply();
	}
	
	/** Flags read here (the help flags) are on until turned off. */
	public boolean getBooleanPref(String key){
		return prefs.getBoolean(key, true);
	}
	
	public boolean getBooleanPrefOr(String key, boolean def){
		return prefs.getBoolean(key, def);
	}
	
	public void putBooleanPref(String key, boolean value){
		prefs.edit().putBoolean(key, value).apply();
	}
	
	/** The save folder, or its subfolder sub; null while no save folder exists. */
	public String getSaveFolder(String sub){
		String dir = prefs.getString(saveDirPrefKey, null);
		// A null sub gives the folder itself, and a null dir gives null whatever sub is.
		if(dir == null || sub == null){
			return dir;
		}
		return new File(dir, sub).getAbsolutePath();
	}
	
	/** Makes the app's folder on external storage the save folder and returns its path. */
	public String createDefaultSaveDir(){
		initFolders(new File(Environment.getExternalStorageDirectory(), "StickIt"));
		// Returns null if the folder could not be made, because initFolders stores the path only
		// when the folder exists.
		return getSaveFolder(null);
	}
	
	/** Makes dir and its Project and Font subfolders; dir becomes the save folder once it exists. */
	public void initFolders(File dir){
		// mkdirs also makes dir, so the subfolders are what create the save folder. Failures are
		// ignored here and caught by the isDirectory check below.
		new File(dir, "Project").mkdirs();
		new File(dir, "Font").mkdirs();
		if(dir.isDirectory()){
			prefs.edit().putString(saveDirPrefKey, dir.getAbsolutePath()).apply();
		}
	}
	
	/**
	 * A new file in subfolder sub of the save folder (the root for null), named by its time stamp
	 * so that names sort oldest to newest; ".jpg" for a null ext. The file itself is not created.
	 */
	public File createImageFile(String sub, String ext){
		// Creates the default folder on demand, so a first save works before the settings have
		// ever set one.
		if(getSaveFolder(null) == null){
			createDefaultSaveDir();
		}
		File dir = new File(getSaveFolder(sub));
		dir.mkdirs();
		if(ext == null){
			ext = ".jpg";
		}
		// Fixed-width fields down to milliseconds, formatted under Locale.US, keep every name the
		// same length in ASCII digits so the names sort by time.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(dir, stamp + ext);
		// Files made in the same millisecond get _1, _2 and so on after the stamp.
		for(int i = 1; file.exists(); ++i){
			file = new File(dir, stamp + "_" + i + ext);
		}
		// Kept so the caller can find the file after the camera returns.
		lastPreparedFile = file;
		return file;
	}
	
	/** The file createImageFile returned last (the camera writes into it). */
	public File getLastPreparedFile(){
		return lastPreparedFile;
	}
	
	/** The file a loaded photo is copied to. */
	public File getTempImageFile(){
		return new File(context.getFilesDir(), "temp.img");
	}
	
	/** Where the document's cutout data is kept. */
	public String getCutoutPath(){
		return new File(context.getFilesDir(), "cutout.dat").getAbsolutePath();
	}
	
	public static boolean isKorean(){
		return Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage());
	}
}
