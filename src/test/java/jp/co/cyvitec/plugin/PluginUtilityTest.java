/*
 * Tests the plugin's static helpers: ActivityUtility's device queries and actions, CalendarUnit's
 * repeat intervals, LogMng's debug switch and WebAccess's public key pinning over HTTPS. Device
 * state is set through Robolectric shadows (active network, sticky battery broadcast, WiFi), and
 * results are read back from the window flags, the clipboard and the intents the activity started.
 * The pinning test uses a local HTTPS server from TestSupport whose certificate the default socket
 * factory trusts, so a failed connection comes from the pin and not from the certificate chain.
 */
package jp.co.cyvitec.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import jp.co.cyvitec.plugin.util.LogMng;
import jp.valdefen.app.TestSupport;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PluginUtilityTest {

	/**
	 * A connected, available NetworkInfo of the given type, with subtype 0.
	 */
	private static NetworkInfo network(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	/** ActivityUtility keeps the first activity it sees, so all of its jobs run in this one test. */
	@Test
	public void activityUtilityReportsDeviceFactsAndActs() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Must be set before the first ActivityUtility call.
		UnityPlayer.currentActivity = activity;
		Context app = activity.getApplicationContext();

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		assertTrue(ActivityUtility.isNetworkReachable() && ActivityUtility.isNetworkReachableWiFi());
		assertFalse(ActivityUtility.isNetworkReachableMobile());
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		assertTrue(ActivityUtility.isNetworkReachableMobile());
		assertFalse(ActivityUtility.isNetworkReachableWiFi());
		// With no active network at all, the app counts as unreachable.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(ActivityUtility.isNetworkReachable());

		assertEquals("1.0", ActivityUtility.getVersionName());
		assertEquals("jp.valdefen.appbase", ActivityUtility.getPackageName());
		assertEquals(app.getFilesDir().getPath(), ActivityUtility.getFilesDirPath());

		// Level 50 on a scale of 200 gives 50 / 200 = 0.25.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
				.putExtra(BatteryManager.EXTRA_SCALE, 200));
		assertEquals(0.25f, ActivityUtility.getBatteryLevel(), 0.0001f);
		// Without EXTRA_SCALE, the result is expected to be exactly 0.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50));
		assertEquals(0f, ActivityUtility.getBatteryLevel(), 0f);

		// Only the range is checked: the result must lie between 0 and the argument 4.
		int level = ActivityUtility.getWifiSignalStrength(4);
		assertTrue(level >= 0 && level <= 4);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// With WiFi disabled, the address is expected to be 0.
		assertEquals(0, ActivityUtility.getWifiAddress());

		ActivityUtility.setKeepScreen(true);
		// Only the FLAG_KEEP_SCREEN_ON bit is tested, so other window flags do not affect the
		// result.
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ActivityUtility.setKeepScreen(false);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ActivityUtility.setClipboardString("code", "ABC-123");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code", clipboard.getPrimaryClip().getDescription().getLabel());
		assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText());

		// gotoHome is expected to start an intent in the home category from the current activity.
		ActivityUtility.gotoHome();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void calendarUnitIntervalsAndUndefined() {
		// One day is 24 × 60 × 60 × 1000 = 86400000 ms; a week is seven of those, 604800000 ms.
		assertEquals(86400000L, CalendarUnit.getRepeatIntervalMillis(CalendarUnit.DAY));
		assertEquals(3600000L, CalendarUnit.getRepeatIntervalMillis(CalendarUnit.HOUR));
		assertEquals(60000L, CalendarUnit.getRepeatIntervalMillis(CalendarUnit.MINUTE));
		assertEquals(1000L, CalendarUnit.getRepeatIntervalMillis(CalendarUnit.SECOND));
		assertEquals(604800000L, CalendarUnit.getRepeatIntervalMillis(CalendarUnit.WEEK));
		// Combined unit bits and an unknown value both give UNDEFINED, so only a single known unit
		// maps to an interval.
		assertEquals(CalendarUnit.UNDEFINED, CalendarUnit.getRepeatIntervalMillis(CalendarUnit.DAY | CalendarUnit.HOUR));
		assertEquals(CalendarUnit.UNDEFINED, CalendarUnit.getRepeatIntervalMillis(0x999));
	}

	@Test
	public void logMngDropsDebugLinesUnlessDebugIsOn() {
		// Debug is off at start, so this line must not appear under any tag.
		LogMng.logDebug("hidden");
		assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> item.msg.equals("hidden")));
		LogMng.debug();
		try {
			LogMng.logDebug("shown");
			// The tag checked is this test class's simple name, so LogMng is expected to tag each
			// line with the calling class.
			assertTrue(ShadowLog.getLogsForTag("PluginUtilityTest").stream().anyMatch(item -> item.msg.equals("shown")));
		} finally {
			// LogMng's debug switch is static, so it is turned off in finally to keep it from
			// reaching other tests.
			LogMng.undebug();
		}
	}

	/**
	 * Returns only the status code and always disconnects; a failed handshake surfaces as an
	 * SSLException thrown by getResponseCode.
	 */
	private static int get(String url) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	@Test
	public void webAccessPinsTheServerKey() throws Exception {
		String host = "pinned.valdefen.example";
		MockWebServer server = TestSupport.startServer(host);
		try {
			// The DER-encoded public key of the server's certificate, used as the pin.
			byte[] serverKey = TestSupport.certificate.certificate().getPublicKey().getEncoded();
			WebAccess.initialize();
			WebAccess.addVerifySSL(host, serverKey, true);
			// The registered pin takes effect only once setupFix is called.
			WebAccess.setupFix();
			assertEquals(200, get("https://" + host + "/"));

			// A newly generated key is registered for the same host; the connection then fails
			// even though the certificate is trusted, so the server's own key no longer passes.
			WebAccess.addVerifySSL(host, new HeldCertificate.Builder().build().keyPair().getPublic().getEncoded(), true);
			WebAccess.setupFix();
			assertThrows(SSLException.class, () -> get("https://" + host + "/other-key"));

			// Calling setupFix again without a new pin still fails, so the last registration stays
			// in force.
			WebAccess.setupFix();
			assertThrows(SSLException.class, () -> get("https://" + host + "/system-check"));

			SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
			// This variant must leave the process-wide default socket factory as it was.
			WebAccess.setupFix_NoDefault();
			assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
		} finally {
			// stopServer also restores the default proxy selector and socket factory that
			// startServer replaced.
			TestSupport.stopServer(server);
		}
	}
}
