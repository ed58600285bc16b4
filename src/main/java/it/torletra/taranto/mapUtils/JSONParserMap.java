package it.torletra.taranto.mapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Legge la risposta di un servizio di percorsi: status, routes[0].overview_polyline.points
 * (polilinea codificata), routes[0].bounds e routes[0].legs[0].end_location.
 */
public class JSONParserMap {

	private boolean risultatoCorretto;
	private List<LatLng> punti = new ArrayList<LatLng>();
	private LatLng latLngEnd;
	private LatLngBounds latLngBounds;

	public JSONParserMap(String json) {
		try {
			JSONObject ris = new JSONObject(json);
			if (!"OK".equals(ris.getString("status")) || ris.getJSONArray("routes").length() == 0)
				return;
			JSONObject route = ris.getJSONArray("routes").getJSONObject(0);
			punti = decodePolyline(route.getJSONObject("overview_polyline").getString("points"));
			JSONObject bounds = route.getJSONObject("bounds");
			latLngBounds = new LatLngBounds(toLatLng(bounds.getJSONObject("southwest")),
					toLatLng(bounds.getJSONObject("northeast")));
			latLngEnd = toLatLng(route.getJSONArray("legs").getJSONObject(0).getJSONObject("end_location"));
			risultatoCorretto = true;
		} catch (JSONException e) {
			Log.w("JSONParserMap", "Risposta del percorso non valida", e);
		} catch (RuntimeException e) {
			Log.w("JSONParserMap", "Risposta del percorso non valida", e);
		}
	}

	public boolean isRisultatoCorretto() {
		return risultatoCorretto;
	}

	public LatLng getLatLngEnd() {
		return latLngEnd;
	}

	/** La polilinea del percorso, da completare con colore e spessore. */
	public PolylineOptions getOverviewPolyline() {
		return new PolylineOptions().addAll(punti);
	}

	public LatLngBounds getLatLngBounds() {
		return latLngBounds;
	}

	private static LatLng toLatLng(JSONObject o) throws JSONException {
		return new LatLng(o.getDouble("lat"), o.getDouble("lng"));
	}

	/** Decodifica il formato "encoded polyline": coppie di delta in gruppi da 5 bit, precisione 1e-5. */
	static List<LatLng> decodePolyline(String encoded) {
		List<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0, result = 0, b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
