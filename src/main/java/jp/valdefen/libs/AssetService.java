/*
 * A bound service whose onBind always returns the same LocalBinder, through which a client in the
 * same process gets this service object directly via getService.
 */
package jp.valdefen.libs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service; bind it with StartActivity.getServiceCon().
 */
public class AssetService extends Service {

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public AssetService getService() {
            return AssetService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
