/*
 * Treats the app as active when the running processes that ActivityManager reports include one
 * named like the package with foreground importance.
 */
package co.dalrizo.fox.service;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Whether the app's process is in the foreground.
 */
final class SessionState {

    static boolean isActive(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
