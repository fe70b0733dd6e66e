/*
 * Wraps push registration and local notification alarms for a Unity app on Android. The
 * constructor registers a receiver on the application context that stores the registration ID.
 * GCMRegister either reads that ID at once or gets it later through the receiver, and
 * getRegistrationId and getRegistrationIdByte read the same field. setNotificationAlarm schedules
 * a broadcast to NotificationReceivedActivity keyed by the request code ID, and
 * notificationAlarmCancelIds and checkNotificationAlarm look up that same PendingIntent by ID.
 * notificationAlarmCancel and notificationCancelAll act on notifications already shown, not on
 * alarms.
 */
package jp.co.cyvitec.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

import jp.co.cyvitec.plugin.util.LogMng;

public class NotificationManager {

	/**
	 * Application context taken in the constructor; every system service and PendingIntent here is
	 * made from it.
	 */
	private Context mContext = null;
	/**
	 * Null until an ID is known; written by GCMRegister and by the broadcast receiver, and set
	 * back to null by GCMUnregister.
	 */
	private String mRegistrationId = null;

	public NotificationManager() {
		// Needs a running Unity activity; using the application context keeps the receiver
		// registration independent of that activity's lifetime.
		this.mContext = UnityPlayer.currentActivity.getApplicationContext();

		// Only a sender holding the app's own signature permission, GCMRegistrar, reaches it.
		mContext.registerReceiver(mHandleMessageReceiver,
				new IntentFilter("jp.co.cyvitec.plugin.DISPLAY_MESSAGE"),
				mContext.getPackageName() + GCMRegistrar.DISPLAY_MESSAGE_PERMISSION, null);
	}

	@Override
	protected void finalize() throws Throwable {
		try{
			super.finalize();
		} finally {
			// Runs in finally so the receiver is unregistered even if super.finalize throws.
			destruction();
		}
	}

	private void destruction() {
		try {
			// Throws if the receiver is no longer registered; the catch only logs that.
			mContext.unregisterReceiver(mHandleMessageReceiver);

		} catch(Exception e) {
			LogMng.logWarn(e.getMessage());
		}
	}

	public void GCMRegister() {
		try {
			GCMIntentService.getSenderId(mContext);
			String registrationId = GCMRegistrar.getRegistrationId(mContext);
			// An empty string means no stored ID, so registration is started and the ID arrives
			// later through mHandleMessageReceiver; otherwise the stored ID is used at once.
			if (registrationId.equals("")) {
				GCMRegistrar.registerInBackground(mContext);
				LogMng.logDebug("GCMRegister BG");
			} else {
				mRegistrationId = registrationId;
				LogMng.logDebug("GCMRegister Regstration ID:" + registrationId);
			}

		} catch(Exception e) {
			// Any failure leaves mRegistrationId unchanged.
			LogMng.logWarn(e.getMessage());
		}
	}

	public void clearRegistrationId() {
		// Clears only what GCMRegistrar stores; mRegistrationId keeps its value until
		// GCMUnregister or a new broadcast.
		GCMRegistrar.clearCache(mContext);
	}

	public void GCMUnregister() {
		mRegistrationId = null;
	}

	public String getRegistrationId() {
		// Callers get "" rather than null when no ID is known.
		if(mRegistrationId==null)
			return "";

		return mRegistrationId;
	}

	public byte[] getRegistrationIdByte() {
		// Stays an empty array when no ID is known, so the result is never null.
		byte[] byte_id = new byte[0];
		if(mRegistrationId != null) {
			try {
				byte_id = mRegistrationId.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return byte_id;
	}

	// 登録IDのブロードキャストを受け取って保持する
	private final BroadcastReceiver mHandleMessageReceiver =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String id_str = intent.getStringExtra("registration_id");
					// Broadcasts without a registration_id extra leave the current ID in place.
					if(id_str != null) {
						mRegistrationId = id_str;
					}
				}
			};

	public void setNotificationAlarm(String tag, int ID, long calendar_time_millis, String title, String message, String data, boolean play_sound, int badge, int repeat_interval_unit) {
		// Intentを生成します。
		Intent intent = new Intent(mContext, NotificationReceivedActivity.class);
		intent.putExtra(NotificationReceivedActivity.TAG_KEY, tag);
		intent.putExtra(NotificationReceivedActivity.ID_KEY, ID);
		intent.putExtra(NotificationReceivedActivity.TITLE_KEY, title);
		intent.putExtra(NotificationReceivedActivity.MESSAGE_KEY, message);
		if(play_sound) {
			intent.putExtra(NotificationReceivedActivity.SOUND_KEY, NotificationReceivedActivity.SOUND_KEY);
		}
		// The badge travels as a string; push parses it back and uses 0 if it is not a number.
		intent.putExtra(NotificationReceivedActivity.BADGE_KEY, Integer.toString(badge));
		intent.putExtra(NotificationReceivedActivity.DATA_KEY, data);
		long repeat_interval_millis = 0;
		
		// Unit 0 means no repeat; a nonzero unit that CalendarUnit maps to 0 is logged and also
		// falls back to a single alarm.
		if(repeat_interval_unit != 0) {
			repeat_interval_millis = CalendarUnit.getRepeatIntervalMillis(repeat_interval_unit);
			if(0L == repeat_interval_millis) {
				LogMng.logDebug("setNotificationAlarm undefined repeatInterval:" + repeat_interval_unit);
			}
		}

		// PendingIntent オブジェクトを生成します。
		// 繰り返しなしの場合は一度きりのPendingIntentにする
		int flags = (0L == repeat_interval_millis)
				? PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT
				: PendingIntent.FLAG_UPDATE_CURRENT;
		// ID is the request code, so a second call with the same ID and flags finds the existing
		// PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras instead of adding another
		// alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ID, intent, flags);
		
		// まずAlarmManagerインスタンスを生成します。
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

		if(0L == repeat_interval_millis) {
			am.set(AlarmManager.RTC_WAKEUP, calendar_time_millis, pendingIntent);
		} else {
			// Inexact repeating lets the system batch the alarm, so each firing can drift from
			// calendar_time_millis plus a multiple of the interval.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar_time_millis, repeat_interval_millis, pendingIntent);
		}


	}

	public void setNotificationAlarm(String tag, int ID, long calendar_time_millis, String title, String message, String data, boolean play_sound, int badge) {
		setNotificationAlarm(tag, ID, calendar_time_millis, title, message, data, play_sound, badge, 0);
	}

	public void setNotificationAlarmRepeating(String tag, int ID, long calendar_time_millis, String title, String message, String data, boolean play_sound, int badge, int repeat_interval_unit) {
		setNotificationAlarm(tag, ID, calendar_time_millis, title, message, data, play_sound, badge, repeat_interval_unit);
	}

	public void notificationAlarmCancelIds(int[] ids) {
		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent;
		// ids must not be null; an empty array cancels nothing.
		for(int cnt=0; cnt<ids.length; cnt++) {
			int ID = ids[cnt];
			// 引数は setNotificationAlarm で指定した ID と同じになります。
			Intent intent = new Intent(mContext, NotificationReceivedActivity.class);

			// Looks first for the one-shot form made for a single alarm, then below for the
			// repeating form, since setNotificationAlarm creates them with different flags;
			// FLAG_NO_CREATE returns null instead of creating one.
			pendingIntent = PendingIntent.getBroadcast(mContext, ID, intent,
					PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_UPDATE_CURRENT);
			if(pendingIntent != null) {
				am.cancel(pendingIntent);
				// Cancelling the PendingIntent as well as the alarm makes later FLAG_NO_CREATE
				// lookups for this ID return null.
				pendingIntent.cancel();
			}
			pendingIntent = PendingIntent.getBroadcast(mContext, ID, intent,
					PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_UPDATE_CURRENT);
			if(pendingIntent != null) {
				am.cancel(pendingIntent);
				pendingIntent.cancel();
			}

		}
	}

	/**
	 * Removes a notification already shown under tag and ID; scheduled alarms are untouched.
	 */
	public void notificationAlarmCancel(String tag, int ID) {

		((android.app.NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, ID);
	}

	/**
	 * tag is not used; only ID and the receiver class decide the lookup, and the two lookups
	 * mirror the one-shot and repeating forms.
	 */
	public boolean checkNotificationAlarm(String tag, int ID) {

		// 引数は setNotificationAlarm で指定した ID と同じになります。
		Intent intent = new Intent(mContext, NotificationReceivedActivity.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ID, intent,
				PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_ONE_SHOT);

		if(pendingIntent != null) {
			return true;
		}

		pendingIntent = PendingIntent.getBroadcast(mContext, ID, intent,
				PendingIntent.FLAG_NO_CREATE);

		if(pendingIntent != null) {
			return true;
		}

		return false;
	}

	
	/**
	 * Always logs a warning and returns false.
	 */
	public boolean checkNotification(String tag, int ID) {

		LogMng.logWarn("Unsupported function. func_name: checkNotification");

		return false;
	}

	public String getNotificationAlarmData(String tag, int ID) {

		LogMng.logWarn("Unsupported function. func_name: getNotificationAlarmData");

		return "";
	}

	public void notificationCancelAll() {
		((android.app.NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
