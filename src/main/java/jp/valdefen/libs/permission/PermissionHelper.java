/*
 * Turns a permission request's result into one JSON string and hands it to the Unity game.
 */
package jp.valdefen.libs.permission;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * パーミッション
 */
public class PermissionHelper {

    /**
     * Tells the game the answer: {"requestCode":n, "permission name":true|false, ...}.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requestCode", requestCode);
            for (int i = 0; i < permissions.length; i++) {
                // Expects permissions and grantResults to have the same length; for example, code
                // 1 with CAMERA granted and RECORD_AUDIO denied gives
                // {"requestCode":1,"android.permission.CAMERA":true,"android.permission.RECORD_AUDIO":false}.
                jsonObject.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("NativeReceiver", "OnRequestPermissionsResult", jsonObject.toString());
    }
}
