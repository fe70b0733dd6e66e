/*
 * Loads the native library appconsts and exposes a license key from it.
 */
package jp.valdefen.app;

/*
 * App Consts
 */
public final class AppConsts {

	// JNI
	static {
		System.loadLibrary("appconsts");
	}

	public native static String getAppLicenseKey();

}
