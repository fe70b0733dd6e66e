/*
 * Sends one purchase's JSON data over HTTPS to the game server host that NetworkHelper holds, and
 * on success keeps the response body for getResponse. The field is volatile, so a read from
 * another thread sees the latest body. BillingViewController calls deposit on its billing thread
 * and consumes the purchase only after deposit returns true.
 */
package jp.valdefen.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.valdefen.libs.network.NetworkHelper;
import jp.valdefen.util.Logger;

/**
 * Deposits one purchase at the game server and keeps the server's answer.
 */
public class DepositHelper {
	private static final String TAG = "DepositHelper";

	private static final String DEPOSIT_PATH = "/billing/deposit";
	private static final int READ_TIMEOUT = 10000;
	private static final int CONNECT_TIMEOUT = 10000;

	private volatile String mResponse = null;

	/**
	 * POSTs the purchase data to the game server; true only for HTTP 200, whose body is kept.
	 */
	public boolean deposit(String purchaseData) {
		HttpURLConnection connection = null;
		try {
			// NetworkHelper.init must have run first; otherwise the host part is the text null and
			// the request ends in the catch.
			URL url = new URL("https://" + NetworkHelper.getHost() + DEPOSIT_PATH);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoOutput(true);

			OutputStream stream = connection.getOutputStream();
			stream.write(purchaseData.getBytes("UTF-8"));
			stream.close();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.eLog(TAG, "deposit refused: " + connection.getResponseCode());
				return false;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads the whole body in 4096-byte chunks until read returns -1; mResponse is
			// replaced only after the full body has arrived, so a failed read keeps the previous
			// answer.
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			mResponse = body.toString("UTF-8");
			return true;
		} catch (Exception e) {
			Logger.eLog(TAG, "deposit failed: " + e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The last answer of the game server, null before any. */
	public String getResponse() {
		return mResponse;
	}
}
