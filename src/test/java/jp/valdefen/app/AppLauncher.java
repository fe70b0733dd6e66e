package jp.valdefen.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of the start: Android launches the app, here Robolectric does. Run with
 * mvn -q test -Dtest=AppLauncher [-Dlaunch.url=...]; the log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		// The Android log is sent to stdout so the run can be followed.
		ShadowLog.stream = System.out;
		String url = System.getProperty("launch.url", "");
		// With no URL this is a plain launcher start; otherwise it is a VIEW intent carrying the
		// link.
		Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
		// The start counts as finished once OnCompletePurchase reaches the game, within ten
		// seconds.
		TestSupport.await(() -> !TestSupport.messages("OnCompletePurchase").isEmpty());
		controller.pause().stop().destroy();
	}
}
