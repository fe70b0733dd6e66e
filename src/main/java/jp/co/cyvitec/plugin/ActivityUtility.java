/*
 * Static bridge methods that a Unity game calls to query and control the hosting Android activity:
 * network reachability and type, Wi-Fi address and signal level, battery level, version and
 * package name, storage and memory figures, window flags, immersive mode, the clipboard and a jump
 * to the home screen. Methods that need the activity reach it through getActivity, which caches
 * Unity's current activity on first use. Window changes are read on the calling thread but applied
 * in Runnables posted with runOnUiThread, and clipboard writes are handed to Clipboard the same
 * way.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class ActivityUtility {
	private static Activity mActivity;
	private static TelephonyManager mTelephonyManager;	
	private static int mMobileSignalStrength = -1;   	     // -1:Not connected, >= 0 Signal value
	private static boolean mStartedMobileSignalStrength = false;
	public static final int DEFAULT_SLEEP_IMMERSIVE = 300;

	/**
	 * Reads UnityPlayer.currentActivity on the first call and keeps it; later calls return the
	 * cached activity even if Unity's current activity changes.
	 */
	static private Activity getActivity(){
		if(mActivity == null){
			mActivity = UnityPlayer.currentActivity;
		}
		return mActivity;
	}

	static public boolean setup_InAppPurchaseManager(String base64EncodedPublicKey){
		return true;
	}

	// App
	static public boolean isNetworkReachable(){
		// Uses the application context for the system service lookup; any available active network
		// counts, whatever its type.
		Context context = getActivity().getApplicationContext();
		if(context == null) return false;

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null) return false;

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isAvailable());
	}

	static public boolean isNetworkReachableMobile(){
		Context context = getActivity().getApplicationContext();
		if(context == null) return false;

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null) return false;

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if(netInfo == null) return false;
		if(!netInfo.isAvailable()) return false;

		// Only the active network is checked, so a device whose active network is Wi-Fi reports
		// false here even when mobile data is also enabled.
		switch(netInfo.getType()){
		case ConnectivityManager.TYPE_MOBILE:
			return true;
		// TYPE_MOBILE_DUN is accepted as mobile alongside TYPE_MOBILE; any other type, including
		// Wi-Fi, returns false.
		case ConnectivityManager.TYPE_MOBILE_DUN:
			return true;
		default:
			return false;
		}
	}

	static public boolean isNetworkReachableWiFi(){
		Context context = getActivity().getApplicationContext();
		if(context == null) return false;

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null) return false;

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// The network must also be available.
		return (netInfo != null && netInfo.isAvailable() && (ConnectivityManager.TYPE_WIFI == netInfo.getType()));
	}

	static public void setKeepScreen(final boolean keepScreen){
		// The window is fetched on the caller's thread, but the flag change is posted to the UI
		// thread; true keeps the screen on, false lets it time out again.
		final Window window = getActivity().getWindow();
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(keepScreen){
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);					
				}else{
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);					
				}
			}
		});
	}

	static public String getVersionName(){
		Context context = getActivity().getApplicationContext();
		if(context == null) return "";
		PackageManager pm = context.getPackageManager();
		// Stays empty if the package lookup fails; the stack trace is printed and no exception
		// reaches the caller.
		String versionName = "";
		try {
			versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	static public String getFilesDirPath(){
		Context context = getActivity().getApplicationContext();
		if(context == null) return "";
		File fileDir = context.getFilesDir();
		if(fileDir == null) return "";
		return fileDir.getPath();
	}

	/**
	 * Returns the free bytes on the partition holding pathName, 0 from File.getFreeSpace when the
	 * path names no partition, and -1 if constructing or querying the File throws, for example on
	 * a null path.
	 */
	static public long getStorageFreeSpace(String pathName){
		try {
			final File container = new File(pathName);
			return container.getFreeSpace();
		} catch (Exception e) {
		}
		return -1;
	}

	static public long getMemoryUsage(){
		// Bytes currently allocated on the native heap, not the Java heap.
		return android.os.Debug.getNativeHeapAllocatedSize();
	}

	/**
	 * Clears the FLAG_DISMISS_KEYGUARD and FLAG_SHOW_WHEN_LOCKED window flags on the UI thread.
	 */
	static public void clearShowWhenLockedFlags(){
		final Window window = getActivity().getWindow();
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Clearing the FLAG_DISMISS_KEYGUARD
				window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				// Clearing the FLAG_SHOW_WHEN_LOCKED
				window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
		});
	}
	
	static public void setImmersiveSticky(){
		setImmersiveStickyEx(0);
	}
	
	protected static void setImmersiveStickyEx(final int sleepMillis){
		// The immersive sticky flag exists only from KitKat, so older devices are left unchanged.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
		
		final Window window = getActivity().getWindow();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	// The sleep runs inside the posted Runnable, so it holds the UI thread for
            	// sleepMillis before the flags are applied; setImmersiveSticky passes 0 to skip
            	// it.
            	if (sleepMillis > 0) {
	            	try {
	            		Thread.sleep(sleepMillis);
	            	} catch (InterruptedException e) {
	            		e.printStackTrace();
	            	}
            	}
            	window.getDecorView().setSystemUiVisibility(getSystemUiVisibilityFlags());
            }
        });
	}
	
    /**
     * Hides the status and navigation bars, lays content out behind them at a stable size, and
     * with IMMERSIVE_STICKY lets a swipe show the bars only transiently.
     */
    protected static int getSystemUiVisibilityFlags(){
    	return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }
    
    public static void gotoHome(){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK starts the launcher in its own task; the current activity is not finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivity(intent);
	}
    
    static public void setClipboardString(String label, String value){
		Context context = getActivity().getApplicationContext();
		if(context == null) return;
    	
    	// The clipboard write is wrapped in a Runnable and posted to the UI thread.
    	Clipboard clip = new Clipboard(context, label, value);
    	getActivity().runOnUiThread(clip);
    }
    
    static public long getWifiAddress(){
		Context context = getActivity().getApplicationContext();
		if(context == null) return 0;
    	
		WifiManager wif = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wif == null) return 0;
		// Returns 0 when Wi-Fi is off; otherwise the IPv4 address as the int WifiInfo reports,
		// widened to long.
		if(!wif.isWifiEnabled()) return 0;

		return wif.getConnectionInfo().getIpAddress();
    }
    
    static public String getPackageName(){
    	String packageName;
		try {
			// Any failure in the lookup yields an empty string instead of an exception.
			ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
			packageName = info.packageName;
		} catch (Exception e) {
			packageName = "";
		}
		
    	return packageName;
    }
    
    static public int getWifiSignalStrength(int numLevels){
		Context context = getActivity().getApplicationContext();
		if(context == null) return -1;

		WifiManager wif = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wif == null) return -1;
		
		WifiInfo info = wif.getConnectionInfo();
		int rssi = info.getRssi();
		int level;
		// Both branches map RSSI to 0..numLevels. From Ice Cream Sandwich the platform does it
		// with numLevels + 1 buckets; below that a linear scale from -100 dBm (0) to -55 dBm
		// (numLevels) is used, e.g. numLevels 4 and rssi -70 give 30 * 4 / 45 = 2.67, truncated to
		// 2.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){	
   			level = WifiManager.calculateSignalLevel(info.getRssi(), numLevels + 1);

		}else if (rssi <= -100) {	
			level = 0;
		}else if (rssi >= -55) {
			level = numLevels;

		}else {
			float inputRange = (-55 - (-100));
			float outputRange = (numLevels);
			level = (int)((rssi - -100) * outputRange / inputRange);			
		}

		return level;			
    }
    
    static public float getBatteryLevel() {
		// Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
		// subscribing; a null result makes getIntExtra throw, which is caught and reported as -1.
		Intent cIntent = getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int max, current;
		try {
			   max = cIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			   if (max <= 0) return 0.0f;
			   current = cIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		} catch (Exception e) {
			   e.printStackTrace();
			   return -1.0f;
		}
		// Fraction of full charge, e.g. level 57 on scale 100 gives 0.57; a missing or zero scale
		// returns 0 earlier.
		return (float)current/max;	   
    }

}
