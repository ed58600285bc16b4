package it.torletra.taranto.gcm;

import java.nio.charset.Charset;
import java.util.UUID;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/** Identificativo stabile del dispositivo, da campi di Build e ANDROID_ID. */
public final class UUIDGenerator {

	private UUIDGenerator() {
	}

	public static String getUniquePsuedoID(Context ctx) {
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (RuntimeException e) {
			// senza ANDROID_ID bastano i campi di Build
		}
		String seed = Build.BOARD + "|" + Build.BRAND + "|" + Build.DEVICE + "|" + Build.MANUFACTURER + "|"
				+ Build.MODEL + "|" + Build.PRODUCT + "|" + (androidId != null ? androidId : "");
		return UUID.nameUUIDFromBytes(seed.getBytes(Charset.forName("UTF-8"))).toString();
	}
}
