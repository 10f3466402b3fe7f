/*
 * Tells whether one specific other package is installed on the device. The answer is computed on
 * the first call and kept in a static field. It is false without any lookup unless
 * AppPrefs.isKorean() holds.
 */
package com.quamera.stickit.core;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallChecker {
	private static Boolean installed = null;
	
	public static boolean isCompanionAppInstalled(Context context){
		if(installed == null){
			// Set to false before the lookup, so a missing package leaves the cached result at
			// false.
			installed = false;
			if(AppPrefs.isKorean()){
				PackageManager pm = context.getPackageManager();
				try {
					pm.getPackageInfo("com.quamera.fotoflyr", PackageManager.GET_ACTIVITIES);
					installed = true;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
		return installed;
	}
}
