package es.valridor.lib.impl.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Hands a GCM registration id to handleInit and a message's extras to handleMessage.
 */
public abstract class PushServiceBase extends GCMBaseIntentService {

	public abstract void handleInit(Context context, String regId);

	public abstract void handleMessage(Context context, Bundle extras);

	@Override
	protected void onRegistered(Context context, String regId) {
		handleInit(context, regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		handleMessage(context, intent.getExtras());
	}
}
