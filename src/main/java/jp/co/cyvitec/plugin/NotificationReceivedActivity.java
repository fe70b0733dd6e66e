/*
 * Turns an alarm broadcast into a status-bar notification. onReceive passes the intent to push,
 * which reads the extras NotificationManager put on it, fills gaps from app resources, and posts a
 * notification that opens the Unity activity when tapped.
 */
package jp.co.cyvitec.plugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayerNativeActivity;

public class NotificationReceivedActivity extends BroadcastReceiver {

	public static final String TAG_KEY = "tag";
	public static final String ID_KEY = "id";
	public static final String SOUND_KEY = "sound";
	public static final String MESSAGE_KEY = "message";
	public static final String TITLE_KEY = "title";
	public static final String BADGE_KEY = "badge";
	public static final String DATA_KEY = "data";

	/**
	 * Both this and COMMON_NOTIFICATION_INTENT_ID are 0, so as request codes they name the same
	 * PendingIntent slot.
	 */
	public static final int BOOT_INTENT_ID =  0;
	public static final int COMMON_NOTIFICATION_INTENT_ID =  0;

	public static final int PUSH_NOTIFICATION_INTENT_ID =  10000;
	public static final String PUSH_NOTIFICATION_INTENT_TAG = "push_tag";

	@Override
	public void onReceive(Context context, Intent intent) {
		push(context, intent);
	}
	
	protected static void push(Context context, Intent intent) {

		// A missing id extra gives 0.
		int ID = intent.getIntExtra(NotificationReceivedActivity.ID_KEY, 0);
		String tag = intent.getStringExtra(NotificationReceivedActivity.TAG_KEY);
		String title = intent.getStringExtra(NotificationReceivedActivity.TITLE_KEY);
		String message = intent.getStringExtra(NotificationReceivedActivity.MESSAGE_KEY);
		String sound = intent.getStringExtra(NotificationReceivedActivity.SOUND_KEY);
		String badge_str = intent.getStringExtra(NotificationReceivedActivity.BADGE_KEY);

		Resources res = context.getResources();

		// A null or empty title falls back to the app_name string resource.
		if (title==null || title.compareTo("")==0) {
			title = res.getString(res.getIdentifier("app_name", "string", context.getPackageName()));
		}

		Intent launchIntent = new Intent(context, UnityPlayerNativeActivity.class);

		long now = System.currentTimeMillis();

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// to the Unity activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		android.app.NotificationManager notificationManager =
				(android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder b = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setSmallIcon(res.getIdentifier("status_icon", "drawable", context.getPackageName()))
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(message)
				.setWhen(now)
				.setContentIntent(contentIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// getIdentifier returns 0 when the drawable is absent, so the large icon is set only
			// when the app ships one.
			int id = res.getIdentifier("large_icon", "drawable", context.getPackageName());
			if(id>0) {
				b.setLargeIcon(BitmapFactory.decodeResource(res, id));
			}
		}
		// Only the presence of the sound extra matters, not its value.
		if(sound != null) {
			b.setDefaults(Notification.DEFAULT_SOUND);
		}
		if (badge_str != null) {
			int badge = 0;
			try {
				// A value that does not parse leaves badge at 0: "3" gives 3, "abc" gives 0.
				badge = Integer.valueOf(badge_str);
			} catch(Exception e) {
			}
			b.setNumber(badge);
		}
		
		// Posting with the same tag and ID replaces the earlier notification rather than adding
		// one.
		notificationManager.notify(tag, ID, b.build());
	}

}
