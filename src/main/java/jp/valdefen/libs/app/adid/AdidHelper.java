/*
 * Sends the device's advertising ID, together with a user ID from the caller, to a fixed HTTPS
 * endpoint, and schedules when the next send is due. sendAdidWithUid checks the stored preferences
 * and a static transfer state in canSendAdid. It then runs sendAdidToServer on an AsyncTask, which
 * gathers the ID through setPostData and POSTs it through postToServer. Only on HTTP 200 does it
 * record the user ID and next send time through saveNextInfo. The build mode and transfer state
 * are static fields shared by every call, and the build mode also switches debug logging and a
 * debug flag in the request.
 */
package jp.valdefen.libs.app.adid;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import jp.valdefen.util.Logger;

/**
 * ADID送信処理
 */
public class AdidHelper {

    // Debug用ログ
    private static final String TAG = "AdidHelper";

    // 接続先情報
    private static final String SEND_URL = "https://ad-api-log.example/advt/newadid";
    /**
     * Both timeouts are in milliseconds, so connecting and reading each give up after ten seconds.
     */
    private static final int READ_TIMEOUT = 10000;
    private static final int CONNECT_TIMEOUT = 10000;

    // Preference Key情報
    private static final String PREF_KEY_USER_ID = "VALDEFEN_ADID_USER_ID";
    /**
     * Holds epoch milliseconds of the earliest time a new send is allowed; a missing entry reads
     * as -1.
     */
    private static final String PREF_KEY_NEXT_SEND_TIME = "VALDEFEN_ADID_NEXT_SEND_TIME";
    /**
     * Holds the local hour of day (3, 9, 15 or 21), chosen once and reused for every later
     * schedule.
     */
    private static final String PREF_KEY_BASE_HOUR = "VALDEFEN_ADID_BASE_HOUR";

    /**
     * Sent as the optout value: 1 when limit ad tracking is off, 2 when it is on.
     */
    private static final int ADID_OPTOUT_ENABLE = 1;
    private static final int ADID_OPTOUT_DISABLE = 2;

    private static final String OS_TYPE_ANDROID = "Android";
    private static final String OS_TYPE_FIREOS = "FireOS";

    public enum BuildMode {
        DEBUG,
        RELEASE,
        DEFAULT,
    }

    /**
     * Set by each accepted sendAdidWithUid call; stays DEFAULT until then, which keeps debug
     * logging off.
     */
    private static BuildMode mBuildMode = BuildMode.DEFAULT;

    private enum TransState {
        INIT,
        PREPARE,
        RUNNING,
        DONE,
        ERROR,
    };

    /**
     * PREPARE and RUNNING make canSendAdid refuse new sends, while INIT, DONE and ERROR let the
     * other checks decide.
     */
    private static TransState mTransState = TransState.INIT;

    /**
     * 第3引数（ビルド情報）なしの呼び出しは不可（常に例外を投げる）
     *
     * @param application アプリ起動時に動作するApplicationクラス
     * @param userId      ログインしたユーザーID
     */
    public static void sendAdidWithUid(Application application, String userId) {
        throw new IllegalArgumentException("sendAdidWithUid: Invalid parameter.\nPlease set 3rd parameter (DEBUG or RELEASE).");
    }

    /**
     * AdvertisingID送信処理
     *
     * @param application アプリ起動時に動作するApplicationクラス
     * @param userId      ログインしたユーザーID
     * @param buildMode   ビルド情報（DEBUG または RELEASE を渡すこと）
     */
    public static void sendAdidWithUid(Application application, String userId, BuildMode buildMode) {
        // DEFAULT is rejected, so the caller must choose explicitly whether debug logs and the
        // debug request flag are on.
        if (buildMode == BuildMode.DEFAULT) {
            throw new IllegalArgumentException("sendAdidWithUid: Invalid parameter.\nPlease set 3rd parameter (DEBUG or RELEASE).");
        }
        // Stored before any logging, so debugAdidLog already follows the mode given in this call.
        mBuildMode = buildMode;

        debugAdidLog("sendAdidWithUid: uid=" + userId);
        Context context = application.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if (canSendAdid(pref, userId)) {
            // Set on the calling thread before the task starts, so a second call made before
            // doInBackground runs is already refused.
            mTransState = TransState.PREPARE;
            execAdidAsyncTask(context, userId, pref);
        }
    }

    private static boolean canSendAdid(SharedPreferences pref, String userId) {
        debugAdidLog("canSendAdid");

        // 通信状態が待機中 or 動作中のときは通信不可
        if (mTransState == TransState.PREPARE || mTransState == TransState.RUNNING) {
            return false;
        }

        // ユーザーID（外部から渡されたユーザーIDと、Preferenceに登録されているユーザーIDの照合）
        String savedUserId = pref.getString(PREF_KEY_USER_ID, "");
        // A missing or changed user ID forces a send regardless of schedule, for example after a
        // different user logs in.
        if (savedUserId.equals("") || !(savedUserId.equals(userId))) {
            debugAdidLog("Not found user id or be different.");
            return true;
        }

        // 時間（現在時間と、次の送信時間の比較）
        long nextSendTime = pref.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
        if (nextSendTime == -1) {
            debugAdidLog("Not found Next Send Time.");
            return true;
        } else {
            long currentTime = System.currentTimeMillis();
            debugAdidLog("now=" + currentTime + ", next=" + nextSendTime);
            // Equal times count as due, so a send scheduled for exactly now goes ahead.
            return nextSendTime <= currentTime;
        }
    }

    private static void execAdidAsyncTask(final Context context, final String userId,
                                          final SharedPreferences pref) {
        // AsyncTask.execute runs doInBackground on a background thread, keeping the Play services
        // ID lookup and the network call off the main thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                sendAdidToServer(context, userId, pref);
                return null;
            }

        }.execute();
    }

    private static void sendAdidToServer(Context context, String userId, SharedPreferences pref) {
        boolean postResult = false;
        // RUNNING keeps canSendAdid refusing further sends while this request is in flight.
        mTransState = TransState.RUNNING;

        try {
            // One timestamp feeds both the ts parameter and the next-time calculation, so the two
            // agree.
            long now = System.currentTimeMillis();

            Map<String, String> requestParam = setPostData(context, userId, now);
            if (requestParam == null) {
                return;
            }

            postResult = postToServer(SEND_URL, requestParam);
            debugAdidLog("Post result: " + postResult);

            // Preferences change only after a successful post; on failure the stored user ID and
            // next time stay as they were, and later calls are judged against them.
            if (postResult) {
                saveNextInfo(context, userId, now, pref);
                mTransState = TransState.DONE;
            } else {
                mTransState = TransState.ERROR;
            }

        } catch (Exception ex) {
            // Any exception from the ID lookup or saving, such as Play services being unavailable,
            // ends in ERROR instead of escaping the background thread.
            mTransState = TransState.ERROR;
        }
    }

    private static Map<String, String> setPostData(Context context, String userId, long now)
            throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException {
        String osType = null;
        String adid = null;
        boolean limitAdTracking = false;

        // Amazon devices are read through secure settings instead of the Play services client.
        if (isFireOS()) {
            try {
                osType = OS_TYPE_FIREOS;
                ContentResolver cr = context.getContentResolver();
                // getInt without a default throws SettingNotFoundException when the setting is
                // absent, which is treated as an unsupported device and sends nothing.
                limitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;
                adid = Settings.Secure.getString(cr, "advertising_id");

            } catch (Settings.SettingNotFoundException e) {
                debugAdidLog("OS version no support");
                return null;
            }
        } else {
            osType = OS_TYPE_ANDROID;

            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            limitAdTracking = info.isLimitAdTrackingEnabled();
            adid = info.getId();
        }

        // 各種情報設定
        Map<String, String> params = new HashMap<>();
        // Timestamp in whole seconds, for example 1234567 ms becomes 1234.
        params.put("ts", Long.toString(now / 1000));
        params.put("bundleid", context.getPackageName());
        params.put("uid", userId);
        params.put("os", osType);
        params.put("adid", adid);
        params.put("optout", Integer.toString(limitAdTracking ? ADID_OPTOUT_DISABLE : ADID_OPTOUT_ENABLE));

        // Debug builds add debug=1 to the request and log every parameter.
        if (mBuildMode == BuildMode.DEBUG) {
            params.put("debug", "1");
            debugPostDataLog(params);
        }

        return params;
    }

    private static boolean postToServer(String urlString, Map<String, String> requestParam) {
        HttpURLConnection connection = null;
        boolean result = false;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // User-Agent is only the OS type string, the same value sent as the os parameter.
            connection.setRequestProperty("User-Agent", isFireOS() ? OS_TYPE_FIREOS : OS_TYPE_ANDROID);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Redirects are not followed, so a 3xx reply leaves a non-200 code and counts as
            // failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Expect", "");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(false);

            // getOutputStream already connects, so the later connect() changes nothing; the body
            // must be written and closed before getResponseCode reads the reply.
            OutputStream stream = connection.getOutputStream();

            // パラメータ設定
            if (requestParam.size() > 0) {
                // Uri.Builder percent-encodes each key and value, giving a form body such as
                // ts=1234&uid=a%20b; key order follows the HashMap and is not fixed.
                Uri.Builder builder = new Uri.Builder();
                Iterator<String> keys = requestParam.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = requestParam.get(key);
                    builder.appendQueryParameter(key, value);
                }

                stream.write(builder.build().getEncodedQuery().getBytes("UTF-8"));
            }
            stream.close();

            // 接続
            connection.connect();

            // 応答結果コード
            int response = connection.getResponseCode();

            // Only 200 counts as success; other 2xx codes such as 204 are treated as failure.
            if (response == HttpURLConnection.HTTP_OK) {
                result = true;
            }
            else {
                result = false;
            }

        } catch (Exception e) {
            // Any URL, I/O or timeout error is reported as failure.
            return false;

        } finally {
            // The finally block runs on every path, including the early return in the catch, so
            // the connection is always released.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        return result;
    }

    private static void saveNextInfo(Context context, String userId, long now, SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();

        // ユーザーID 保存
        String uid = pref.getString(PREF_KEY_USER_ID, "");
        // Writes the user ID only when it is new or different; the editor is committed at the end
        // either way.
        if (uid.equals("") || !uid.equals(userId)) {
            editor.putString(PREF_KEY_USER_ID, userId);
        }

        // 基準時間（4候補からランダムに1つ選択）
        int hour = pref.getInt(PREF_KEY_BASE_HOUR, -1);
        if (hour == -1) {
            debugAdidLog("Not found Base Hour.");

            // Four candidate hours, six hours apart, spread devices across the day.
            int[] hours = new int[] {3, 9, 15, 21};
            // Seeding with now ties the pick to the send time; the hour is then saved so later
            // schedules reuse it.
            Random rand = new Random(now);
            hour = hours[rand.nextInt(hours.length)];

            editor.putInt(PREF_KEY_BASE_HOUR, hour);
        }

        // 次回送信時間 算出・保存
        long nextSendTime = pref.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
        // A stored time still in the future is kept; only a missing or passed time is recomputed.
        if (nextSendTime == -1 || nextSendTime <= now) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.setTimeZone(TimeZone.getDefault());
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            // For example, at 16:30 local with hour 15 the time 15:00 today has passed, so one day
            // is added for 15:00 tomorrow; at 10:00 the result is 15:00 today.
            if (c.getTimeInMillis() <= now) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }

            nextSendTime = c.getTimeInMillis();
            editor.putLong(PREF_KEY_NEXT_SEND_TIME, nextSendTime);
        }
        // commit writes synchronously, which runs on the background task here.
        editor.commit();

        debugAdidLog("saveNextInfo: uid=" + userId + ", hour=" + hour + ", now=" + now +
                ", next=" + nextSendTime + ".");
    }

    private static boolean isFireOS() {
        // Devices reporting the manufacturer Amazon are treated as FireOS for both the ID source
        // and the User-Agent.
        return "Amazon".equals(Build.MANUFACTURER);
    }

    private static void debugAdidLog(String msg) {
        if (mBuildMode == BuildMode.DEBUG) {
            Logger.dLog(TAG, msg);
        }
    }

    private static void debugPostDataLog(Map<String, String> params) {
        Iterator<String> keys = params.keySet().iterator();
        while(keys.hasNext()) {
            String key = keys.next();
            if (key != null) {
                String value = params.get(key);
                debugAdidLog("  " + key + " : " + value);
            }
        }
    }
}
