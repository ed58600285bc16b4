/*
 * Calls JSONParser and JSONParserMap against the content server that Backend.start brings up
 * before each test. The cases are: a GET whose validation value, sent back, yields "not-modified";
 * an unknown path yielding "errore"; GET parameters sent as a query that pages the merged feed by
 * date; and a directions answer read into its end point, bounds and polyline.
 */
package it.torletra.taranto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import it.torletra.taranto.mapUtils.JSONParserMap;
import it.torletra.taranto.utils.JSONParser;

/** The app's clients of its servers: JSONParser and JSONParserMap against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {

    private static final String SHOPS = "http://www.appserver.example/api/v1/YOUR_APP_ID/shops";
    private static final String MERGE = "http://www.feedplatform.example/api/v1/YOUR_APP_ID/feed_channels/merge";

    @Before
    public void server() {
        // Each test reaches this server through the parser's own HTTP calls.
        Backend.start();
    }

    @Test
    public void getAnswersTheBodyAndItsValidationValueThenNotModified() throws Exception {
        JSONParser parser = new JSONParser();
        String body = parser.makeHttpRequest(SHOPS, "GET", new ArrayList<NameValuePair>());
        assertEquals("Bottega del Borgo", new JSONObject(body).getString("name"));
        // After a successful GET the parser keeps a validation value from the answer. It must not
        // be empty for the next request to use it.
        String validation = parser.getValidationValue();
        assertFalse(validation.isEmpty());

        // Sending that value back as the fourth argument makes the server answer with the literal
        // string "not-modified" instead of a body. resetParser then clears the stored value to an
        // empty string.
        assertEquals("not-modified", parser.makeHttpRequest(SHOPS, "GET", new ArrayList<NameValuePair>(), validation));
        parser.resetParser();
        assertEquals("", parser.getValidationValue());
    }

    @Test
    public void unknownPathAnswersErrore() {
        assertEquals("errore", new JSONParser().makeHttpRequest(
                "http://www.appserver.example/api/v1/YOUR_APP_ID/nothing", "GET", new ArrayList<NameValuePair>()));
    }

    @Test
    public void getParamsReachTheServerAsAQuery() throws Exception {
        JSONArray first = new JSONObject(new JSONParser().makeHttpRequest(MERGE, "GET",
                new ArrayList<NameValuePair>())).getJSONArray("entries");
        // Takes the sort_date of the first page's last entry and asks for what comes after it.
        // Each entry returned must sort before that date in string order.
        String last = first.getJSONObject(first.length() - 1).getString("sort_date");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("last_read_date", last));
        JSONArray older = new JSONObject(new JSONParser().makeHttpRequest(MERGE, "GET", params))
                .getJSONArray("entries");
        assertTrue(older.length() > 0);
        for (int i = 0; i < older.length(); i++) {
            assertTrue(older.getJSONObject(i).getString("sort_date").compareTo(last) < 0);
        }
        // a page past the end of the feed is an empty page, not an empty list
        params.set(0, new BasicNameValuePair("last_read_date", "0"));
        // The whole body is compared as text, so the key order and the absence of spaces in the
        // empty page are checked too.
        assertEquals("{\"size\":0,\"entries\":[]}", new JSONParser().makeHttpRequest(MERGE, "GET", params));
    }

    @Test
    public void directionsAnswerGivesEndBoundsAndRoute() {
        String json = new JSONParser().makeHttpRequest("http://maps.googleapis.com/maps/api/directions/json"
                + "?origin=40.4600,17.2300&destination=40.4700,17.2500", "GET", new ArrayList<NameValuePair>());
        // The expected end point, southwest latitude, northeast longitude and polyline ends all
        // match the origin and destination coordinates given in the request URL.
        JSONParserMap map = new JSONParserMap(json);
        assertTrue(map.isRisultatoCorretto());
        assertEquals(40.47, map.getLatLngEnd().latitude, 1e-5);
        assertEquals(17.25, map.getLatLngEnd().longitude, 1e-5);
        LatLngBounds bounds = map.getLatLngBounds();
        assertEquals(40.46, bounds.southwest.latitude, 1e-5);
        assertEquals(17.25, bounds.northeast.longitude, 1e-5);
        List<LatLng> points = map.getOverviewPolyline().getPoints();
        assertEquals(40.46, points.get(0).latitude, 1e-5);
        assertEquals(17.23, points.get(0).longitude, 1e-5);
        assertEquals(40.47, points.get(points.size() - 1).latitude, 1e-5);
        assertEquals(17.25, points.get(points.size() - 1).longitude, 1e-5);

        // A ZERO_RESULTS status with an empty routes array must not count as a correct result.
        assertFalse(new JSONParserMap("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}").isRisultatoCorretto());
    }
}
