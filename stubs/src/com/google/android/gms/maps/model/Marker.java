// Stand-in for Google Maps Android API v2: a marker on a map, with title, snippet, position, icon
// and an info window. The map that made it (GoogleMap) does the map's part through Host.
package com.google.android.gms.maps.model;

public final class Marker {

	/** The map's side of its markers and polylines; GoogleMap implements it. */
	public interface Host {
		/** Builds and shows the info window of m (called once m counts as shown). */
		void show(Marker m);

		void hide(Marker m);

		void remove(Object shape);
	}

	private final Host host;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private LatLng position;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options, Host host) {
		this.host = host;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		position = options.position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	/** The window counts as shown from the start, also while the map asks the adapter for it. */
	public void showInfoWindow() {
		infoWindowShown = true;
		host.show(this);
	}

	public void hideInfoWindow() {
		if (infoWindowShown) {
			infoWindowShown = false;
			host.hide(this);
		}
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		hideInfoWindow();
		host.remove(this);
	}
}
