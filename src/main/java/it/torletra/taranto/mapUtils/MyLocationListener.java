package it.torletra.taranto.mapUtils;

import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Posizione del dispositivo dal LocationManager: l'ultima nota dei provider o l'ultima ricevuta
 * dopo getLocation(). Senza posizione latitudine e longitudine valgono NO_FIX.
 */
public class MyLocationListener implements LocationListener {

	public static final double NO_FIX = -999.99;

	private static final String TAG = "MyLocationListener";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;
	private final LocationManager locationManager;
	private Location location;

	public MyLocationListener(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** La posizione più recente, o null se non ce n'è alcuna. */
	public Location getLastLocation() {
		if (locationManager != null) {
			for (String provider : PROVIDERS) {
				try {
					Location l = locationManager.getLastKnownLocation(provider);
					if (l != null && (location == null || l.getTime() > location.getTime()))
						location = l;
				} catch (RuntimeException e) {
					// provider assente o permesso negato
				}
			}
		}
		return location;
	}

	/** Chiede una nuova posizione ai provider attivi; arriva in onLocationChanged. */
	public Location getLocation() {
		if (locationManager != null) {
			for (String provider : PROVIDERS) {
				try {
					if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && locationManager.isProviderEnabled(provider))
						locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				} catch (RuntimeException e) {
					Log.w(TAG, "Provider " + provider + " non disponibile", e);
				}
			}
		}
		return getLastLocation();
	}

	public double getLatitude() {
		Location l = getLastLocation();
		return l != null ? l.getLatitude() : NO_FIX;
	}

	public double getLongitude() {
		Location l = getLastLocation();
		return l != null ? l.getLongitude() : NO_FIX;
	}

	/** L'indirizzo della posizione attuale su una riga, o null se non si trova. */
	public String getAddressFromLocation() {
		Location l = getLastLocation();
		if (l == null)
			return null;
		try {
			List<Address> list = new Geocoder(context).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
			if (list == null || list.isEmpty())
				return null;
			return ManagerMyAddress.toLine(list.get(0));
		} catch (Exception e) {
			Log.w(TAG, "Geocoding inverso fallito", e);
			return null;
		}
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
		try {
			locationManager.removeUpdates(this);
		} catch (RuntimeException e) {
			// nulla da rimuovere
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
