/*
 * Keeps the GCM registration id in private SharedPreferences and fetches a new one on a fresh
 * thread, since the GoogleCloudMessaging register call blocks on the network. After a successful
 * register, the id is committed synchronously first and then broadcast, so a receiver calling
 * getRegistrationId already reads the new value. clearCache removes the id, so getRegistrationId
 * returns "" again.
 */
package jp.co.cyvitec.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.co.cyvitec.plugin.util.LogMng;

/**
 * GCM registration: keeps the registration id and tells NotificationManager a new one.
 */
public class GCMRegistrar {
    public static final String DISPLAY_MESSAGE_ACTION = "jp.co.cyvitec.plugin.DISPLAY_MESSAGE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    /** Appended to the package name: the signature permission that guards the broadcast. */
    public static final String DISPLAY_MESSAGE_PERMISSION = ".permission.DISPLAY_MESSAGE";

    private static final String PREFS_NAME = "jp.co.cyvitec.plugin.gcm";
    private static final String PROPERTY_REG_ID = "registration_id";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored registration id, "" when none.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers off the main thread, stores the id and broadcasts it.
     */
    public static void registerInBackground(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sender id comes from GCMIntentService; an IOException from register is
                    // only logged, so nothing is stored or broadcast and the caller is not told.
                    String regId = GoogleCloudMessaging.getInstance(context).register(GCMIntentService.getSenderId(context));
                    getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
                    Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
                    intent.putExtra(EXTRA_REGISTRATION_ID, regId);
                    // Only apps holding the package-prefixed permission receive this; for example,
                    // package com.example.game requires
                    // com.example.game.permission.DISPLAY_MESSAGE.
                    context.sendBroadcast(intent, context.getPackageName() + DISPLAY_MESSAGE_PERMISSION);
                } catch (IOException e) {
                    LogMng.logWarn("GCM register failed: " + e.getMessage());
                }
            }
        }).start();
    }

    public static void clearCache(Context context) {
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
    }
}
