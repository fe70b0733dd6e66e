/*
 * Robolectric tests for the analytics path, driving EventTracker against a MockWebServer that
 * TestSupport starts for the analytics host name. Work goes through the single-thread
 * TaskExecutor, so take first queues a marker task and waits for it; every earlier task has then
 * finished and its request has been recorded. Each test points java.io.tmpdir at a fresh temporary
 * folder, so the EventStore file starts absent and is shared only by trackers within one test.
 */
package co.dalrizo.fox.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.dalrizo.common.executor.TaskExecutor;
import co.dalrizo.fox.Fox;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.valdefen.app.TestSupport;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
	@Rule public TemporaryFolder cacheDir = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private MockWebServer server;

	@Before
	public void setUp() throws Exception {
		// Must run before any tracker is built, because EventStore reads this property for its
		// file path when it is constructed.
		System.setProperty("java.io.tmpdir", cacheDir.getRoot().getPath());
		server = TestSupport.startServer("fox-analytics.example");
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopServer(server);
	}

	private static FoxEvent event(String name, double price) {
		FoxEvent event = new FoxEvent();
		event.eventName = name;
		event.price = price;
		event.orderId = "order-1";
		event.sku = "gem100";
		event.quantity = 2;
		event.currency = "JPY";
		return event;
	}

	/** Waits for the queued tasks, then takes the next request to the path, skipping others. */
	private JSONObject take(String path) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		TaskExecutor.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		RecordedRequest request;
		do {
			request = TestSupport.nextRequest(server);
		} while (!path.equals(request.getPath()));
		String body = request.getBody().readUtf8();
		// An event flush posts a bare JSON array, so it is wrapped as {"events":[...]} and every
		// caller can read a JSONObject.
		return body.startsWith("[") ? new JSONObject().put("events", new JSONArray(body)) : new JSONObject(body);
	}

	@Test
	public void eventsAndPurchasesAreSentInSequence() throws Exception {
		EventTracker tracker = new EventTracker(app);
		TaskExecutor.execute(new EventTracker.EventRunnable(tracker, event("level_up", 0)));
		// Each event is taken before the next one is queued, so each flush carries one event, and
		// index 0 is that event.
		JSONObject first = take("/v1/events").getJSONArray("events").getJSONObject(0);
		// A price above 0 is expected to make this event a transaction even though isPurchase is
		// false.
		TaskExecutor.execute(new EventTracker.EventRunnable(tracker, event("buy", 120)));
		JSONObject second = take("/v1/events").getJSONArray("events").getJSONObject(0);
		assertEquals("AnalyticsEventTrackEvent", first.getString("type"));
		assertEquals("level_up", first.getString("eventName"));
		assertEquals(0, first.getInt("sequence"));
		// A non-purchase event must not carry transaction fields, since toJson writes them only
		// for AnalyticsEventTrackTransaction.
		assertFalse(first.has("orderId"));
		assertEquals("AnalyticsEventTrackTransaction", second.getString("type"));
		assertEquals(1, second.getInt("sequence"));
		assertEquals("order-1", second.getString("orderId"));
		assertEquals("gem100", second.getString("sku"));
		assertEquals(120, second.getDouble("price"), 0);
		assertEquals(2, second.getInt("quantity"));
		assertEquals("JPY", second.getString("currency"));
		assertFalse(first.getString("timestamp").isEmpty());
		assertFalse(first.getString("installId").isEmpty());
		assertEquals(first.getString("installId"), second.getString("installId"));
		assertEquals(first.getString("sessionId"), second.getString("sessionId"));
		FoxEvent marked = event("gift", 0);
		// With price 0, setting isPurchase alone is expected to make the event a transaction.
		marked.isPurchase = true;
		TaskExecutor.execute(new EventTracker.EventRunnable(tracker, marked));
		assertEquals("AnalyticsEventTrackTransaction", take("/v1/events").getJSONArray("events").getJSONObject(0).getString("type"));
	}

	@Test
	public void startSessionSendsTheOpeningUrlsQuery() throws Exception {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app.getPackageName();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// Makes SessionState.isActive see the app's own process in the foreground, so the session
		// start is expected to report inactive as false.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		Activity opened = Robolectric.buildActivity(Activity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("valdefenapp://open/campaign?src=mail&id=4"))).setup().get();
		new EventTracker(opened).startSession();
		JSONObject start = take("/v1/events").getJSONArray("events").getJSONObject(0);
		assertEquals("AnalyticsEventStartSession", start.getString("type"));
		// Only the query part of the intent's data URL is expected in urlQuery.
		assertEquals("src=mail&id=4", start.getString("urlQuery"));
		assertFalse(start.getBoolean("inactive"));
	}

	@Test
	public void referrerAndInstallReportsThenAConversionReport() throws Exception {
		new EventTracker(app);
		EventTracker.trackReferrer("utm_source=ad");
		JSONObject referrer = take("/v1/referrer");
		assertEquals("utm_source=ad", referrer.getString("referrer"));
		EventTracker.trackInstall();
		// The install report must reuse the install id that the referrer report carried.
		assertEquals(referrer.getString("installId"), take("/v1/install").getString("installId"));
		assertTrue(Fox.isConversionCompleted());
		new EventTracker(app);
		// After a successful install, building a new tracker is expected to send a conversion
		// report whose install id differs from the first one.
		assertNotEquals(referrer.getString("installId"), take("/v1/conversion").getString("installId"));
	}

	@Test
	public void unsentEventIsKeptAndSentByALaterTracker() throws Exception {
		// With the server answering 503, the first flush fails, so the event stays queued and is
		// saved to the file for the next tracker.
		TestSupport.status = 503;
		TaskExecutor.execute(new EventTracker.EventRunnable(new EventTracker(app), event("lost", 0)));
		take("/v1/events");
		TestSupport.status = 200;
		TaskExecutor.execute(new EventTracker.EventRunnable(new EventTracker(app), event("next", 0)));
		JSONArray sent = take("/v1/events").getJSONArray("events");
		// The second tracker loads the saved event and flushes it ahead of its own, so both go in
		// one array in that order and share one session id.
		assertEquals(2, sent.length());
		assertEquals("lost", sent.getJSONObject(0).getString("eventName"));
		assertEquals("next", sent.getJSONObject(1).getString("eventName"));
		assertEquals(sent.getJSONObject(0).getString("sessionId"), sent.getJSONObject(1).getString("sessionId"));
	}
}
