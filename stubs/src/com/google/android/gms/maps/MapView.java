// Stand-in for Google Maps Android API v2: the map's view, a plain FrameLayout that draws no tiles;
// an open info window is shown as its child.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private GoogleMap map;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onLowMemory() {
	}

	/** The map goes with the view: its location source is released. */
	public void onDestroy() {
		if (map != null) map.setMyLocationEnabled(false);
	}

	public GoogleMap getMap() {
		if (map == null) map = new GoogleMap(this);
		return map;
	}
}
