package co.dalrizo.common.ids;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

/**
 * The URL that the app was opened with.
 */
public final class UrlStore {

    /**
     * The data of the activity's intent; null when there is none or the context is no activity.
     */
    public static String getUrl(Context context) {
        // A context that is no activity has no intent to read, so it gives null.
        if (!(context instanceof Activity)) {
            return null;
        }
        Uri data = ((Activity) context).getIntent().getData();
        return data == null ? null : data.toString();
    }
}
