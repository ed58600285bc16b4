// Stand-in for Google Cloud Messaging (Play services client): register(senderId) hands back a
// registration id derived from the sender, the package and the device.
package com.google.android.gms.gcm;

import java.io.IOException;
import java.security.MessageDigest;

import android.content.Context;
import android.provider.Settings;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Unlike the real client, which gets the id from the GCM server over the network, this stub
	 * makes it locally from a hash.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) throw new IllegalArgumentException("No sender id");
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		StringBuilder key = new StringBuilder(context.getPackageName()).append('|').append(device);
		for (String s : senderIds) key.append('|').append(s);
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.toString().getBytes("UTF-8"));
			StringBuilder id = new StringBuilder("APA91b");
			for (byte b : hash) id.append(String.format("%02x", b));
			return id.toString();
		} catch (Exception e) {
			throw new IOException("SERVICE_NOT_AVAILABLE", e);
		}
	}
}
