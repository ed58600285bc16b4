// Stand-in for Google Maps Android API v2: a rectangle given by its south-west and north-east
// corners (longitudes taken as they are, without crossing the 180th meridian).
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (southwest.latitude > northeast.latitude)
			throw new IllegalArgumentException("southern latitude exceeds northern latitude");
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public LatLng getCenter() {
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
	}

	public boolean contains(LatLng p) {
		return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
				&& p.longitude >= southwest.longitude && p.longitude <= northeast.longitude;
	}

	/**
	 * The real class stretches east or west, whichever gap is narrower, while this stub always
	 * takes the plain minimum and maximum longitudes.
	 */
	public LatLngBounds including(LatLng p) {
		return new LatLngBounds(new LatLng(Math.min(southwest.latitude, p.latitude), Math.min(southwest.longitude, p.longitude)),
				new LatLng(Math.max(northeast.latitude, p.latitude), Math.max(northeast.longitude, p.longitude)));
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {
		private LatLngBounds bounds;

		public Builder include(LatLng p) {
			bounds = bounds == null ? new LatLngBounds(p, p) : bounds.including(p);
			return this;
		}

		public LatLngBounds build() {
			if (bounds == null) throw new IllegalStateException("no included points");
			return bounds;
		}
	}
}
