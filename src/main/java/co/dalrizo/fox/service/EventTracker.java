/*
 * Builds analytics events and records them under identifiers that all trackers share. The static
 * session, session-time and install fields are shared: each constructor may renew the session and
 * always replaces the install id, and the two static reporting methods send whatever install id is
 * current. EventRunnable turns a FoxEvent into a plain or transaction event, and startSession
 * queues a session-start event. Both paths end in recordEvent, which stamps the sequence, ids and
 * timestamp before handing the event to the store.
 */
package co.dalrizo.fox.service;

import android.content.Context;
import android.net.Uri;

import co.dalrizo.common.executor.TaskExecutor;
import co.dalrizo.common.ids.UrlStore;
import co.dalrizo.fox.Fox;
import co.dalrizo.fox.event.AnalyticsEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public final class EventTracker {
    /**
     * Null until the first tracker is built, so the first construction always creates a session.
     */
    private static String sessionId;
    /**
     * Time in milliseconds of the latest construction, used for the 30-second session window.
     */
    private static long sessionTime;
    /**
     * Empty until a tracker is built, so the static reporting methods send an empty id before
     * then.
     */
    private static String installId = "";
    String instanceId;
    String referrer = "";
    /**
     * Per-tracker counter that gives each recorded event its sequence number, starting at 0.
     */
    private int eventCount = 0;
    public JSONObject lastEvent = null;

    private Context context;
    private EventStore store;

    public EventTracker(Context context) {
        store = new EventStore();

        // A tracker made within 30 seconds of the previous one keeps its session.
        if(sessionId == null || System.currentTimeMillis() - sessionTime > 30000) {
            sessionId = UUID.randomUUID().toString();
        }
        // The window is measured from the latest tracker. For example, trackers built at 0s, 25s
        // and 50s share one session because each gap is under 30s. A gap of exactly 30000 ms also
        // keeps the session, since the test is strictly greater.
        sessionTime = System.currentTimeMillis();

        instanceId = UUID.randomUUID().toString();
        installId = UUID.randomUUID().toString();

        this.context = context;

        if(Fox.isConversionCompleted()) {
            TaskExecutor.execute(new ConversionReporter.ConversionTask(new ConversionReporter(), installId));
        }
    }

    // Records a purchase or priced event as a transaction, anything else as a plain event.
    public static final class EventRunnable implements Runnable {
        final EventTracker tracker;
        final FoxEvent event;

        public EventRunnable(EventTracker tracker, FoxEvent event) {
            this.tracker = tracker;
            this.event = event;
        }

        @Override
        public final void run() {
            // A plain event needs both no purchase flag and a price not above zero. A price of 0.0
            // gives a plain event and 1.99 gives a transaction. A NaN price also gives a plain
            // event, because the comparison is false.
            if(!event.isPurchase && !(0.0 < event.price)) {
                final AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                analyticsEvent.type = AnalyticsEvent.Type.AnalyticsEventTrackEvent;
                analyticsEvent.eventName = event.eventName;
                analyticsEvent.value = event.value;
                analyticsEvent.instanceId = tracker.instanceId;
                analyticsEvent.referrer = tracker.referrer;
                analyticsEvent.eventInfo = event.eventInfo;
                analyticsEvent.lastEvent = tracker.lastEvent;
                tracker.recordEvent(analyticsEvent);
            }
            else {
                final AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                analyticsEvent.type = AnalyticsEvent.Type.AnalyticsEventTrackTransaction;
                analyticsEvent.eventName = event.eventName;
                analyticsEvent.orderId = event.orderId;
                analyticsEvent.sku = event.sku;
                analyticsEvent.itemName = event.itemName;
                analyticsEvent.price = event.price;
                analyticsEvent.quantity = event.quantity;
                analyticsEvent.currency = event.currency;
                analyticsEvent.instanceId = tracker.instanceId;
                analyticsEvent.referrer = tracker.referrer;
                analyticsEvent.eventInfo = event.eventInfo;
                analyticsEvent.lastEvent = tracker.lastEvent;
                tracker.recordEvent(analyticsEvent);
            }
        }
    }

    /**
     * Synchronized so events recorded from concurrent runnables get distinct sequence numbers from
     * the shared counter.
     */
    private synchronized void recordEvent(AnalyticsEvent event) {
        event.sequence = this.eventCount++;
        event.eventId = UUID.randomUUID().toString();
        event.installId = installId;
        event.sessionId = sessionId;
        // Uses the default time zone and second resolution.
        event.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        store.add(event);
        this.store.save();
        this.store.flush();
    }

    public static void trackReferrer(String referrer) {
        new ConversionReporter().sendReferrer(referrer, installId);
    }

    public static void trackInstall() {
        ConversionReporter.sendInstall(installId);
    }

    public final void startSession() {
        try {
            TaskExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The event is built inside the task, so instanceId, referrer and lastEvent
                    // are read when the task runs, not when startSession is called.
                    AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                    analyticsEvent.instanceId = EventTracker.this.instanceId;
                    analyticsEvent.referrer = EventTracker.this.referrer;
                    analyticsEvent.type = AnalyticsEvent.Type.AnalyticsEventStartSession;
                    analyticsEvent.lastEvent = EventTracker.this.lastEvent;
                    analyticsEvent.inactive = !SessionState.isActive(EventTracker.this.context);
                    final String url = UrlStore.getUrl(EventTracker.this.context);
                    if(url != null) {
                        // Only the query part of the stored URL is kept, so a URL ending in
                        // ?a=1&b=2 gives a=1&b=2. urlQuery stays unset when there is no URL or no
                        // query.
                        final String query = Uri.parse(url).getQuery();
                        if(query != null) {
                            analyticsEvent.urlQuery = query;
                        }
                    }
                    EventTracker.this.recordEvent(analyticsEvent);
                }
            });
        } catch(Exception e) {

        }
    }
}
