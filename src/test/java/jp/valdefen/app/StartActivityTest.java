/*
 * Tests StartActivity's start-up and lifecycle: the Unity view placed in its layout after a
 * resource check, deep link and push launch parameters, back key handling, return from the
 * affiliate browser, reporting of installed cheat apps, clearing shown notifications and
 * forwarding permission results. start and playerPrefs are shared with the other test classes in
 * this package. playerPrefs opens the preferences file named after the package, which holds
 * deep-link values and the sign-in flag.
 */
package jp.valdefen.app;

import static jp.valdefen.app.TestSupport.messages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.util.Collections;

import jp.valdefen.appbase.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	/**
	 * Deep links are acted on only when they use this scheme and host.
	 */
	private static final String LINK = "valdefenapp://appbase.valdefen.example";

	public static StartActivity start(Intent intent) {
		// setup takes the activity through create, start and resume, and makes it visible.
		return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
	}

	static SharedPreferences playerPrefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	@Test
	public void startsWithTheUnityViewAfterTheResourceCheck() {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		StartActivity activity = controller.get();
		FrameLayout layout = activity.findViewById(R.id.UnityLayout);
		assertSame(activity.mUnityPlayer, layout.getChildAt(0));
		// This log line under the AppResource tag shows that the resource check finished before
		// the view was used.
		assertTrue(ShadowLog.getLogsForTag("AppResource").stream().anyMatch(item -> item.msg.equals("--- Check End OK ----")));
		assertTrue(messages("OnDetectCheatApp").isEmpty());
		// The controller drives the rest of the lifecycle, so the activity must be destroyed
		// afterwards.
		controller.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	@Test
	public void deepLinkSetsStartParamAndStoresOnlyAllowedKeys() {
		// The path and query become the start param, and the k and v query values are stored as a
		// key and value in the player preferences.
		StartActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "/event?k=lt&v=7")));
		assertEquals("/event?k=lt&v=7", activity.getStartParam());
		assertEquals("7", playerPrefs().getString("lt", null));
		// A different scheme, a different host, a key the link may not set, and a link with no
		// host: none of these may change the stored values.
		for (String url : new String[] {"other://appbase.valdefen.example/?k=lt&v=1", "valdefenapp://elsewhere.example/?k=lt&v=2",
				LINK + "/?k=have_ever_signin&v=3", "valdefenapp:/?k=lt&v=4"}) {
			start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		assertEquals("7", playerPrefs().getString("lt", null));
		// have_ever_signin keeps the "false" written at start, so the link could not overwrite it.
		assertEquals("false", playerPrefs().getString("have_ever_signin", null));
		// The reset sets both params to empty strings, not null.
		activity.resetStartParams();
		assertEquals("", activity.getStartParam());
		assertEquals("", activity.getNotificationStartParam());
	}

	@Test
	public void pushLaunchSetsNotificationStartParam() {
		// The google.message_id extra marks a push launch, and its startParam extra becomes the
		// notification start param.
		Intent push = new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1").putExtra("startParam", "/gift");
		StartActivity activity = start(push);
		assertEquals("/gift", activity.getNotificationStartParam());
		// A new intent replaces the notification param on the running activity.
		activity.onNewIntent(new Intent(push).putExtra("startParam", "/news"));
		assertEquals("/news", activity.getNotificationStartParam());
	}

	@Test
	public void backKeyIsSwallowedUntilEnabled() {
		StartActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// A full press and release of back while it is disabled must not finish the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		activity.setEnabelBackKey(true);
		// Once enabled, onKeyDown reports the back key as handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void returnFromAffiliateBrowserEndsTheApp() {
		StartActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// Any other request code is ignored, and the process is not killed.
		activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// The affiliate browser code both finishes the activity and kills the process.
		activity.onActivityResult(StartActivity.AFFILIATE_BROWSER_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void installedCheatToolIsReported() {
		PackageInfo tool = new PackageInfo();
		tool.packageName = "cn.maocai.gamekiller";
		// The package is installed in the shadow package manager before the start, so the check
		// made at start finds it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tool);
		start(new Intent(Intent.ACTION_MAIN));
		assertEquals(Collections.singletonList("cn.maocai.gamekiller"), messages("OnDetectCheatApp"));
	}

	@Test
	public void startClearsShownNotifications() {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// A notification posted before the start is expected to be gone once the activity is set
		// up.
		manager.notify(1, new Notification());
		start(new Intent(Intent.ACTION_MAIN));
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void permissionResultReachesTheGame() throws Exception {
		// Request code 7 with one grant and one denial; the game receives a JSON object with the
		// code and a boolean for each permission.
		start(new Intent(Intent.ACTION_MAIN)).onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		JSONObject result = new JSONObject(messages("OnRequestPermissionsResult").get(0));
		assertEquals(7, result.getInt("requestCode"));
		assertTrue(result.getBoolean(Manifest.permission.CAMERA));
		assertFalse(result.getBoolean(Manifest.permission.RECORD_AUDIO));
	}
}
