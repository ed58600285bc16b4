// Stand-in for Google Maps Android API v2: a line drawn on a map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Points, color and width are fixed when the polyline is made; the real Polyline also has setters
 * for them.
 */
public final class Polyline {

	private final Marker.Host host;
	private final List<LatLng> points;
	private final int color;
	private final float width;

	public Polyline(PolylineOptions options, Marker.Host host) {
		this.host = host;
		points = new ArrayList<LatLng>(options.getPoints());
		color = options.getColor();
		width = options.getWidth();
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public void remove() {
		host.remove(this);
	}
}
