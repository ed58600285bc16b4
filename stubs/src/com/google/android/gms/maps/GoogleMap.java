// Stand-in for Google Maps Android API v2: the map of a MapView. It keeps markers, polylines, the
// camera and the listeners, and draws no tiles. Camera-change listeners and animation callbacks run
// on the main looper after the move, as on a device. For tests: getMarkers(), getPolylines(),
// clickMarker(m) and clickInfoWindow(m) act as a user tapping the map.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final MapView view;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraListener;
	private OnMarkerClickListener markerListener;
	private OnInfoWindowClickListener infoWindowListener;
	private InfoWindowAdapter infoWindowAdapter;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private Location myLocation;
	private Marker infoMarker;
	private View infoView;

	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	private final Marker.Host host = new Marker.Host() {
		@Override
		public void show(Marker m) {
			if (infoMarker != null && infoMarker != m) infoMarker.hideInfoWindow();
			View v = null;
			if (infoWindowAdapter != null) {
				v = infoWindowAdapter.getInfoWindow(m);
				if (v == null) v = infoWindowAdapter.getInfoContents(m);
			}
			removeInfoView();
			infoMarker = m;
			infoView = v;
			if (v != null) {
				if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
				view.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
			}
		}

		@Override
		public void hide(Marker m) {
			if (infoMarker == m) {
				removeInfoView();
				infoMarker = null;
			}
		}

		@Override
		public void remove(Object shape) {
			markers.remove(shape);
			polylines.remove(shape);
		}
	};

	GoogleMap(MapView view) {
		this.view = view;
	}

	private void removeInfoView() {
		if (infoView != null && infoView.getParent() == view) view.removeView(infoView);
		infoView = null;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, host);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options, host);
		polylines.add(p);
		return p;
	}

	public void clear() {
		for (Marker m : new ArrayList<Marker>(markers)) m.remove();
		polylines.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	/** Moves the camera now; the camera listener and then the callback run on the main looper. */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		moveTo(update.apply(view.getWidth(), view.getHeight()), callback);
	}

	private void moveTo(CameraPosition position, final CancelableCallback callback) {
		camera = position;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (cameraListener != null) cameraListener.onCameraChange(camera);
				if (callback != null) callback.onFinish();
			}
		});
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** Replaces the source; while my location is on, the old one is deactivated and the new activated. */
	public void setLocationSource(LocationSource source) {
		if (myLocationEnabled && locationSource != null) locationSource.deactivate();
		locationSource = source;
		if (myLocationEnabled && source != null) source.activate(locationListener);
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) return;
		myLocationEnabled = enabled;
		if (locationSource == null) return;
		if (enabled) locationSource.activate(locationListener);
		else locationSource.deactivate();
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** The last location that the location source pushed, or null while my location is off. */
	public Location getMyLocation() {
		return myLocationEnabled ? myLocation : null;
	}

	/** For tests: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** For tests: the polylines on the map. */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	/** For tests: a tap on a marker. Unless the listener consumes it, the window opens and the camera centres. */
	public void clickMarker(Marker marker) {
		if (markerListener != null && markerListener.onMarkerClick(marker)) return;
		marker.showInfoWindow();
		moveTo(new CameraPosition(marker.getPosition(), camera.zoom), null);
	}

	/** For tests: a tap on the open info window of a marker. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowListener != null) infoWindowListener.onInfoWindowClick(marker);
	}
}
