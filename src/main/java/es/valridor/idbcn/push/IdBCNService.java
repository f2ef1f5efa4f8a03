/*
 * Background service that the boot receiver starts; it does no work when started and lets local
 * clients bind to reach the running instance.
 */
package es.valridor.idbcn.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;

public class IdBCNService extends Service {

    /**
     * Created on the first bind and returned again for later binds.
     */
    IdBCNBinder btbinder = null;

    public static void startService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, IdBCNService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    @Override
    public IdBCNBinder onBind(Intent intent) {
        if (btbinder == null) {
            btbinder = new IdBCNBinder();
        }
        return btbinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system will not recreate the service after killing it unless a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class IdBCNBinder extends Binder {

        /**
         * Package-private, so only classes in this package can get the service instance through
         * the binder.
         */
        IdBCNService getService() {
            return IdBCNService.this;
        }
    }

}
