package jp.valdefen.libs.app;

import android.app.Activity;

/**
 * アプリ全体の処理
 */
public class AppHelper {

    /**
     * Kept from init(); ProcessKillCommit() before init() throws NullPointerException.
     */
    private static Activity activity = null;

    public static void init(Activity activity) {
        AppHelper.activity = activity;
    }

    /**
     * Ends the app when the player comes back from the affiliate browser, so that the game starts
     * afresh.
     */
    public static void ProcessKillCommit() {
        activity.finish();
        // Killing the process after finish() drops all static state, so the next launch starts
        // from scratch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
