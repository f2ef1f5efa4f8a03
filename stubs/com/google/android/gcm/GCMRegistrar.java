/*
 * Stand-in for the GCM client library's GCMRegistrar, which can't be had here. It is not Google's
 * registration: it answers the app at once with a REGISTRATION broadcast carrying an id it makes.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {

	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public static void register(Context context, String... senderIds) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String id = UUID.nameUUIDFromBytes((context.getPackageName() + device + Arrays.toString(senderIds)).getBytes()).toString();
		Intent intent = new Intent(REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra("registration_id", id);
		context.sendBroadcast(intent);
	}
}
