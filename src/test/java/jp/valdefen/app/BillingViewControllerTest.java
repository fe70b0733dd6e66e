/*
 * Drives the billing flow that runs when StartActivity starts. The item catalogue is sent to the
 * game, and each owned purchase is posted to the game server's deposit endpoint and consumed only
 * when the deposit succeeds. Each test starts the activity and waits for the OnCompletePurchase
 * message, which marks the end of the flow. Results are read from the messages the game received
 * and from BillingClient's purchase list; the server's status and body are set through
 * TestSupport's static fields before the start.
 */
package jp.valdefen.app;

import static jp.valdefen.app.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingViewControllerTest {
	private MockWebServer server;

	@After
	public void stop() throws Exception {
		// Only some tests start a server, so the field may still be null here.
		if (server != null) stopServer(server);
	}

	private static void startAndFinishBilling() throws Exception {
		StartActivityTest.start(new Intent(Intent.ACTION_MAIN));
		// Waiting for this message lets the background billing steps and any deposit request
		// finish before the assertions.
		await(() -> !messages("OnCompletePurchase").isEmpty());
	}

	@Test
	public void startSendsTheCatalogueThenNothingOwned() throws Exception {
		startAndFinishBilling();
		JSONArray items = new JSONArray(messages("OnReceiveIABItemData").get(0));
		assertEquals(3, items.length());
		JSONObject first = items.getJSONObject(0);
		assertEquals("jp.valdefen.appbase.gem100", first.getString("productId"));
		assertEquals("100 Gems", first.getString("title"));
		assertEquals("¥120", first.getString("price"));
		// With nothing owned, completion carries a single empty string.
		assertEquals(Collections.singletonList(""), messages("OnCompletePurchase"));
	}

	@Test
	public void ownedPurchaseIsDepositedAndConsumed() throws Exception {
		server = startServer("game-server.valdefen.example");
		body = "{\"gem\":100}";
		// addPurchase returns the purchase JSON, which the deposit request must carry unchanged as
		// its body.
		String purchase = BillingClient.addPurchase("jp.valdefen.appbase.gem100");
		startAndFinishBilling();
		RecordedRequest deposit = nextRequest(server);
		assertEquals("/billing/deposit", deposit.getPath());
		assertEquals(purchase, deposit.getBody().readUtf8());
		// The server's response body is passed to the game as the completion message, and the
		// purchase is consumed afterwards.
		assertEquals(Collections.singletonList("{\"gem\":100}"), messages("OnCompletePurchase"));
		assertTrue(new BillingClient().queryPurchases().isEmpty());
	}

	@Test
	public void refusedDepositLeavesThePurchaseOwned() throws Exception {
		server = startServer("game-server.valdefen.example");
		// A 500 from the deposit gives an empty completion and leaves the purchase in the owned
		// list.
		status = 500;
		String purchase = BillingClient.addPurchase("jp.valdefen.appbase.gem500");
		startAndFinishBilling();
		assertNotNull(nextRequest(server));
		assertEquals(Collections.singletonList(""), messages("OnCompletePurchase"));
		assertEquals(Collections.singletonList(purchase), new BillingClient().queryPurchases());
		// Consumes the purchase by its purchaseToken so the test ends with nothing owned.
		new BillingClient().consume(new JSONObject(purchase).getString("purchaseToken"));
	}
}
