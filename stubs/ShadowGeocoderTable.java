/*
 * Stands in for the phone's geocoding service behind android.location.Geocoder, which Robolectric
 * leaves empty (its own shadow answers only what a test set on that very instance, and the app
 * makes a new Geocoder for every lookup). This Robolectric shadow answers reverse lookups from a
 * small table of places: the nearest place within 30 km becomes the Address (locality and
 * coordinates), farther away there is no answer, as over open sea. Registered in
 * src/test/resources/robolectric.properties (shadows=).
 */
package de.calnenia.ptt.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoderTable {
    private static final float RADIUS_M = 30_000f;
    private static final Object[][] PLACES = {
        {"Garmisch-Partenkirchen", 47.4917, 11.0953},
        {"München", 48.1372, 11.5755},
        {"Stuttgart", 48.7758, 9.1829},
        {"Köln", 50.9375, 6.9603},
        {"Hamburg", 53.5511, 9.9937},
    };

    @Implementation
    protected static boolean isPresent() { return true; }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        Object[] nearest = null;
        float best = RADIUS_M;
        float[] distance = new float[1];
        for (Object[] place : PLACES) {
            Location.distanceBetween(latitude, longitude, (Double) place[1], (Double) place[2], distance);
            if (distance[0] <= best) { best = distance[0]; nearest = place; }
        }
        if (nearest != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setLocality((String) nearest[0]);
            address.setLatitude((Double) nearest[1]);
            address.setLongitude((Double) nearest[2]);
            found.add(address);
        }
        return found;
    }

    @Implementation(minSdk = 33)
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
    }
}
