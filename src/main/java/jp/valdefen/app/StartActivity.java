/*
 * Hosts an embedded UnityPlayer view and forwards lifecycle, focus, configuration, key and motion
 * events to it, while setting up networking, notification, billing and game-service helpers.
 * onCreate initializes the helpers, reads launch parameters from the intent, builds the player,
 * and then creates billing and the game helper. onNewIntent and onResume re-read the current
 * intent, so links that arrive later also take effect. Billing and game-service callbacks reach
 * the player as string messages to the "NativeReceiver" object, with "" or "{}" in place of
 * missing data. Back-key delivery depends on a static flag that onCreate clears and
 * setEnabelBackKey sets.
 */
package jp.valdefen.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.valdefen.appbase.R;
import jp.valdefen.config.Config;
import jp.valdefen.config.Session;
import jp.valdefen.libs.AssetService;
import jp.valdefen.libs.app.AppHelper;
import jp.valdefen.libs.app.CheatAppsChecker;
import jp.valdefen.libs.app.oss.OSSHelper;
import jp.valdefen.libs.network.NetworkHelper;
import jp.valdefen.libs.network.gms.GoogleGameHelper;
import jp.valdefen.libs.network.gms.GoogleGameHelperListener;
import jp.valdefen.libs.notification.NotificationHelper;
import jp.valdefen.libs.permission.PermissionHelper;
import jp.valdefen.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Activity class.
 */
public class StartActivity extends Activity
implements BillingViewController.BillingViewControllerListener,
GoogleGameHelperListener{
	private static final String TAG = "StartActivity";

	private static final String SCHEME_PLAYER_PREFS_KEY_FOR_KEY = "k";
	private static final String SCHEME_PLAYER_PREFS_KEY_FOR_VALUE = "v";
	/**
	 * Allow-list for deep-link preference writes: only a "k" parameter found here is stored by
	 * setSchemeParameterToPlayerPrefs, and the list currently holds the single key "lt".
	 */
	private static final List<String> SCHEME_ALLOWED_PREFS_KEY_LIST;
	static {
		List<String> list = new ArrayList<String>();
		list.add("lt");
		SCHEME_ALLOWED_PREFS_KEY_LIST = Collections.unmodifiableList(list);
	}

	/**
	 * When an activity result comes back with this code and RESULT_CANCELED, onActivityResult
	 * calls AppHelper.ProcessKillCommit.
	 */
	public static final int AFFILIATE_BROWSER_REQUEST_CODE = 556677;
	
	public UnityPlayer mUnityPlayer;
	private Handler handler = new Handler();

	/**
	 * Time of the last accepted menu key-down, where 0 means no press is in progress. onKeyUp
	 * resets it. It is static, so all instances share it.
	 */
	private static long timer;
	private static final long LONG_PRESS_TIME = 200;
	/**
	 * Static connection returned by getServiceCon. Its callbacks only flip mBound, which onStop
	 * checks before unbinding.
	 */
	public static ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder
            AssetService.LocalBinder binder = (AssetService.LocalBinder) service;
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    public static ServiceConnection getServiceCon(){
    	return mServiceConnection;
    }

    /**
     * Set by the connection callbacks and cleared by onStop after unbinding. Being static, it
     * carries the binding state across activity instances.
     */
    private static boolean mBound = false;

	private KeyguardManager keyGuardMng;

	/**
	 * Path and query of a matching deep link. checkAndStoreStartParam resets it to null first, so
	 * it is null when nothing matched, while resetStartParams sets it to "".
	 */
	private String mStartParam = "";

	/**
	 * Holds the "startParam" extra of a notification launch. It is null when the intent is not
	 * such a launch or the extra is absent.
	 */
	private String mNotificationStartParam = "";

	//Billing
	private BillingViewController mBillingViewController;

	//GPGS
	private final String ALREADY_SIGNIN_KEY = "have_ever_signin";
	private GoogleGameHelper mGameHelper;

	/**
	 * Static and cleared in every onCreate, so the back key stays inert until
	 * setEnabelBackKey(true) is called.
	 */
	private static boolean isEnableBackKey = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The framework requires window features to be requested before any content is set, so
		// this must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		isEnableBackKey = false;

		AppResource.checkResource(this);

		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGB_565);
		setContentView(R.layout.main);
		
		//Helper初期化処理
		AppHelper.init(this);
		OSSHelper.init(this);
		
		NetworkHelper.init(this);
		NotificationHelper.init(this);
		
		//StartActivityにパラメータがあれば保持しておく
		checkAndStoreNotificationStartParam();
		// Launch parameters and any allowed link preference are stored before the player is
		// created.
		checkAndStoreStartParam();
		setSchemeParameterToPlayerPrefs();
		
		initUnityPlayer();
		
		initBilling();
		
		keyGuardMng = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		
		CheatAppsChecker.init(this);

		// Created last, but still before onStart, which calls mGameHelper.onStart.
		mGameHelper = new GoogleGameHelper(this, this);
	}
  
	private void initUnityPlayer(){
		mUnityPlayer = new UnityPlayer(this);
		// Defaults to true, so the window goes fullscreen unless the player settings explicitly
		// set "hide_status_bar" to false.
		if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true)){
			getWindow ().setFlags (
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
					);
		}
		
		FrameLayout layout = (FrameLayout) findViewById(R.id.UnityLayout);
		// rgb(1,1,1) is a near-black backdrop behind the player view.
		layout.setBackgroundColor(Color.rgb(1, 1, 1));
		
		// A failure to attach the view is logged, and the activity keeps running without the
		// player view.
		try{
			layout.addView(mUnityPlayer.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}catch (Exception e){
			Logger.dLog(TAG, "UnityPlayer layout setup failed.");
			e.printStackTrace();
		}
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	} // onWindowFocusChanged

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets the check methods here, and
		// setSchemeParameterToPlayerPrefs in the onResume that follows, read the new intent
		// instead of the launch one.
		setIntent(intent);
		checkAndStoreNotificationStartParam();

		checkAndStoreStartParam();
	}
	
	@Override protected void onDestroy (){
		//new billing
		mBillingViewController.destroy();
		mUnityPlayer.quit();
		
		super.onDestroy();
	} // onDestroy
	
	// onResume(), onStart(), onPause()で
	// unityのポーズ・レジュームをしている
	@Override protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so the same link rewrites the same value each time the activity
		// returns to the foreground.
		setSchemeParameterToPlayerPrefs();
		
		try{
			// The player is resumed from both onStart and onResume. Exceptions are logged and
			// swallowed.
			mUnityPlayer.resume();
		}catch (Exception e){
			Logger.dLog(TAG, "onCreate");
			e.printStackTrace();
		}
		
	} // onResume()

	@Override protected void onPause (){
		super.onPause();
		mUnityPlayer.pause();
	} // onPause()

	@Override protected void onStart() {
		super.onStart();
		try{
			mUnityPlayer.resume();
		}catch (Exception e){
			Logger.dLog(TAG, "onStart");
			e.printStackTrace();
		}
		mGameHelper.onStart();
	} // onStart()

	@Override protected void onStop (){
		super.onStop();
		if (mBound) {
           unbindService(mServiceConnection);
           mBound = false;
       }
	} // onStop()

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	} // onConfigurationChanged()

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		// ACTION_MULTIPLE events go straight to the player. All other events take the normal path
		// into onKeyDown and onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE){
			return mUnityPlayer.injectEvent (event);
		}else {
			return super.dispatchKeyEvent(event);
		}
	} // dispatchKeyEvent()

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While back is disabled, the method returns false without calling super, so the default
		// back handling of this class is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(isEnableBackKey) {
				return mUnityPlayer.onKeyDown(keyCode, event);
			}else{
				return false;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Trace: a down at t=1000 stores 1000 and returns false. A repeat at 1150 gives term
			// 150 ≤ 200, so timer becomes 1150 and false is returned. A repeat at 1400 gives term
			// 250 > 200, so the event is consumed. The gap is measured from the latest repeat, not
			// from the first press.
			if(timer == 0){
				timer = System.currentTimeMillis();
			} else {
				long term = System.currentTimeMillis() - timer;
				if(term > LONG_PRESS_TIME){
					return true;
				}
				timer = System.currentTimeMillis();
			}
			return false;
        }

		return super.onKeyDown(keyCode, event);
	} // onKeyDown()

	@Override public boolean onKeyUp (int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_MENU) { 
        	timer = 0;
        }
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(isEnableBackKey) {
				return mUnityPlayer.onKeyUp(keyCode, event);
			}else{
				return false;
			}
		}
		return super.onKeyUp(keyCode, event);	
	} // onKeyUp()

	/**
	 * Writes the static flag that onKeyDown and onKeyUp check.
	 */
	public void setEnabelBackKey(boolean p){
		isEnableBackKey = p;
	}

	/**
	 * Every touch and generic motion event is handed to the player, and its result is returned
	 * unchanged.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	} // onTouchEvent()

	@Override public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	} // onGenericMotionEvent()
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the game helper when one exists, before the affiliate check.
		if (mGameHelper != null) {
			mGameHelper.onActivityResult(requestCode, resultCode, data);
		}
		if(requestCode == AFFILIATE_BROWSER_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
			//ブラウザ終了後アプリに戻ってきた時の処理
			Logger.dLog(TAG, "Referrer browser result");
            AppHelper.ProcessKillCommit();
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results are forwarded to PermissionHelper after the framework's own handling.
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	/**
	 * クライアント外部からのパラメータの有無を入出
	 */
	private void checkAndStoreStartParam() {
		// Null means "no link param". Each early return below leaves it null.
		mStartParam = null;

		Intent startIntent = getIntent();
		Logger.dLog(TAG,"checkAndStoreStartParam Action:"+startIntent.getAction());
		if (!Intent.ACTION_VIEW.equals(startIntent.getAction())) {
			return;
		}
		
		Uri uri = startIntent.getData();
		if (uri == null) {
			return;
		}
		
		Logger.dLog(TAG,"checkAndStoreStartParam uri:"+uri.toString());
		String scheme = AppResource.getString("valdefen_app_scheme", this);
		if (!uri.getScheme().equals(scheme)) {
			return;
		}
		String query = uri.getQuery();
		String path = uri.getPath();
		// Example: a link with path "/event" and query "id=3" yields "/event?id=3". With no query
		// it yields "/event", and with no path but query "id=3" it yields "?id=3".
		if (query != null || path != null) {
		    mStartParam = (path==null ? "" : path);
            if (query != null) {
                mStartParam += "?" + query;
            }
			Logger.dLog(TAG, "startParam=" + mStartParam);
		}
	}
	
    /**
     * GCMからのパラメータの有無を確認
     */
	private void checkAndStoreNotificationStartParam() {
		mNotificationStartParam = null;

		Intent startIntent = getIntent();
		// Only ACTION_MAIN intents that carry a "google.message_id" extra count as notification
		// launches.
		if (!Intent.ACTION_MAIN.equals(startIntent.getAction()) ||
				!startIntent.hasExtra("google.message_id"))
		{
			return;
		}

		mNotificationStartParam = startIntent.getStringExtra("startParam");
		Logger.dLog(TAG, "mNotificationStartParam=" + mNotificationStartParam);
	}
	
	/**
	 * 起動パラメータを返却
	 */
	public String getStartParam() {
		// Returns null when no link matched, or "" after resetStartParams.
		return mStartParam;
	}
	
	public String getNotificationStartParam() { return mNotificationStartParam; }

	/**
	 * 起動パラメータを削除
	 */
	public void resetStartParams() {
		mStartParam = "";
		mNotificationStartParam = "";
	}

	/* private Scheme Parameter */
	private void setSchemeParameterToPlayerPrefs() {
		if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			return;
		}
		Uri url = getIntent().getData();
		if(url == null) {
			return;
		}
		Logger.dLog(TAG,"url="+url.toString());
		String scheme = url.getScheme();
		String host   = url.getHost();
		String applicationScheme = AppResource.getString("valdefen_app_scheme", this);
		String applicationSchemeHost = AppResource.getString("valdefen_app_scheme_host", this);
		// Both the scheme and the host must match; the host check is a suffix match, so any
		// subdomain of the configured host is accepted, and a link with no host is not. A link with
		// no scheme makes these calls fail with a null dereference.
		if(!scheme.equals(applicationScheme) || host == null || !host.endsWith(applicationSchemeHost)){
			return;
		}

		String key   = url.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_KEY);
		String value = url.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_VALUE);

		// Example: "?k=lt&v=1" stores "lt" → "1". A query of "?k=x&v=1" or "?k=lt&v=" is ignored.
		if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
			if(SCHEME_ALLOWED_PREFS_KEY_LIST.contains(key)) {
				savePlayerPrefs(key, value);
			}
		}
	}

	private void savePlayerPrefs(String key, String value) {
		Logger.dLog(TAG,"savePlayerPrefs "+"Key:" + key + " Value:" + value);
		final Context applicationContext = getApplicationContext();
		// Uses a private preference file named after the package. loadPlayerPrefs and the sign-in
		// flag share it. apply() writes the value asynchronously.
		SharedPreferences prefs = applicationContext.getSharedPreferences(applicationContext.getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	private String loadPlayerPrefs(String key) {
		final Context applicationContext = getApplicationContext();
		SharedPreferences prefs = applicationContext.getSharedPreferences(applicationContext.getPackageName(), MODE_PRIVATE);
		if(prefs == null){
			return "";
		}
		// Returns "false" for an absent key, and "" only when no preferences object is returned.
		return prefs.getString(key,"false");
	}

	/**
	 * 設定情報取得.
	 */
	public Config getConfig() {
		// Assumes the application object is a ValdefenApplication. Otherwise the cast throws
		// ClassCastException, as it also does in getSession.
		return ((ValdefenApplication) getApplication()).getConfig();
	}
	
	/**
	 * データ保持.
	 */
	public Session getSession() {
		return ((ValdefenApplication) getApplication()).getSession();
	}
	
	/**
	 * ハンドラを取得.
	 */
	public Handler getHandler() {
		return this.handler;
	}
	
	//MARK: - IAB
	private void initBilling() {
		Logger.dLog(TAG,"[IABV3] initBilling start");
		Logger.dLog(TAG, NetworkHelper.getHost());
		// The activity is passed as the listener, so the callbacks below receive billing events.
		mBillingViewController = new BillingViewController(this, getConfig(), getSession(), getHandler(), this);
	}//initBilling
	
	@Override
	public void onFinishedBillingRunning() {
		// Sends the same message name as onCompletePurchase, but always with an empty payload.
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
	}//onFinishedBillingRunning
	
	@Override
	public void onReceiveIABItemData(String itemDataString) {
		itemDataString = (itemDataString == null)? "" : itemDataString;
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnReceiveIABItemData", itemDataString);
	}// onReceiveIABItemData
	
	@Override
	public void onCompletePurchase() {
		// Sends the deposit helper's response, or "" when it is null.
		String s = mBillingViewController.getDepositHelper().getResponse();
		s = (s == null)? "" : s;
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", s);
	}

    public void signin () {
    	// A plain sign-in clears any pending request, so a later success does not open the
    	// achievement list.
    	isShowAchieveOnSignIn = false;
    	mGameHelper.signInSilently();
    }
    
    public void signout () {
    	mGameHelper.signOut();
    }
    
    public boolean isSignedIn () {
    	return mGameHelper.isSignedIn();
    }
    
    public void connect () {
    	// Alias for signin. isConnected is likewise an alias for isSignedIn.
    	signin();
    }
    
    public String getPlayerId () {
    	return mGameHelper.getCurrentPlayerId();
    }
    
    public boolean isConnected () {
    	return isSignedIn();
    }
    
    
	@Override
	public void onSignInFailed(boolean showSignIn_, boolean autoLaunchSignIn) {
        // Interactive sign-in starts only when both flags are true. In every other case the
        // preference is marked "false".
        if (showSignIn_ && autoLaunchSignIn) {
            mGameHelper.startSignInIntent();
        } else {
            savePlayerPrefs(ALREADY_SIGNIN_KEY, "false");
        }

	}
	
    @Override
    public void onSignInSucceeded() {
        // On success, the preference is marked "true", a pending achievement list is shown once,
        // and the player id (or "") is sent to the player.
        savePlayerPrefs(ALREADY_SIGNIN_KEY, "true");
        if (isShowAchieveOnSignIn) {
            isShowAchieveOnSignIn = false;
            mGameHelper.showAchievementList();
        }

        String playerId = getPlayerId();
        playerId = playerId == null? "" : playerId;
        UnityPlayer.UnitySendMessage("NativeReceiver", "OnGameServiceSignIn", playerId);
    }
    
    public void showAchievementsList () {
    	mGameHelper.showAchievementList();
    }
    
    /**
     * Set by signInAndShowAchievement when the user is not signed in. onSignInSucceeded consumes
     * it, and signin clears it.
     */
    private boolean isShowAchieveOnSignIn = false;
    public void signInAndShowAchievement () {
    	if(isSignedIn()) {
    		showAchievementsList();
    	} else {
    		isShowAchieveOnSignIn = true;
    		mGameHelper.signInSilently();
    	}
    }
    
    public void unlockAchievement (String id) {
    	mGameHelper.unlockAchievement(id);
    }
    
    public void syncUnlockedAchievements (List<String> ids) {
    	// An empty list gets the same "{}" reply as a failed sync, so the receiver sees one
    	// payload shape for "nothing synced".
    	if (ids.isEmpty()) { // サーバーに未登録のACHIEVEMENTがなければ通信せず空オブジェクト返すべし
    		UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", "{}");
    		return;
    	}
    	mGameHelper.syncUnlockedAchievements(ids);
    }
    
    @Override
    public void onAchivementUnlocked (String id, boolean isSucceeded) {
    	// Example payload: {"achievementId":"abc","statusCode":1}. statusCode is 1 on success and
    	// 0 otherwise.
    	JSONObject jsonObject = new JSONObject();
    	try {
			jsonObject.put("achievementId", id);
			jsonObject.put("statusCode", isSucceeded ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementUpdated", jsonObject.toString());
    }
    
    @Override
    public void onUnlcockedAchivementSynced (boolean isSucceeded, String returnCode) {
    	if (!isSucceeded) {
    		UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", "{}");
    		return;
    	}
    	// On success, the return code is forwarded unchanged, or as "" when null.
    	returnCode = returnCode == null? "" : returnCode;
    	UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", returnCode);
    }
    
}//StartActivity
