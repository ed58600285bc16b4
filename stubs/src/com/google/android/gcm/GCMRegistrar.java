// Stand-in for the GCM client helper library: keeps, in SharedPreferences, whether this device is
// registered on the application's server.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static final String PREFS = "com.google.android.gcm";
	private static final String ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(ON_SERVER, flag).apply();
	}

	/** Unregisters the device: it no longer counts as registered on the server. */
	public static void unregister(Context context) {
		setRegisteredOnServer(context, false);
	}

	/** Releases what the helper holds for the application; it holds nothing here. */
	public static void onDestroy(Context context) {
	}
}
