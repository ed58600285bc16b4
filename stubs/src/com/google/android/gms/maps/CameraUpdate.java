// Stand-in for Google Maps Android API v2: a camera move, worked out against the map's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private static final double TILE = 256;
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this move on a map of width x height pixels (Web Mercator). */
	CameraPosition apply(int width, int height) {
		if (bounds == null) return new CameraPosition(target, zoom);
		double w = Math.max(1, (width > 0 ? width : TILE) - 2 * padding);
		double h = Math.max(1, (height > 0 ? height : TILE) - 2 * padding);
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
		double z = 21;
		if (lngFraction > 0) z = Math.min(z, log2(w / TILE / lngFraction));
		if (latFraction > 0) z = Math.min(z, log2(h / TILE / latFraction));
		return new CameraPosition(bounds.getCenter(), (float) Math.max(2, z));
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
		return 0.5 * Math.log((1 + sin) / (1 - sin));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
