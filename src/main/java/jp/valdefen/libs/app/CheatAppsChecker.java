/*
 * Checks a fixed list of package names against the installed packages and reports each one found
 * to the Unity game by name, one message per package.
 */
package jp.valdefen.libs.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * チートツールの検出
 */
public class CheatAppsChecker {

    /*
     * Package names of known memory editors and purchase crackers.
     */
    private static ArrayList<String> cheatAppPackageList = new ArrayList<String>() {
        {
            add("com.cih.game_cih");
            add("cn.maocai.gamekiller");
            add("org.sbtools.gamehack");
            add("idv.aqua.bulldog");
            add("com.chelpus.lackypatch");
            add("cc.madkite.freedom");
        }
    };

    /**
     * Tells the game each listed tool that is installed.
     */
    public static void init(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        for (String packageName : cheatAppPackageList) {
            try {
                // getPackageInfo throws NameNotFoundException for a missing package, so reaching
                // the next line means the package is installed; with two listed packages
                // installed, NativeReceiver gets two OnDetectCheatApp messages.
                pm.getPackageInfo(packageName, 0);
                UnityPlayer.UnitySendMessage("NativeReceiver", "OnDetectCheatApp", packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
    }
}
