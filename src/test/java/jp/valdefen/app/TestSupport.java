package jp.valdefen.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.robolectric.shadows.ShadowLog;

/** Shared by the tests: the game's messages, waiting for background work, a stand-in server. */
public final class TestSupport {
	/**
	 * URL.setURLStreamHandlerFactory may be called only once per JVM and throws on a second call,
	 * so this flag guards it.
	 */
	private static boolean androidHttp = false;
	private static ProxySelector savedProxy;
	private static SSLSocketFactory savedFactory;
	/**
	 * Volatile because the server's dispatcher thread reads them while tests write them.
	 */
	public static volatile int status = 200;
	public static volatile String body = "";
	/** The certificate that the last stand-in server holds. */
	public static HeldCertificate certificate;

	/** The messages the game received for a method, from the Unity stand-in's log. */
	public static List<String> messages(String method) {
		// The game's messages are logged under tag "UnityPlayer" as "NativeReceiver <method>
		// <payload>". Only the payload is kept.
		String prefix = "NativeReceiver " + method + " ";
		List<String> found = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			if (item.msg.startsWith(prefix)) found.add(item.msg.substring(prefix.length()));
		}
		return found;
	}

	/** Runs the main looper until the condition holds, ten seconds at most. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Checked before idling, so a condition that never holds fails the test instead of
			// looping. The sleep gives background threads time to run.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * An HTTPS stand-in for the named host, reached through a proxy at 127.0.0.1 with a trusted test
	 * certificate; it answers {@link #status} and {@link #body}. Connections use Android's own stack.
	 */
	public static MockWebServer startServer(String host) throws IOException {
		if (!androidHttp) {
			androidHttp = true;
			// http and https go to Android's okhttp handlers. Returning null leaves other
			// protocols to the JVM's defaults.
			URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler()
					: "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
		}
		status = 200;
		body = "";
		// A new certificate for each server, named for the host in both CN and SAN so hostname
		// verification passes.
		HeldCertificate cert = certificate = new HeldCertificate.Builder().commonName(host).addSubjectAlternativeName(host).build();
		MockWebServer server = new MockWebServer();
		// true makes the server act as a tunnel proxy: it expects a CONNECT and only then switches
		// to TLS.
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				// CONNECT is answered from peek. Every other request gets the current status and
				// body.
				return "CONNECT".equals(request.getMethod()) ? peek() : new MockResponse().setResponseCode(status).setBody(body);
			}

			@Override public MockResponse peek() { // each connection's tunnel ends with its CONNECT
				return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
			}
		});
		// Port 0 picks a free port.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		// Only the latest values are kept, so each startServer must be followed by stopServer
		// before the next start.
		savedProxy = ProxySelector.getDefault();
		savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		ProxySelector.setDefault(new ProxySelector() {
			// Every URI is sent through the server as proxy, whatever its host.
			@Override public List<Proxy> select(URI uri) { return Collections.singletonList(server.toProxyAddress()); }
			@Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		// Trusts only this server's certificate, not the platform's.
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
		return server;
	}

	public static void stopServer(MockWebServer server) throws IOException {
		ProxySelector.setDefault(savedProxy);
		HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
		server.shutdown();
	}

	/** The next request that is not a proxy CONNECT, null after a second of none. */
	public static RecordedRequest nextRequest(MockWebServer server) throws InterruptedException {
		RecordedRequest request;
		do {
			// Each new connection records a CONNECT first; those are skipped.
			request = server.takeRequest(1, TimeUnit.SECONDS);
		} while (request != null && "CONNECT".equals(request.getMethod()));
		return request;
	}
}
