package jp.valdefen.app;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import jp.valdefen.appbase.R;
import jp.valdefen.config.Config;
import jp.valdefen.config.Session;
import jp.valdefen.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Billing run at start, off the main thread: tells the game what the store sells, then deposits
 * each owned purchase at the game server and consumes it once the server accepted it.
 * Every listener call is posted to the given Handler; none follows destroy().
 */
public class BillingViewController {
	private static final String TAG = "BillingViewController";

	public interface BillingViewControllerListener {
		void onFinishedBillingRunning();
		void onReceiveIABItemData(String itemDataString);
		void onCompletePurchase();
	}

	private final Activity mActivity;
	private final Handler mHandler;
	private final BillingViewControllerListener mListener;
	private final BillingClient mBillingClient = new BillingClient();
	private final DepositHelper mDepositHelper = new DepositHelper();
	/**
	 * volatile: set by destroy() and post(), read on the billing thread and on the handler's
	 * thread.
	 */
	private volatile boolean mDestroyed = false;

	public BillingViewController(Activity activity, Config config, Session session, Handler handler,
			BillingViewControllerListener listener) {
		mActivity = activity;
		mHandler = handler;
		mListener = listener;
		// Billing starts as soon as the object is built; config and session are not kept.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runBilling();
			}
		}).start();
	}

	public DepositHelper getDepositHelper() {
		return mDepositHelper;
	}

	public void destroy() {
		// Only sets the flag: a deposit in progress still ends, then the loop stops before the
		// next purchase.
		mDestroyed = true;
	}

	private void runBilling() {
		// Ends with onFinishedBillingRunning when nothing was deposited, or a deposit failed.
		boolean finish = true;
		try {
			JSONArray items = new JSONArray();
			String[] productIds = mActivity.getResources().getStringArray(R.array.iab_product);
			for (JSONObject item : mBillingClient.querySkuDetails(Arrays.asList(productIds))) {
				items.put(item);
			}
			final String itemData = items.toString();
			// Item data goes first, and post() waits, so the game has it before any
			// onCompletePurchase.
			post(new Runnable() {
				@Override
				public void run() {
					mListener.onReceiveIABItemData(itemData);
				}
			});

			// A purchase that is not deposited stops the loop, so it and all later purchases stay
			// unconsumed.
			for (String purchaseData : mBillingClient.queryPurchases()) {
				if (mDestroyed || !mDepositHelper.deposit(purchaseData)) {
					// The purchase stays owned for the next start.
					finish = true;
					break;
				}
				// Consumed only after the server accepted the deposit.
				mBillingClient.consume(new JSONObject(purchaseData).getString("purchaseToken"));
				finish = false;
				// Waits until the game has the answer, so getResponse() still holds this deposit's.
				post(new Runnable() {
					@Override
					public void run() {
						mListener.onCompletePurchase();
					}
				});
			}
		} catch (Exception e) {
			Logger.eLog(TAG, "billing run failed: " + e);
			finish = true;
		}
		if (finish) {
			post(new Runnable() {
				@Override
				public void run() {
					mListener.onFinishedBillingRunning();
				}
			});
		}
	}

	/** Posts the call to the handler and waits until it has run. */
	private void post(final Runnable call) {
		// Counted down even when the call is skipped, so the billing thread never waits for a call
		// that will not run.
		final CountDownLatch done = new CountDownLatch(1);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the handler's thread when the call runs, so a call posted before
				// destroy() but run after it is skipped.
				if (!mDestroyed) {
					call.run();
				}
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// An interrupt counts as destroy: no more listener calls, and the loop stops.
			mDestroyed = true;
		}
	}
}
