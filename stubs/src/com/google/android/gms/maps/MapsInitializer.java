// Stand-in for Google Maps Android API v2: readies the factories (BitmapDescriptorFactory) for use.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
		BitmapDescriptorFactory.init(context);
	}
}
