package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the GCM client's registrar (Google's push service commands devices and is not
 * rebuilt here). Every device and manifest passes its checks; register asks no server, and the
 * registration id is the one the last REGISTRATION intent brought (see GCMBaseIntentService).
 */
public final class GCMRegistrar {
	private static final String PREFS = "gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REG_ID, regId).commit();
	}
}
