package jp.valdefen.libs.notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * 通知
 */
public class NotificationHelper {

    /**
     * The player is in the game now: clears the app's notifications from the status bar.
     */
    public static void init(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
