/*
 * Runs the events tab and its detail activity through AppDriver under Robolectric. It covers the
 * grid loading from the backend, the file cache and its validation token, and pull-to-refresh
 * online and offline. It then covers the flipping detail pages, the map with a geocoded origin and
 * a route, the calendar intent, and sharing and publishing. setUp resets static state before each
 * test, because static fields outlive a single test. The fragment and grid helpers look their
 * views up again on every call, since a view can be rebuilt in the middle of a test.
 */
package it.torletra.taranto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.Backend;
import it.torletra.taranto.activities.Eventi_t1_detail;
import it.torletra.taranto.fragments.Eventi_t1_master;
import it.torletra.taranto.fragments.Info_t1_master;
import it.torletra.taranto.models.Event;
import it.torletra.taranto.utils.JSONParser;

@RunWith(RobolectricTestRunner.class)
public class EventiTest {

    /**
     * The events endpoint the app loads; tests request it themselves to learn the exact body and
     * validation value that the app should have cached.
     */
    private static final String URL = "https://www.platform.example/api/v1/YOUR_APP_CODE/events";
    /**
     * Position of the first event, compared within 1e-4 degrees against the marker and the last
     * route point.
     */
    private static final LatLng EVENT1 = new LatLng(40.4735, 17.2306);

    /**
     * Title and description of the first event as the server returns them; seedCache swaps TITLE1
     * out so cached content can be told from fresh content.
     */
    private static final String TITLE1 = "Concerto al Castello Aragonese";
    private static final String DESC1 = "Musica da camera nel cortile del castello, al tramonto. Ingresso libero.";

    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so the map page may use the position that
        // AppDriver.deviceAt sets.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The geocoder's answers live in a static list, so an address queued by one test would
        // otherwise answer the next.
        HostGeocoder.addresses.clear();
        // Tests read the first published item with get(0), so items left from an earlier test
        // would be read in its place.
        SimpleFacebook.getPublished().clear();
        MainActivity.stiamo_scaricando = false;
    }

    private Fragment fragment() {
        // The events fragment is page 2 of the main pager; it is fetched on each call rather than
        // kept.
        return AppDriver.tab(main, 2);
    }

    private PullToRefreshGridView ptr() {
        return (PullToRefreshGridView) fragment().getView().findViewById(R.id.PullToRefreshGridView_personalizzata_t1_eventi_master_grid);
    }

    private GridView grid() {
        return ptr().getRefreshableView();
    }

    /** Waits until the fragment's load task (if any was started) has finished. */
    private void waitLoaded() throws Exception {
        // The task field is private, so it is read by reflection; the Field is resolved once and
        // then read on every poll.
        final Field f = Eventi_t1_master.class.getDeclaredField("eventi_load_task");
        f.setAccessible(true);
        AppDriver.waitFor(() -> {
            AsyncTask<?, ?, ?> t = (AsyncTask<?, ?, ?>) f.get(fragment());
            // Null means no load was started. AsyncTask sets FINISHED only after onPostExecute has
            // run, so the grid already holds the result when this returns.
            return t == null || t.getStatus() == AsyncTask.Status.FINISHED;
        });
    }

    /** A finger pulling the grid down from its top and letting go. */
    private File cache(String name) {
        // Same folder layout the app writes to: files dir, then a folder named after the package,
        // then eventi_cache.
        return new File(app.getFilesDir(), app.getPackageName() + "/eventi_cache/" + name);
    }

    private static void write(File f, String s) throws Exception {
        // Creates the cache folder first, because a test can seed files before the app has ever
        // run.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Caches the server's list with its first title changed; gives the server's token for it. */
    private String seedCache() throws Exception {
        // The backend must be running before the request below, since the cache is seeded before
        // the app starts.
        Backend.start();
        JSONParser p = new JSONParser();
        // Only the list is written; the caller decides whether to store the returned token too,
        // and that choice decides whether the app gets a not-modified answer.
        write(cache("eventi.json"), p.makeHttpRequest(URL, "GET", null).replace(TITLE1, "Concerto in cache"));
        return p.getValidationValue();
    }

    /** Starts the app on the events tab and waits for the grid to show the server's events. */
    private void startGrid() throws Exception {
        main = AppDriver.start("events");
        // Waits for two laid-out children as well as two items, because openEvent clicks the child
        // view at the tapped position.
        AppDriver.waitFor(() -> grid().getAdapter() != null && grid().getAdapter().getCount() == 2 && grid().getChildCount() == 2);
    }

    /** Taps the event at position in the grid and opens the detail it starts. */
    private Eventi_t1_detail openEvent(int position) throws Exception {
        startGrid();
        GridView g = grid();
        g.performItemClick(g.getChildAt(position), position, g.getAdapter().getItemId(position));
        // Reads the intent the grid click started and builds the detail activity from it, so the
        // detail gets the same extras the app passed.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Eventi_t1_detail.class.getName(), i.getComponent().getClassName());
        return AppDriver.startActivity(Eventi_t1_detail.class, i);
    }

    private static View v(Activity a, int id) {
        return a.findViewById(id);
    }


    private static ViewFlipper flipper(Activity d) {
        return (ViewFlipper) v(d, R.id.ViewFlipper_personalizzata_t1_eventi_detail_wf);
    }

    private static GoogleMap map(Activity d) {
        return ((MapView) v(d, R.id.MapView_personalizzata_t1_eventi_detail2_map)).getMap();
    }

    private static void assertNear(double lat, double lng, LatLng got) {
        // Tolerance of 1e-4 degrees, so coordinates that go through the map or the geocoder still
        // match.
        assertEquals(lat, got.latitude, 1e-4);
        assertEquals(lng, got.longitude, 1e-4);
    }

    private static void assertNear(double lat, double lng, Location got) {
        assertNear(lat, lng, new LatLng(got.getLatitude(), got.getLongitude()));
    }

    // ---- job 1: grid, cache, not-modified, pull to refresh ----

    @Test
    public void gridShowsEventsAndCachesTheListWithItsToken() throws Exception {
        startGrid();
        // texts yields each cell's title then its date, in grid order.
        assertEquals(Arrays.asList(TITLE1, "14-06-2014", "Mostra al Museo Archeologico", "28-06-2014"), AppDriver.texts(grid()));
        // Waits for the first cell's preview image so the test does not end while a download is
        // still running.
        AppDriver.waitFor(() -> ((ImageView) grid().getChildAt(0).findViewById(R.id.ImageView_personalizzata_t1_eventi_grid_item_preview)).getDrawable() != null);
        JSONParser p = new JSONParser();
        String body = p.makeHttpRequest(URL, "GET", null);
        // The cached body must equal a fresh response byte for byte, and the token file must hold
        // the parser's validation value for that same response.
        assertEquals(body, read(cache("eventi.json")));
        assertEquals(p.getValidationValue(), read(cache("validation_eventi.bin")));
    }

    @Test
    public void secondLoadWithTheStoredTokenKeepsTheCachedList() throws Exception {
        // the cached copy differs from the server's, so only a not-modified answer leaves it shown
        write(cache("validation_eventi.bin"), seedCache());
        startGrid();
        waitLoaded();
        List<String> texts = AppDriver.texts(grid());
        assertTrue(texts.toString(), texts.contains("Concerto in cache"));
        assertFalse(texts.contains(TITLE1));
        assertFalse(ptr().isRefreshing());
        // a view built again for the same fragment shows each cached event once
        AppDriver.rebuildView(fragment());
        waitLoaded();
        // Two items rather than four shows that the rebuilt view did not append the cached list to
        // the one already held.
        assertEquals(2, grid().getAdapter().getCount());
    }

    @Test
    public void eventWithAnEmptyCoordinateFailsTheLoadWithTheServerError() throws Exception {
        // Copies the events data with one latitude turned into an empty string, then points the
        // backend at that copy through the backend.data property.
        System.setProperty("backend.data", AppDriver.dataWith("api/v1/YOUR_APP_CODE/events", read(new File("stubs/backend/data/api/v1/YOUR_APP_CODE/events"))
                .replace("\"latitude\": 40.4707", "\"latitude\": \"\"")).getPath());
        try {
            main = AppDriver.start("events");
            waitLoaded();
        } finally {
            // Cleared in finally so later tests read the normal data even if the start fails.
            System.clearProperty("backend.data");
        }
        // the task ended as on a malformed body: spinner gone, nothing shown or cached
        assertEquals(View.GONE, fragment().getView().findViewById(R.id.ProgressBar_personalizzata_t1_eventi_master_progressBar1).getVisibility());
        // The adapter exists but holds no item.
        assertEquals(0, grid().getAdapter().getCount());
        assertFalse(cache("eventi.json").exists());
    }

    @Test
    public void pullToRefreshLoadsOnlyWhenOnline() throws Exception {
        // The token is not stored here, and the app starts offline, so the grid can only show the
        // cached list.
        seedCache();
        AppDriver.online(false);
        main = AppDriver.start("events");
        AppDriver.idle();
        assertEquals("Concerto in cache", firstName());

        // While offline, a pull only closes the refresh and leaves the list as it was.
        AppDriver.pull(ptr());
        AppDriver.waitFor(() -> !ptr().isRefreshing());
        assertEquals("Concerto in cache", firstName());

        AppDriver.online(true);
        // Pulls again online and returns once the load task's background work has ended.
        AppDriver.pullToBackgroundEnd(ptr(), fragment(), "eventi_load_task");
        // the answer is parsed, but the grid's list changes only in onPostExecute, on the UI thread
        assertEquals("Concerto in cache", firstName());
        AppDriver.waitFor(() -> TITLE1.equals(firstName()) && !ptr().isRefreshing());
        // After the fresh load the cache file is overwritten with the server's body.
        assertFalse(read(cache("eventi.json")).contains("Concerto in cache"));
    }

    private String firstName() {
        // Grid items are Event objects, so the first one's name shows which list is on screen.
        return ((Event) grid().getAdapter().getItem(0)).getName();
    }

    @Test
    public void offlineStartWithTheEmptyListMarkerShowsTheEmptyMessage() throws Exception {
        // The cache holds the literal marker lista_vuota in place of JSON; offline, this leads to
        // an empty adapter and the no-elements text.
        write(cache("eventi.json"), "lista_vuota");
        AppDriver.online(false);
        main = AppDriver.start("events");
        AppDriver.idle();
        assertEquals(0, grid().getAdapter().getCount());
        assertEquals(View.VISIBLE, fragment().getView().findViewById(R.id.TextView_personalizzata_t1_eventi_master_no_elem).getVisibility());
    }

    // ---- job 2: detail pages and flips ----

    @Test
    public void detailFlipsBetweenCoverDetailsAndMap() throws Exception {
        Eventi_t1_detail d = openEvent(0);
        // The flipper's pages are event1 (cover), event3 (details) and event2 (map).
        ViewFlipper wf = flipper(d);
        assertEquals(R.id.event1, wf.getCurrentView().getId());
        AppDriver.waitFor(() -> ((ImageView) v(d, R.id.ImageView_personalizzata_t1_eventi_detail1_event1_image)).getDrawable() != null);

        v(d, R.id.ImageView_personalizzata_t1_eventi_detail1_event1_btn_detail).performClick();
        assertEquals(R.id.event3, wf.getCurrentView().getId());
        List<String> texts = AppDriver.texts(wf.getCurrentView());
        // The details page shows the long form of the date, the place, title, description and the
        // site label.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("14 Giugno 2014", "Piazza Castello", TITLE1, DESC1, d.getString(R.string.label_site))));

        v(d, R.id.ImageView_personalizzata_t1_eventi_detail3_event3_btn_map).performClick();
        assertEquals(R.id.event2, wf.getCurrentView().getId());
        // The map page's map button returns to the cover, whichever page the map was opened from;
        // only the back button on the details page is checked separately.
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail2_event2_btn_map).performClick();
        assertEquals(R.id.event1, wf.getCurrentView().getId());
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail1_event1_btn_map).performClick();
        assertEquals(R.id.event2, wf.getCurrentView().getId());
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail2_event2_btn_map).performClick();
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail1_event1_btn_detail).performClick();
        assertEquals(R.id.event3, wf.getCurrentView().getId());
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail3_event3_btn_back_event).performClick();
        assertEquals(R.id.event1, wf.getCurrentView().getId());
    }

    // ---- job 3: the map page ----

    @Test
    public void mapShowsEventAndPositionAndRoutesFromATypedAddress() throws Exception {
        // The position is set before the detail opens, so the map has it as soon as it is built.
        AppDriver.deviceAt(40.50, 17.30);
        Eventi_t1_detail d = openEvent(0);
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail1_event1_btn_map).performClick();
        GoogleMap m = map(d);
        // The first marker is the event; its title and position come from the tapped item.
        Marker event = m.getMarkers().get(0);
        assertEquals(TITLE1, event.getTitle());
        assertNear(EVENT1.latitude, EVENT1.longitude, event.getPosition());
        assertNear(40.50, 17.30, m.getMyLocation());

        // a typed address, confirmed with Enter, becomes the origin
        Address a = new Address(Locale.ITALY);
        a.setAddressLine(0, "Via Roma 1, Taranto");
        a.setLatitude(40.46);
        a.setLongitude(17.25);
        HostGeocoder.addresses.add(a);
        EditText form = (EditText) v(d, R.id.EditText_personalizzata_t1_eventi_detail2_event2_address_etxt);
        form.requestFocus();
        shadowOf(d).setCurrentFocus(form); // Robolectric's activity keeps its own current focus
        form.setText("via roma");
        // Enter makes the app geocode the text. With the one queued address, the field becomes its
        // address line and the map's location moves to 40.46, 17.25.
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Via Roma 1, Taranto", form.getText().toString());
        assertNear(40.46, 17.25, m.getMyLocation());

        v(d, R.id.ImageView_personalizzata_t1_eventi_detail2_event2_percorso_btn).performClick();
        // The route arrives asynchronously; it must run from the typed origin to the event's
        // position.
        AppDriver.waitFor(() -> m.getPolylines().size() == 1);
        List<LatLng> pts = m.getPolylines().get(0).getPoints();
        assertNear(40.46, 17.25, pts.get(0));
        assertNear(EVENT1.latitude, EVENT1.longitude, pts.get(pts.size() - 1));
        assertEquals(d.getString(R.string.calcolo_percorso_end), ShadowToast.getTextOfLatestToast());

        // the locate button goes back to the device's position and drops the route
        AppDriver.deviceAt(40.48, 17.28);
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail2_event2_localizza_btn).performClick();
        assertNear(40.48, 17.28, m.getMyLocation());
        assertEquals(d.getString(R.string.current_position), form.getText().toString());
        assertTrue(m.getPolylines().isEmpty());
    }

    @Test
    public void withoutAPositionTheMapFramesTheEventAndTheRouteIsUnavailable() throws Exception {
        Eventi_t1_detail d = openEvent(0);
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail1_event1_btn_map).performClick();
        GoogleMap m = map(d);
        // No deviceAt call was made here, so there is no location and the camera centres on the
        // event.
        assertNull(m.getMyLocation());
        assertNear(EVENT1.latitude, EVENT1.longitude, m.getCameraPosition().target);

        v(d, R.id.ImageView_personalizzata_t1_eventi_detail2_event2_percorso_btn).performClick();
        AppDriver.idle();
        // Without an origin the route button only shows the not-available toast and draws nothing.
        assertEquals(d.getString(R.string.calcolo_percorso_not_avaible), ShadowToast.getTextOfLatestToast());
        assertTrue(m.getPolylines().isEmpty());

        // the fix asked for at start arrives; the locate button then uses it
        AppDriver.deviceAt(40.50, 17.30);
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail2_event2_localizza_btn).performClick();
        assertNear(40.50, 17.30, m.getMyLocation());
    }

    // ---- job 4: add to calendar ----

    @Test
    public void addToCalendarStartsAnEditIntentWithTheEvent() throws Exception {
        Eventi_t1_detail d = openEvent(0);
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail1_event1_btn_detail).performClick();
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail_3_event3_add_event_calendar_btn).performClick();
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, i.getAction());
        // An edit intent with the calendar event item type; the extras use the calendar event
        // column names title, description and eventLocation.
        assertEquals("vnd.android.cursor.item/event", i.getType());
        assertEquals(TITLE1, i.getStringExtra("title"));
        assertEquals(DESC1, i.getStringExtra("description"));
        assertEquals("Piazza Castello", i.getStringExtra("eventLocation"));
    }

    // ---- job 5: share, Facebook, site link ----

    @Test
    public void shareFacebookAndSiteLink() throws Exception {
        final Eventi_t1_detail d = openEvent(0);
        // The share and Facebook buttons sit in the activity's action bar, not in the flipper
        // pages.
        final View share = AppDriver.bar(d, R.id.ImageView_personalizzata_t1_ab_share_btn);
        assertEquals(View.VISIBLE, share.getVisibility());
        // sharing waits for the cover to be loaded and saved
        AppDriver.waitFor(() -> {
            // The click is repeated inside the poll, since a click made before the cover is saved
            // starts nothing.
            share.performClick();
            return shadowOf(d).peekNextStartedActivity() != null;
        });
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The share text puts the place in capitals, followed by the short date and the
        // description.
        assertTrue(text, text.contains("PIAZZA CASTELLO") && text.contains("14-06-2014") && text.contains("Ingresso libero."));
        File cover = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attached stream must be a real, non-empty file, namely the saved cover.
        assertTrue(cover.isFile() && cover.length() > 0);

        AppDriver.bar(d, R.id.ImageView_personalizzata_t1_ab_facebook_btn).performClick();
        Feed feed = (Feed) SimpleFacebook.getPublished().get(0);
        assertEquals(TITLE1, feed.getName());
        // The caption joins the capitalised place and the short date into one sentence.
        assertEquals("presso PIAZZA CASTELLO in data 14-06-2014", feed.getCaption());
        assertEquals("http://www.media-host.example/uploads/events/1.png", feed.getPicture());
        // The posted link is the event's link exactly as stored, with no scheme.
        assertEquals("www.castelloaragonese.example/concerto", feed.getLink());

        v(d, R.id.ImageView_personalizzata_t1_eventi_detail1_event1_btn_detail).performClick();
        v(d, R.id.TextView_personalizzata_t1_eventi_detail3_site).performClick();
        Intent site = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.castelloaragonese.example/concerto", site.getDataString());
    }

    @Test
    public void aCoverThatCannotBeSavedLeavesTheShareButtonInert() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A plain file takes the path where the app's folder in Pictures would be made, so saving
        // the cover there fails.
        write(new File(pictures, app.getPackageName()), "a file where the sharing folder goes");
        Eventi_t1_detail d = openEvent(0);
        ImageView cover = (ImageView) v(d, R.id.ImageView_personalizzata_t1_eventi_detail1_event1_image);
        AppDriver.waitFor(() -> cover.getDrawable() != null);
        AppDriver.bar(d, R.id.ImageView_personalizzata_t1_ab_share_btn).performClick();
        // With no saved cover, the share click starts nothing.
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void eventWithoutLinkHidesTheSiteAndPostsAFallbackLink() throws Exception {
        Eventi_t1_detail d = openEvent(1);
        v(d, R.id.ImageView_personalizzata_t1_eventi_detail1_event1_btn_detail).performClick();
        assertTrue(AppDriver.texts(flipper(d).getCurrentView()).contains("28 Giugno 2014"));
        // The second event has no link, so the site text is hidden but still takes its space.
        assertEquals(View.INVISIBLE, v(d, R.id.TextView_personalizzata_t1_eventi_detail3_site).getVisibility());

        String site = Info_t1_master.site;
        // Recomputes the fallback as the app chooses it: the info tab's site when it is set and
        // not empty, otherwise the Facebook home page.
        String expected = site != null && !site.isEmpty() ? site : "https://www.facebook.com";
        AppDriver.bar(d, R.id.ImageView_personalizzata_t1_ab_facebook_btn).performClick();
        Feed feed = (Feed) SimpleFacebook.getPublished().get(0);
        assertEquals("Mostra al Museo Archeologico", feed.getName());
        assertEquals(expected, feed.getLink());
    }
}
