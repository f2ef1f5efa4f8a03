/*
 * Stand-in for Flurry analytics' FlurryAgent, which can't be had here: it sends nothing and
 * records each call in the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started");
	}

	public static void logEvent(String event) {
		Log.i(TAG, "event " + event);
	}

	public static void logEvent(String event, boolean timed) {
		Log.i(TAG, "event " + event + (timed ? " (timed)" : ""));
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "event " + event + " " + parameters);
	}

	public static void endTimedEvent(String event) {
		Log.i(TAG, "end of timed event " + event);
	}
}
