// Stand-in for Google Maps Android API v2: the map's gesture and control switches (kept, nothing
// is drawn).
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean allGestures = true, zoomControls = true, myLocationButton = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return allGestures;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControls;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButton;
	}
}
