/*
 * Points the GCM library's broadcast receiver at GCMIntentService, so this app's service handles
 * incoming GCM intents.
 */
package es.valridor.idbcn.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class TIGCMBroadcastReceiver extends GCMBroadcastReceiver{

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}

}
