package co.dalrizo.fox.service;

import co.dalrizo.fox.event.AnalyticsEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Queue of events not yet sent, saved to one file so that a later store starts with them.
 */
final class EventStore {
    private static final String FILE_NAME = "fox_events.json";

    /**
     * The path is read when the store is built, so a later change to java.io.tmpdir only affects
     * stores built after it.
     */
    private final File file = new File(System.getProperty("java.io.tmpdir"), FILE_NAME);
    private JSONArray queue = new JSONArray();

    EventStore() {
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                byte[] bytes = new byte[(int) file.length()];
                // One read call; only the bytes it returned are decoded, and -1 is taken as none.
                int read = in.read(bytes);
                in.close();
                queue = new JSONArray(new String(bytes, 0, Math.max(read, 0), "UTF-8"));
            } catch (IOException | JSONException e) {
                // An unreadable or malformed file starts the store with an empty queue.
                queue = new JSONArray();
            }
        }
    }

    void add(AnalyticsEvent event) {
        try {
            // An event whose toJson throws is dropped, not queued.
            queue.put(event.toJson());
        } catch (JSONException e) {
            // an event with a non-finite price cannot be sent
        }
    }

    void save() {
        try {
            // Overwrites the whole file with the current queue; the queue in memory stays as it
            // is.
            FileOutputStream out = new FileOutputStream(file);
            out.write(queue.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            // kept in memory for the next flush
        }
    }

    /**
     * Sends the queue as one JSON array; on HTTP 200 the queue and its file are emptied.
     */
    void flush() {
        // An empty queue sends no request.
        if (queue.length() == 0) {
            return;
        }
        // On failure the queue and file stay, so the same events go again, in order, at the next
        // flush.
        if (ConversionReporter.post(ConversionReporter.EVENTS_PATH, queue.toString())) {
            queue = new JSONArray();
            file.delete();
        }
    }
}
