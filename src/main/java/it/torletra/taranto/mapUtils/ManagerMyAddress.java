package it.torletra.taranto.mapUtils;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

/** Geocoding diretto con android.location.Geocoder e indirizzi resi come righe di testo. */
public class ManagerMyAddress {

	private static final int MAX_RESULTS = 5;
	private static ManagerMyAddress instance;

	private ManagerMyAddress() {
	}

	public static synchronized ManagerMyAddress getInstance() {
		if (instance == null)
			instance = new ManagerMyAddress();
		return instance;
	}

	/** Indirizzi che corrispondono al testo; lista vuota se nessuno o in caso di errore. */
	public List<Address> getLocationFromAddress(String text, Context ctx) {
		List<Address> result = null;
		if (text != null && text.trim().length() > 0) {
			try {
				result = new Geocoder(ctx).getFromLocationName(text.trim(), MAX_RESULTS);
			} catch (Exception e) {
				Log.w("ManagerMyAddress", "Geocoding fallito: " + text, e);
			}
		}
		return result != null ? result : new ArrayList<Address>();
	}

	/** Una riga per indirizzo. */
	public List<String> getAddresses(List<Address> addresses, Context ctx) {
		List<String> lines = new ArrayList<String>();
		if (addresses != null) {
			for (Address a : addresses) {
				lines.add(toLine(a));
			}
		}
		return lines;
	}

	static String toLine(Address a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			if (a.getAddressLine(i) != null) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(a.getAddressLine(i));
			}
		}
		if (sb.length() == 0 && a.getLocality() != null)
			sb.append(a.getLocality());
		if (sb.length() == 0 && a.hasLatitude() && a.hasLongitude())
			sb.append(a.getLatitude()).append(", ").append(a.getLongitude());
		return sb.toString();
	}
}
