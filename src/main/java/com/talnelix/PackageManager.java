/*
 * Installs a package shipped as an app asset into the app's files directory. When native code
 * reports the package missing at the wanted version, the asset is copied to a temporary file,
 * native code installs from it, and the temporary file is deleted. The overload without a version
 * uses the app's own version code and records it in a static field.
 */
package com.talnelix;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PackageManager {
	
	/**
	 * Version from the last automatic-version install; stays 1 until that overload runs.
	 */
	public static int versionCode = 1;
	
	// Public API
	public static void installPackage(Context context, String assetName, String packageId) throws IOException {
		int version = 1;
		try {
			// If package info cannot be found, the version stays 1.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).versionCode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {}
		versionCode = version;
		installPackage(context,assetName,packageId,version);
	}
	
	public static void installPackage(Context context, String assetName, String packageId, int version) throws IOException {
        // packageId goes into isPackageInstalled's path parameter.
        if(isPackageInstalled(packageId,context.getFilesDir().getAbsolutePath(),version)) {
            Log.i("TalneLix","Package already installed. Skipping.");
            return;
        }

        // The temporary name is the same on every call; the file is deleted after a successful
        // install.
        File tmpFile = new File(context.getFilesDir().getAbsoluteFile()+"/insttmpfile");
        
        AssetFileDescriptor desc = context.getAssets().openFd(assetName);
        if(desc != null) {
            byte[] buffer = new byte[1024];
            FileInputStream fromAssets = desc.createInputStream();
            FileOutputStream outToTmp = new FileOutputStream(tmpFile);

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while(true) {
                int read = fromAssets.read(buffer);
                if(read == -1) {
                    // end of stream
                    break;
                }
                outToTmp.write(buffer, 0, read);
            }

            // Streams are closed before performInstall so the temporary file is complete when
            // native code reads it.
            outToTmp.close();
            fromAssets.close();
            desc.close();

            performInstall(tmpFile.getAbsolutePath(),context.getFilesDir().getAbsolutePath(),packageId,version);
            tmpFile.delete();
        }
    }

	
	// Native code
	public static native boolean isPackageInstalled(String path, String localDir, int wantedVersion);
	public static native void performInstall(String path, String localDir, String packageId, int version);
	public static native void removeEntryFromPackageList(String path, String packageId);
}
