/*
 * Robolectric tests drive the shop info tab and the full-map activity as a user would, against the
 * stub shop data. They check the card text, the info.json cache and its validation file, the
 * contact intents, and the map's marker, camera and route polylines. Background loads run in a
 * private AsyncTask, so the helpers read that field by reflection and poll until it has finished
 * before asserting. Geocoding answers come from the static HostGeocoder.addresses, which a test
 * fills before pressing Enter and which setUp empties.
 */
package it.torletra.taranto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import backend.Backend;
import it.torletra.taranto.activities.Info_t1_detail;
import it.torletra.taranto.fragments.Info_t1_master;

/** The shop info tab (position 0): card, contact buttons, map and route, and the full map. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * Name and coordinates as the stub shop data gives them; markers and route ends are compared
     * to them within 1e-4 degrees.
     */
    private static final String NAME = "Bottega del Borgo";
    private static final double SHOP_LAT = 40.4695, SHOP_LNG = 17.2418;
    /**
     * Image URLs are looked up in the image memory cache as HOST plus the upload path.
     */
    private static final String HOST = "http://www.appserver.example";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The list is static and shared by every Geocoder, so answers left by one test would reach
        // the next.
        HostGeocoder.addresses.clear();
        // Static flag on MainActivity, set back to false so a value left by an earlier test does
        // not carry into this start.
        MainActivity.stiamo_scaricando = false;
    }

    @Test
    public void cardFromServerIsCachedAndRevalidated() throws Exception {
        MainActivity main = AppDriver.start("shops");
        final Info_t1_master f = info(main);
        final File cache = cacheFile("info.json");
        // Both conditions are needed: the validation file on disk and the fragment's load task
        // finished, so the asserts below see the server's answer and not an earlier state.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return cacheFile("validation_info.bin").exists() && loaded(f); }
        });
        assertEquals(NAME, text(f, R.id.Textview_personalizzata_t1_info_master_title));
        assertTrue(text(f, R.id.Textview_personalizzata_t1_info_master_descrizione).startsWith("Dal 1985"));
        // The server's answer was also written to info.json, with the same name.
        assertEquals(NAME, new JSONObject(read(cache)).getString("name"));
        // cover and logo are loaded from the appserver host
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return inMemory(HOST + "/uploads/shop/cover.png") && inMemory(HOST + "/uploads/shop/logo.png"); }
        });
        // no device position: the route cannot start
        click(f, R.id.ImageView_personalizzata_t1_info_master_percorso_btn);
        // This test never calls deviceAt, so there is no origin and the route button only toasts
        // that the route is not available.
        assertEquals(app.getString(R.string.calcolo_percorso_not_avaible), ShadowToast.getTextOfLatestToast());

        // the next start shows the cache, and the stored validation value keeps it (not-modified)
        JSONObject cached = new JSONObject(read(cache));
        // The name is set to a value the server never sends, so a title of "Dal cache" can only
        // come from this file.
        cached.put("name", "Dal cache");
        Files.write(cache.toPath(), cached.toString().getBytes(StandardCharsets.UTF_8));
        final Info_t1_master again = info(AppDriver.start("shops"));
        // Checked right after start, before the load ends: the cached card is shown first.
        assertEquals("Dal cache", text(again, R.id.Textview_personalizzata_t1_info_master_title));
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return loaded(again); }
        });
        // After the load ends, both the title and the file still hold the edited name, so the
        // server's not-modified answer replaced neither.
        assertEquals("Dal cache", text(again, R.id.Textview_personalizzata_t1_info_master_title));
        assertEquals("Dal cache", new JSONObject(read(cache)).getString("name"));
    }

    @Test
    public void offlineWithoutCacheShowsDefaults() throws Exception {
        // Offline with no cache file, the card falls back to the def_ string resources and nothing
        // is written to disk.
        AppDriver.online(false);
        Info_t1_master f = info(AppDriver.start("shops"));
        assertEquals(app.getString(R.string.def_name), text(f, R.id.Textview_personalizzata_t1_info_master_title));
        assertEquals(app.getString(R.string.def_phone_number), text(f, R.id.TextView_personalizzata_t1_info_master_phone));
        assertFalse(cacheFile("info.json").exists());
        click(f, R.id.ImageView_personalizzata_t1_info_master_percorso_btn);
        assertEquals(app.getString(R.string.calcolo_percorso_not_avaible), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonNumericCoordinateIsABadAnswerThatLeavesTheDefaults() throws Exception {
        // The stub shop answer is copied with latitude as an empty string, and the backend is
        // pointed at that data through the backend.data property; the finally block clears it so
        // later tests get the normal stub.
        JSONObject shop = new JSONObject(read(new File("stubs/backend/data/api/v1/YOUR_APP_ID/shops")));
        shop.put("latitude", "");
        System.setProperty("backend.data", AppDriver.dataWith("api/v1/YOUR_APP_ID/shops", shop.toString()).getPath());
        try {
            final Info_t1_master f = info(AppDriver.start("shops"));
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() { return loaded(f); }
            });
            // get() on the finished task would rethrow, wrapped, anything its work threw.
            AppDriver.task(f, "info_load_task").get(); // it did not throw, which ends the app
            // The bad answer is neither shown nor cached: the defaults stay and info.json is
            // absent.
            assertEquals(app.getString(R.string.def_name), text(f, R.id.Textview_personalizzata_t1_info_master_title));
            assertFalse(cacheFile("info.json").exists());
        } finally {
            System.clearProperty("backend.data");
        }
    }

    @Test
    public void contactButtonsOpenDialerMailAndLinks() throws Exception {
        MainActivity main = AppDriver.start("shops");
        Info_t1_master f = waitLoaded(main);
        // Activities started during startup are thrown away so that the next
        // getNextStartedActivity returns the button's intent.
        drain(main);
        click(f, R.id.TextView_personalizzata_t1_info_master_phone);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: URI carries the number as the stub data has it, space included.
        assertEquals("tel:099 4521873", dial.getData().toString());

        click(f, R.id.TextView_personalizzata_t1_info_master_mail);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser, and the real SEND intent sits in its
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"info@bottegadelborgo.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // link() clicks, takes the next started activity, asserts ACTION_VIEW and returns its data
        // string.
        assertEquals("https://www.facebook.com/bottegadelborgo.example", link(main, f, R.id.TextView_personalizzata_t1_info_master_fb));
        assertEquals("https://twitter.com/bottegaborgo_example", link(main, f, R.id.TextView_personalizzata_t1_info_master_tw));
        assertEquals("http://www.bottegadelborgo.example", link(main, f, R.id.TextView_personalizzata_t1_info_master_site));
    }

    @Test
    public void emptyContactValuesHideTheirButtons() throws Exception {
        // The cache is seeded directly from the stub with site and twitter emptied; mkdirs is
        // needed because the cache directory does not exist yet. The test then goes offline, so
        // the card can only come from this file.
        JSONObject shop = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/backend/data/api/v1/YOUR_APP_ID/shops").toPath()), StandardCharsets.UTF_8));
        shop.put("site", "");
        shop.getJSONObject("social_networks").put("twitter", "");
        File cache = cacheFile("info.json");
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), shop.toString().getBytes(StandardCharsets.UTF_8));
        AppDriver.online(false);
        Info_t1_master f = info(AppDriver.start("shops"));
        assertEquals(NAME, text(f, R.id.Textview_personalizzata_t1_info_master_title));
        // Buttons whose values are empty are GONE, while the fb button, whose value was left as it
        // was, stays visible.
        assertEquals(View.GONE, v(f, R.id.TextView_personalizzata_t1_info_master_tw).getVisibility());
        assertEquals(View.GONE, v(f, R.id.TextView_personalizzata_t1_info_master_site).getVisibility());
        assertEquals(View.VISIBLE, v(f, R.id.TextView_personalizzata_t1_info_master_fb).getVisibility());
    }

    @Test
    public void mapFramesShopAndDeviceAndDrawsTheRoute() throws Exception {
        // The device fix is set before start, so the map has a my-location from the beginning.
        AppDriver.deviceAt(40.5200, 17.1000);
        Info_t1_master f = waitLoaded(AppDriver.start("shops"));
        final GoogleMap map = ((MapView) v(f, R.id.MapView_personalizzata_t1_info_master_map)).getMap();
        List<Marker> markers = map.getMarkers();
        // Exactly one marker, the shop; the device appears through getMyLocation, not as a marker.
        assertEquals(1, markers.size());
        assertEquals(NAME, markers.get(0).getTitle());
        near(SHOP_LAT, SHOP_LNG, markers.get(0).getPosition());
        assertEquals(40.52, map.getMyLocation().getLatitude(), 1e-6);
        // The camera centres between device and shop: (40.52 + 40.4695) / 2 = 40.49475 and (17.10
        // + 17.2418) / 2 = 17.1709.
        near((40.52 + SHOP_LAT) / 2, (17.10 + SHOP_LNG) / 2, map.getCameraPosition().target);

        v(f, R.id.ImageView_personalizzata_t1_info_master_percorso_btn).performClick(); // no idle: the route may end first
        assertEquals(app.getString(R.string.calcolo_percorso_start), ShadowToast.getTextOfLatestToast());
        // waitRoute polls until there is exactly one polyline and returns it.
        Polyline route = waitRoute(map);
        assertEquals(app.getString(R.string.calcolo_percorso_end), ShadowToast.getTextOfLatestToast());
        List<LatLng> points = route.getPoints();
        // The route runs from the device fix to the shop.
        near(40.52, 17.10, points.get(0));
        near(SHOP_LAT, SHOP_LNG, points.get(points.size() - 1));
        assertEquals("https", Backend.lastRouteScheme()); // the device's position travels encrypted
    }

    @Test
    public void fullMapGeocodesLocatesRoutesAndCloses() throws Exception {
        AppDriver.deviceAt(40.5200, 17.1000);
        MainActivity main = AppDriver.start("shops");
        Info_t1_master f = waitLoaded(main);
        drain(main);
        click(f, R.id.ImageView_personalizzata_t1_info_master_expand_btn);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The expand button starts Info_t1_detail with the name, the address and the coordinates
        // as float extras; the float round trip is why these comparisons use 1e-4.
        assertEquals(Info_t1_detail.class.getName(), intent.getComponent().getClassName());
        assertEquals(NAME, intent.getStringExtra("azienda_name"));
        assertEquals("Via Di Palma 42 74123 Taranto", intent.getStringExtra("azienda_address"));
        assertEquals(SHOP_LAT, intent.getFloatExtra("azienda_lat", 0), 1e-4);
        assertEquals(SHOP_LNG, intent.getFloatExtra("azienda_lng", 0), 1e-4);

        Info_t1_detail d = AppDriver.startActivity(Info_t1_detail.class, intent);
        final GoogleMap map = ((MapView) d.findViewById(R.id.MapView_personalizzata_t1_info_detail_map)).getMap();
        EditText bar = (EditText) d.findViewById(R.id.EditText_personalizzata_t1_info_detail_address_bar);
        assertEquals(NAME, map.getMarkers().get(0).getTitle());
        // With nothing typed, the bar shows the current_position string and the origin is the
        // device fix.
        assertEquals(app.getString(R.string.current_position), bar.getText().toString());
        assertEquals(40.52, map.getMyLocation().getLatitude(), 1e-6);

        // typed address + Enter: geocoded by the host, the origin moves; no result leaves it
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, "Via Roma 1, 74123 Taranto");
        a.setLatitude(40.41);
        a.setLongitude(17.20);
        // A single geocoder answer; HostGeocoder returns at most maxResults entries from this
        // list.
        HostGeocoder.addresses.add(a);
        bar.requestFocus();
        shadowOf(d).setCurrentFocus(bar); // Robolectric's activity reports the focus set on its shadow
        bar.setText("via roma 1");
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // After Enter, the bar shows the geocoded address line and my-location moves to its
        // coordinates.
        assertEquals("Via Roma 1, 74123 Taranto", bar.getText().toString());
        near(40.41, 17.20, new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()));
        HostGeocoder.addresses.clear();
        // With the list empty, Enter finds nothing and the origin stays at 40.41.
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(40.41, map.getMyLocation().getLatitude(), 1e-6);

        // route from the typed origin
        d.findViewById(R.id.ImageView_personalizzata_t1_info_detail_map_route).performClick();
        // The route now starts from the typed origin, not from the device fix.
        List<LatLng> points = waitRoute(map).getPoints();
        near(40.41, 17.20, points.get(0));
        near(SHOP_LAT, SHOP_LNG, points.get(points.size() - 1));
        assertEquals(app.getString(R.string.calcolo_percorso_end), ShadowToast.getTextOfLatestToast());
        assertEquals("https", Backend.lastRouteScheme());

        // locate: the device's last fix becomes the origin, the route goes
        AppDriver.deviceAt(40.60, 17.30);
        // Locate takes the new fix 40.60, 17.30 as the origin, puts current_position back in the
        // bar and removes the previous route polyline.
        d.findViewById(R.id.ImageView_personalizzata_t1_info_detail_map_localizza).performClick();
        assertEquals(40.60, map.getMyLocation().getLatitude(), 1e-6);
        assertEquals(17.30, map.getMyLocation().getLongitude(), 1e-6);
        assertEquals(app.getString(R.string.current_position), bar.getText().toString());
        assertTrue(map.getPolylines().isEmpty());

        // X clears the field
        View reset = d.findViewById(R.id.ImageView_personalizzata_t1_info_detail_reset_form);
        bar.setText("corso Umberto");
        // The reset X is visible once the field has text, and clicking it empties the field.
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        assertEquals("", bar.getText().toString());

        // collapse, back and up close it
        d.findViewById(R.id.ImageView_personalizzata_t1_info_detail_map_collapse).performClick();
        // Each way of closing gets a fresh activity, because the earlier one is already finishing.
        assertTrue(d.isFinishing());
        Info_t1_detail back = AppDriver.startActivity(Info_t1_detail.class, intent);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        Info_t1_detail up = AppDriver.startActivity(Info_t1_detail.class, intent);
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
    }

    @Test
    public void fullMapWithoutThePlaceCoordinatesShowsNoPlaceAndNoRoute() throws Exception {
        AppDriver.deviceAt(40.5200, 17.1000);
        // Only the name is passed, with no coordinate extras.
        Info_t1_detail d = AppDriver.startActivity(Info_t1_detail.class,
                new Intent(app, Info_t1_detail.class).putExtra("azienda_name", NAME));
        GoogleMap map = ((MapView) d.findViewById(R.id.MapView_personalizzata_t1_info_detail_map)).getMap();
        // Without coordinates there is no shop marker, and the route button only toasts that the
        // route is not available.
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(app.getString(R.string.current_position),
                ((EditText) d.findViewById(R.id.EditText_personalizzata_t1_info_detail_address_bar)).getText().toString());
        d.findViewById(R.id.ImageView_personalizzata_t1_info_detail_map_route).performClick();
        assertEquals(app.getString(R.string.calcolo_percorso_not_avaible), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    private static Info_t1_master info(MainActivity main) {
        // The shop info fragment is the tab at position 0.
        return (Info_t1_master) AppDriver.tab(main, 0);
    }

    private Info_t1_master waitLoaded(MainActivity main) throws Exception {
        final Info_t1_master f = info(main);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // loaded() alone is not enough, since the title must also equal NAME; the cache or
                // the defaults would show something else.
                return loaded(f) && NAME.equals(text(f, R.id.Textview_personalizzata_t1_info_master_title));
            }
        });
        return f;
    }

    /** The fragment's last load from the server has ended (its task is private). */
    private static boolean loaded(Info_t1_master f) {
        try {
            // The field name must match the fragment's private field; a missing field fails the
            // test as an AssertionError.
            Field task = Info_t1_master.class.getDeclaredField("info_load_task");
            task.setAccessible(true);
            AsyncTask<?, ?, ?> t = (AsyncTask<?, ?, ?>) task.get(f);
            // The field is null before the first load starts, which counts as not loaded.
            return t != null && t.getStatus() == AsyncTask.Status.FINISHED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Polyline waitRoute(final GoogleMap map) throws Exception {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return map.getPolylines().size() == 1; }
        });
        // The size of exactly 1 has been waited for, so index 0 is the route.
        return map.getPolylines().get(0);
    }

    private static View v(Info_t1_master f, int id) {
        return f.getView().findViewById(id);
    }

    private static String text(Info_t1_master f, int id) {
        return ((TextView) v(f, id)).getText().toString();
    }

    private static void click(Info_t1_master f, int id) {
        v(f, id).performClick();
        // Idling after the click lets posted work and toasts happen before the caller asserts.
        AppDriver.idle();
    }

    private static String link(MainActivity main, Info_t1_master f, int id) {
        click(f, id);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    private static void drain(MainActivity main) {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start opened is not the buttons'
        }
    }

    private static boolean inMemory(String url) {
        for (String key : ImageLoader.getInstance().getMemoryCache().keys()) {
            // Memory cache keys are the URL followed by "_" and more text, so they are matched by
            // prefix.
            if (key.startsWith(url + "_")) return true;
        }
        return false;
    }

    private File cacheFile(String name) {
        // The cache lives under the app's files directory, in a subfolder named after the package.
        return new File(app.getFilesDir(), app.getPackageName() + "/info_cache/" + name);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void near(double lat, double lng, LatLng p) {
        // 1e-4 degrees is the tolerance for both the latitude and the longitude.
        assertEquals(lat, p.latitude, 1e-4);
        assertEquals(lng, p.longitude, 1e-4);
    }
}
