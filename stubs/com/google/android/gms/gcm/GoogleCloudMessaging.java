/*
 * Stand-in for Google Cloud Messaging, which cannot be had here: message types come from the
 * intent, and registering hands out a new token for a sender id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object each call; the real one is shared.
		return new GoogleCloudMessaging();
	}

	/** The intent's "message_type" extra; a plain message ("gcm") when it has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}

	/** Blocking, as the real call: a new registration token for the first sender id. */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
