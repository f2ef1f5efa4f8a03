/*
 * Passes GCM registration IDs and incoming message extras from the PSService callbacks to
 * PushHandler, which holds all the push logic.
 */
package es.valridor.idbcn.push;

import android.content.Context;
import android.os.Bundle;

import es.valridor.android.network.PSService;

/**
 * Service responsible for handling GCM messages.
 */
public class GCMIntentService extends PSService {
	
	@Override
	public void handleInit(Context context, String regId) {
		PushHandler.handleRegistration(context, regId);
	}
	
	@Override
	public void handleMessage(Context context, Bundle extras) {
		PushHandler.handleMessage(context, extras);
	}
	
}
