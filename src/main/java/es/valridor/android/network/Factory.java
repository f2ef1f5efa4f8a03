/*
 * Registers the device with GCM through GCMRegistrar, using the sender id string in init.
 */
package es.valridor.android.network;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public class Factory {

	public static void init(Context context) {
		// Register the device with GCM
		GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
	}
}
