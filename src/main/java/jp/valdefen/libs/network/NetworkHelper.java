/*
 * Holds the game server host read from a string resource; getHost returns null until init has run.
 */
package jp.valdefen.libs.network;

import android.content.Context;

import jp.valdefen.appbase.R;

/**
 * ゲームサーバー接続先
 */
public class NetworkHelper {

    private static String host = null;

    public static void init(Context context) {
        host = context.getString(R.string.server_host);
    }

    public static String getHost() {
        return host;
    }
}
