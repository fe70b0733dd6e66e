package jp.co.cyvitec.plugin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

import jp.co.cyvitec.plugin.util.LogMng;

/**
 * GCM receive the Intent and the processing performed by the IntentService class.
 */
public class GCMIntentService extends IntentService {
    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras may be null, in which case isEmpty throws before the wake lock is released.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Get the GCM message type of the Intent
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // Only plain "gcm" messages are shown; deleted or send-error types are ignored.
            if ("gcm".equals(messageType)) {
            	setNotification(intent);
            }		
        }

        // Must run on every path that returns normally so the wakeful receiver's wake lock is
        // released.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

	// notification Display the configuration.
    private void setNotification(Intent intent) {
    	// If the tag is not sent from the server, set "push_tag".
    	if (!intent.hasExtra("tag")) {
    		intent.putExtra("tag", "push_tag");
    	}
    	// If no id is sent, use a random id of at least 10000.
    	if (!intent.hasExtra("id")) {
    		// nextInt bound keeps the sum at most Integer.MAX_VALUE - 1, so ids range
    		// 10000..2147483646 without overflow.
    		intent.putExtra("id", new Random().nextInt(Integer.MAX_VALUE - 10000) + 10000);
    	} else if (intent.getStringExtra("id") != null) {
    		// The server's id arrives as a string, and push reads an int.
    		try {
    			intent.putExtra("id", Integer.parseInt(intent.getStringExtra("id")));
    		} catch (NumberFormatException e) {
    		}
    	}
   		NotificationReceivedActivity.push(this, intent);
    }
    
    /**
     * Sender ID of project to acquire.
     * @param context
     * @return the sender id, or an empty string if not found
     */
    public static String getSenderId(Context context){
    	// Any lookup failure, including a missing resource, leaves null and falls through to the
    	// empty string.
    	String senderId = null;
    	try {
			Resources resource = context.getResources();
			senderId = resource.getString(resource.getIdentifier("gcm_sender_id", "string", context.getPackageName()));
		} catch (Exception e) {}
    	
    	if(null == senderId){
    		LogMng.logWarn("not found sernder id. Set the strings.xml.[gcm_sender_id]");
    		senderId = "";
    	} 
   
		return senderId;
    }
}
