/*
 * Receiver that starts the app's background service on each broadcast, and first initialises the
 * network layer when a network has appeared since the last broadcast.
 */
package es.valridor.idbcn.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import es.valridor.android.network.Factory;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Static, so it lasts only as long as the process; Factory.init runs on a change from no
	 * active network to an active one.
	 */
	private static boolean hadConnection = false;
	
    @Override
    public void onReceive(Context context, Intent intent) {
		
		ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null && !hadConnection) {
			Factory.init(context);
		}
		hadConnection = conMgr.getActiveNetworkInfo() != null;

        IdBCNService.startService(context);
    }

}
