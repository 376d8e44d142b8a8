/*
 * Starts a package module: the constructor stores the package name and directory, and create()
 * passes both to a native method.
 */
package com.talnelix.module;

public class Standard extends Module {

	private String mPackageName = "";
	private String mPackagesDirectory = "";

    public Standard(String packageName, String packagesDirectory) {
    	
    	mPackageName = packageName;
    	mPackagesDirectory = packagesDirectory;
    }
  
	@Override
	public void create() {
		nativeStartPackage(mPackageName, mPackagesDirectory);
	}	

	private static native void nativeStartPackage(final String packageName, final String packagesDirectory);
}
