/*
 * Tests AdidHelper's advertising id upload. A DEBUG send posts a form to /advt/newadid on a local
 * HTTPS server, and a success saves the user id, a base hour and the next send time in the default
 * shared preferences. AsyncTask work goes to a single-thread executor, so a test can wait for it
 * by submitting an empty task and then idling the main looper. setUp sets the manufacturer and the
 * secure settings limit_ad_tracking and advertising_id, which the expected form reflects.
 */
package jp.valdefen.libs.app.adid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.valdefen.app.TestSupport;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AdidHelperTest {
	/**
	 * With a single thread, an empty task submitted later finishes only after every earlier task
	 * has finished.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private Application app;
	private SharedPreferences prefs;
	private MockWebServer server;

	@Before
	public void setUp() throws Exception {
		// Routes AsyncTask background work to this executor instead of Robolectric's own.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Connections to this host go through the proxy that startServer installs.
		server = TestSupport.startServer("ad-api-log.example");
		ShadowBuild.setManufacturer("Amazon");
		Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 0);
		Settings.Secure.putString(app.getContentResolver(), "advertising_id", "ad-1");
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServer(server);
		executor.shutdown();
	}

	/** A DEBUG send for the user; the form the ad server received, null when nothing was sent. */
	private Uri send(String userId) throws Exception {
		AdidHelper.sendAdidWithUid(app, userId, AdidHelper.BuildMode.DEBUG);
		// Waits for the background work first, then idles the main looper so any result handling
		// posted there runs.
		executor.submit(() -> {}).get();
		shadowOf(Looper.getMainLooper()).idle();
		// nextRequest skips proxy CONNECTs and returns null after a second with no request.
		RecordedRequest request = TestSupport.nextRequest(server);
		if (request == null) return null;
		assertEquals("/advt/newadid", request.getPath());
		// The body is form-encoded, so putting it after "?" on a placeholder URI lets Uri parse it
		// as query parameters.
		return Uri.parse("form:/?" + request.getBody().readUtf8());
	}

	@Test
	public void fireOsSendPostsTheIdAndSchedulesTheNext() throws Exception {
		long now = System.currentTimeMillis();
		Uri form = send("u1");
		String[][] expected = {{"uid", "u1"}, {"os", "FireOS"}, {"adid", "ad-1"}, {"optout", "1"}, {"debug", "1"},
				{"bundleid", "jp.valdefen.appbase"}, {"ts", Long.toString(now / 1000)}};
		for (String[] pair : expected) assertEquals(pair[0], pair[1], form.getQueryParameter(pair[0]));
		assertEquals("u1", prefs.getString("VALDEFEN_ADID_USER_ID", null));
		// The base hour saved must be one of these four values.
		assertTrue(Arrays.asList(3, 9, 15, 21).contains(prefs.getInt("VALDEFEN_ADID_BASE_HOUR", -1)));
		assertTrue(prefs.getLong("VALDEFEN_ADID_NEXT_SEND_TIME", 0) > now);

		// The same user before the next send time sends nothing; a different user is sent at once.
		assertNull(send("u1"));
		assertEquals("u2", send("u2").getQueryParameter("uid"));
	}

	@Test
	public void refusedSendSavesNothingAndTheNextCallSendsAgain() throws Exception {
		// A 500 still sends the form but saves nothing, so the next call for the same user sends
		// again and saves on 200.
		TestSupport.status = 500;
		assertNotNull(send("u1"));
		assertFalse(prefs.contains("VALDEFEN_ADID_USER_ID"));
		TestSupport.status = 200;
		assertNotNull(send("u1"));
		assertEquals("u1", prefs.getString("VALDEFEN_ADID_USER_ID", null));
	}

	@Test
	public void callsWithoutDebugOrReleaseThrow() {
		// Both the call without a mode and DEFAULT are rejected before any send.
		assertThrows(IllegalArgumentException.class, () -> AdidHelper.sendAdidWithUid(app, "u1"));
		assertThrows(IllegalArgumentException.class, () -> AdidHelper.sendAdidWithUid(app, "u1", AdidHelper.BuildMode.DEFAULT));
	}

	@Test
	public void withoutPlayServicesNothingIsSentAndALaterCallTriesAgain() throws Exception {
		// With this manufacturer nothing is sent, and the log message appears twice, so the second
		// call tried again instead of skipping.
		ShadowBuild.setManufacturer("Google");
		assertNull(send("u1"));
		assertNull(send("u1"));
		assertEquals(2, ShadowLog.getLogsForTag("AdidHelper").stream()
				.filter(item -> item.msg.equals("Not found user id or be different.")).count());
	}
}
