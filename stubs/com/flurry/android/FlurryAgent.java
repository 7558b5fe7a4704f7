/*
 * Stand-in for the Flurry analytics SDK, which can't be had here. It keeps only the members this
 * app calls and logs each of them through android.util.Log instead of reporting anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	/**
	 * The API key is ignored and the session is only logged, whereas the real SDK uses the key to
	 * identify the app and starts a reported analytics session.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start: " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getName());
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event: " + eventId);
	}
}
