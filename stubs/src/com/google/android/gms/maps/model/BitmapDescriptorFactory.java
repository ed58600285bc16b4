// Stand-in for Google Maps Android API v2: makes marker images from drawable resources. It needs
// MapsInitializer.initialize(context) first, as the real factory does.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {

	private static Context context;

	private BitmapDescriptorFactory() {
	}

	/** Called by MapsInitializer. */
	public static void init(Context appContext) {
		context = appContext.getApplicationContext();
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		if (context == null) throw new IllegalStateException("BitmapDescriptorFactory is not initialized");
		return new BitmapDescriptor(resourceId, BitmapFactory.decodeResource(context.getResources(), resourceId));
	}

	public static BitmapDescriptor defaultMarker() {
		return new BitmapDescriptor(0, null);
	}
}
