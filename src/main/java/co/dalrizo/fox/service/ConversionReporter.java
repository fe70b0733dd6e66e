/*
 * Builds small JSON reports keyed by installId and POSTs them to fixed paths on the analytics
 * server through one shared post method, which EventStore also uses for its queue. Only an install
 * report that gets HTTP 200 sets the process-wide flag in Fox; referrer and conversion reports
 * ignore the result. ConversionTask wraps a conversion report as a Runnable so it can be handed to
 * an executor such as TaskExecutor.
 */
package co.dalrizo.fox.service;

import co.dalrizo.fox.Fox;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the referrer, install and conversion reports to the analytics server.
 */
public final class ConversionReporter {

    // 接続先情報
    static final String SERVER_URL = "https://fox-analytics.example";
    static final String EVENTS_PATH = "/v1/events";
    static final String REFERRER_PATH = "/v1/referrer";
    static final String INSTALL_PATH = "/v1/install";
    static final String CONVERSION_PATH = "/v1/conversion";
    /**
     * Used for both the connect and the read timeout, in milliseconds: up to 10 seconds to connect
     * and 10 seconds for each read.
     */
    private static final int TIMEOUT = 10000;

    public void sendReferrer(String referrer, String installId) {
        post(REFERRER_PATH, report(installId, "referrer", referrer));
    }

    /**
     * An accepted install report marks the conversion completed.
     */
    public static void sendInstall(String installId) {
        if (post(INSTALL_PATH, report(installId, null, null))) {
            Fox.completeConversion();
        }
    }

    void sendConversion(String installId) {
        post(CONVERSION_PATH, report(installId, null, null));
    }

    /**
     * When key is null, putOpt adds nothing, so install and conversion reports are just
     * {"installId":...}; a null installId is likewise left out.
     */
    private static String report(String installId, String key, String value) {
        try {
            return new JSONObject().put("installId", installId).putOpt(key, value).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * POSTs the JSON body to the server; true only for HTTP 200.
     */
    static boolean post(String path, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream stream = connection.getOutputStream();
            stream.write(body.getBytes("UTF-8"));
            // The body is written before getResponseCode, which sends the request and waits for
            // the reply; any failure, including a timeout, becomes false in the catch.
            stream.close();
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static final class ConversionTask implements Runnable {
        final ConversionReporter reporter;
        final String installId;

        public ConversionTask(ConversionReporter reporter, String installId) {
            this.reporter = reporter;
            this.installId = installId;
        }

        @Override
        public void run() {
            reporter.sendConversion(installId);
        }
    }
}
