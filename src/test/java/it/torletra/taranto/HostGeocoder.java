package it.torletra.taranto;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's geocoder for tests: what a device's geocoding service would answer, set by a test in
 * {@link #addresses} and shared by every Geocoder the app creates.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    public static final List<Address> addresses = new ArrayList<Address>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return first(maxResults);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return first(maxResults);
    }

    private static List<Address> first(int maxResults) {
        return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
