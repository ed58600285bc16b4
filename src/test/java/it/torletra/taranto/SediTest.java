/*
 * Robolectric tests for the venues tab at position 3 of MainActivity and for the Sedi_t4_detail
 * activity. open() must run first in each test: it starts the app and stores the activity, the
 * tab's view and its inner ListView in fields that every other helper reads. Names are read from
 * the SediAdapter wrapped in a HeaderViewListAdapter and compared in order, and each change is
 * awaited by polling with AppDriver.waitFor. reset() clears HostGeocoder.addresses and the static
 * downloading flag before each test, so geocoder answers queued by one test do not reach the next.
 */
package it.torletra.taranto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import it.torletra.taranto.activities.Info_t1_detail;
import it.torletra.taranto.activities.Sedi_t4_detail;
import it.torletra.taranto.adapters.SediAdapter;
import it.torletra.taranto.models.Sedi;

/** Venues tab (position 3) and the venue detail, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SediTest {

    /**
     * Listed in the order the server's list shows when no sort is applied, which is the order
     * waitNames expects after a reset.
     */
    private static final String MUSEO = "Museo Archeologico Nazionale", CASTELLO = "Castello Aragonese",
            DUOMO = "Duomo di San Cataldo";
    /**
     * Set by open(); the other helpers assume open() has already run.
     */
    private MainActivity main;
    private View page;
    private ListView lv;

    @Before
    public void reset() {
        HostGeocoder.addresses.clear();
        MainActivity.stiamo_scaricando = false;
    }

    /**
     * Files live under the app's files directory, in the package name followed by sedi_cache;
     * sedi.json holds the venues and cat.json the categories.
     */
    private static File cache(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return new File(app.getFilesDir(), app.getPackageName() + "/sedi_cache/" + name);
    }

    /** Starts on the venues tab and waits for the server's venues (or just for the screen when offline). */
    private void open(boolean online) throws Exception {
        main = AppDriver.start("venues");
        page = AppDriver.tab(main, 3).getView();
        lv = ((PullToRefreshListView) page.findViewById(R.id.pullToRefresh_list)).getRefreshableView();
        // Online, the method waits until the venues file exists and the adapter holds three items.
        // Offline, it does not wait, and the caller idles or waits itself.
        if (online) {
            AppDriver.waitFor(() -> cache("sedi.json").exists() && adapter().getCount() == 3);
        }
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(cache(name).toPath()), "UTF-8");
    }

    private SediAdapter adapter() {
        // The pull header makes the ListView wrap its adapter in a HeaderViewListAdapter, so the
        // venues come from the wrapped SediAdapter.
        return (SediAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    private List<String> names() {
        List<String> out = new ArrayList<String>();
        // Names are read in adapter order, so list comparisons also check sorting.
        for (int i = 0; i < adapter().getCount(); i++) out.add(adapter().getItem(i).getName());
        return out;
    }

    private void waitNames(final String... expected) throws Exception {
        AppDriver.waitFor(() -> names().equals(Arrays.asList(expected)));
    }

    private View bar(int id) {
        return AppDriver.bar(main, id);
    }

    private GoogleMap map(View root, int id) {
        return ((MapView) root.findViewById(id)).getMap();
    }

    private static Address address(double lat, double lng, String line) {
        // This is an Address as a geocoder would return it: coordinates plus one address line,
        // queued in HostGeocoder.addresses by the tests.
        Address a = new Address(Locale.ITALY);
        a.setLatitude(lat); a.setLongitude(lng); a.setAddressLine(0, line);
        return a;
    }

    private static void drawn(final ImageView image) throws Exception {
        AppDriver.waitFor(() -> image.getDrawable() != null);
    }

    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Sedi_t4_detail openDetail(int row) throws Exception {
        lv.performItemClick(null, row + 1, 0); // row 0 of the ListView is the pull header
        Intent i = next();
        // The started intent must target Sedi_t4_detail. The activity is then started from that
        // intent so the test holds an instance.
        assertEquals(Sedi_t4_detail.class.getName(), i.getComponent().getClassName());
        return AppDriver.startActivity(Sedi_t4_detail.class, i);
    }

    // Job 1: the list with name, category, address and preview, categories loaded first; the cache.
    @Test
    public void listShowsVenuesWithTheirCategoriesAndIsCached() throws Exception {
        open(true);
        // The search and sort tools in the bar are shown on this tab.
        assertEquals(View.VISIBLE, bar(R.id.sedi_tools).getVisibility());
        List<String> texts = AppDriver.texts(lv);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(MUSEO, "Musei", "Via Cavour 10, Taranto",
                CASTELLO, "Monumenti", DUOMO, "Chiese", "Piazza Duomo, Taranto")));
        Sedi museo = adapter().getItem(0);
        // Museo belongs to Musei, whose pin id is 1 and whose icon URL is that category's.
        assertEquals(1, museo.getPinId());
        assertEquals("http://www.media-host.example/uploads/venues/cat_musei.png", museo.getCatIconUrl());
        drawn((ImageView) lv.getChildAt(1).findViewById(R.id.preview));
        // Both cache files must have been written from the server's answers.
        assertTrue(read("sedi.json").contains(DUOMO) && read("cat.json").contains("Chiese"));
    }

    // Job 1: offline the cache is shown; back online, pulling to refresh loads the server's list.
    @Test
    public void offlineShowsCacheAndPullToRefreshReloads() throws Exception {
        // The parent of cache("x") is the sedi_cache directory, created so both files exist before
        // the app starts. The cached venue uses category 1, whose icon_url is a path.
        cache("x").getParentFile().mkdirs();
        Files.write(cache("cat.json").toPath(), "[{\"id\":1,\"name\":\"Musei\",\"icon_url\":\"/c.png\",\"pin_id\":1}]".getBytes());
        Files.write(cache("sedi.json").toPath(), ("[{\"id\":\"9\",\"address\":\"Via Vecchia\",\"description\":\"d\",\"name\":\"Sede in cache\","
                + "\"venue_category_name\":\"Musei\",\"emails\":[],\"phones\":[],\"notes\":[],\"photo_preview_url\":\"\","
                + "\"photo_url\":\"\",\"latitude\":40.1,\"longitude\":17.1,\"venue_category_id\":1,\"website\":\"\",\"android_app\":\"\"}]").getBytes());
        AppDriver.online(false);
        open(false);
        AppDriver.idle();
        assertEquals(Arrays.asList("Sede in cache"), names());
        assertTrue(AppDriver.texts(lv).contains("Via Vecchia"));
        // The category's path "/c.png" is resolved against the media host.
        assertEquals("http://www.media-host.example/c.png", adapter().getItem(0).getCatIconUrl());

        PullToRefreshListView ptr = (PullToRefreshListView) page.findViewById(R.id.pullToRefresh_list);
        AppDriver.pull(ptr); // offline the pull just ends
        assertFalse(ptr.isRefreshing());
        // Up to 100 rounds of 50 ms virtual time plus 10 ms real sleep, ending once the list is
        // scrolled back to 0, so the next pull starts from rest.
        for (int i = 0; i < 100 && ptr.getScrollY() != 0; i++) { // the header slides back
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        AppDriver.online(true);
        // Back online, the pull waits until sedi_load_task has ended.
        AppDriver.pullToBackgroundEnd(ptr, AppDriver.tab(main, 3), "sedi_load_task");
        assertEquals(Arrays.asList("Sede in cache"), names()); // the list changes on the UI thread
        waitNames(MUSEO, CASTELLO, DUOMO);
        // The third venue, Duomo, has pin id 3.
        assertEquals(3, adapter().getItem(2).getPinId());
        assertTrue(read("sedi.json").contains(MUSEO));
    }

    // Job 1: a venue whose coordinate is not a number makes the answer a server error.
    @Test
    public void venueWithoutANumericCoordinateIsAServerError() throws Exception {
        File given = new File("stubs/backend/data/api/v1/YOUR_API_KEY");
        String venues = new String(Files.readAllBytes(new File(given, "venues").toPath()), "UTF-8");
        // Only the first numeric latitude is replaced; for example, a pair such as "latitude":
        // 40.5 becomes "latitude": "". The categories answer is copied unchanged, so the venues
        // answer is the only difference.
        File data = AppDriver.dataWith("api/v1/YOUR_API_KEY/venues", venues.replaceFirst("\"latitude\": [0-9.]+", "\"latitude\": \"\""));
        Files.copy(new File(given, "venue_categories").toPath(), new File(data, "api/v1/YOUR_API_KEY/venue_categories").toPath());
        System.setProperty("backend.data", data.getPath());
        try {
            open(false);
            // open(false) is used because the list never fills; the test waits for the load task
            // to end instead.
            AppDriver.waitFor(AppDriver.taskDone(AppDriver.tab(main, 3), "sedi_load_task", null));
        } finally {
            System.clearProperty("backend.data");
        }
        AppDriver.task(AppDriver.tab(main, 3), "sedi_load_task").get(); // it did not throw, which ends the app
        // After the error, the progress bar is hidden and the list stays empty.
        assertEquals(View.GONE, page.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(Arrays.asList(), names());
    }

    // Job 2: the search bar's text filter on name, category, address and description, and its reset.
    @Test
    public void textFilterMatchesEachFieldAndResets() throws Exception {
        open(true);
        bar(R.id.filtra_btn).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.include1).getVisibility());
        EditText text = (EditText) page.findViewById(R.id.text_bar);
        View reset = page.findViewById(R.id.reset_txt_form);
        // Each query is in lower case and matches exactly one venue through a different field:
        // name, category, address and description.
        String[][] cases = { { "castello", CASTELLO }, { "chiese", DUOMO }, { "via cavour", MUSEO }, { "magna grecia", MUSEO } };
        for (String[] c : cases) {
            text.setText(c[0]);
            waitNames(c[1]);
            // Reset must empty the field and bring back all three venues in server order.
            reset.performClick();
            assertEquals("", text.getText().toString());
            waitNames(MUSEO, CASTELLO, DUOMO);
        }
        // a search replaced by another runs over all venues, not over the previous result
        text.setText("chiese");
        waitNames(DUOMO);
        text.setText("piazza");
        waitNames(CASTELLO, DUOMO);
    }

    // Job 2: sort by name, then by category (of the filtered rows, and of all rows once the filter is reset).
    @Test
    public void sortsByNameAndByCategory() throws Exception {
        open(true);
        bar(R.id.filtra_btn).performClick();
        // Sorting by name gives alphabetical order: Castello, Duomo, Museo.
        page.findViewById(R.id.nome_btn).performClick();
        waitNames(CASTELLO, DUOMO, MUSEO);
        ((EditText) page.findViewById(R.id.text_bar)).setText("piazza");
        waitNames(CASTELLO, DUOMO);
        // Sorting by category places Chiese before Monumenti, so Duomo comes first among the
        // filtered rows.
        page.findViewById(R.id.tipo_btn).performClick();
        waitNames(DUOMO, CASTELLO);
        page.findViewById(R.id.reset_txt_form).performClick();
        // After reset, all three venues are sorted by category: Chiese, Monumenti, Musei.
        waitNames(DUOMO, CASTELLO, MUSEO);
    }

    // Job 2: an address with Enter is geocoded, the list sorted by distance from it and distances shown.
    @Test
    public void addressWithEnterSortsByDistance() throws Exception {
        // This is the geocoder's answer for the typed text, a point close to the Duomo.
        HostGeocoder.addresses.add(address(40.4760, 17.2280, "Via Duomo 1, Taranto"));
        open(true);
        bar(R.id.filtra_btn).performClick();
        EditText where = (EditText) page.findViewById(R.id.address_bar);
        where.requestFocus();
        shadowOf(main).setCurrentFocus(where); // the view a device reports as focused
        where.setText("duomo");
        where.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitNames(DUOMO, CASTELLO, MUSEO);
        assertEquals("Via Duomo 1, Taranto", where.getText().toString());
        // Distances grow along the list; the farthest venue is more than 1 away.
        assertTrue(adapter().getItem(0).getDistance() > 0 && adapter().getItem(2).getDistance() > 1);
        AppDriver.laidOut(lv); // the rows a device would draw from the sorted list
        // Each row shows its distance followed by " Km".
        assertTrue(AppDriver.texts(lv).contains(adapter().getItem(0).getDistance() + " Km"));
        bar(R.id.show_map_list_btn).performClick(); // the map shows the searched place as "you are here"
        assertEquals(40.4760, map(page, R.id.sedi_master_map).getMyLocation().getLatitude(), 1e-6);
    }

    // Job 2: "localizzati" sorts by distance from the device's fix and writes its address.
    @Test
    public void locateMeSortsFromTheDeviceFix() throws Exception {
        // The geocoder's answer is used as the address of the device fix.
        HostGeocoder.addresses.add(address(40.4700, 17.2410, "Via Cavour 12, Taranto"));
        open(true);
        bar(R.id.filtra_btn).performClick();
        View locate = page.findViewById(R.id.localizzati_btn);
        page.findViewById(R.id.nome_btn).performClick();
        locate.performClick(); // no fix yet: the order stays, the mode stays off
        waitNames(CASTELLO, DUOMO, MUSEO);
        assertFalse(locate.isSelected());
        // With a fix at Via Cavour, the next tap sorts by distance, so Museo comes first.
        AppDriver.deviceAt(40.4700, 17.2410);
        locate.performClick();
        waitNames(MUSEO, CASTELLO, DUOMO);
        assertTrue(locate.isSelected());
        // The address bar shows the address line found for the fix.
        assertEquals("Via Cavour 12, Taranto", ((EditText) page.findViewById(R.id.address_bar)).getText().toString());
        assertTrue(adapter().getItem(1).getDistance() > 0);
    }

    /**
     * The latest popup is used. Row 0 is "all" and the rows after it are the categories, as the
     * tests click them.
     */
    private View popupRow(int i) {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return ((ViewGroup) ((ViewGroup) p.getContentView()).getChildAt(0)).getChildAt(i);
    }

    private List<String> markerTitles(GoogleMap m) {
        List<String> out = new ArrayList<String>();
        // Marker titles are the venue ids as strings.
        for (Marker k : m.getMarkers()) out.add(k.getTitle());
        return out;
    }

    // Job 3: the category popup filters the list and the markers; "all" resets.
    @Test
    public void categoryPopupFiltersListAndMarkers() throws Exception {
        open(true);
        GoogleMap m = map(page, R.id.sedi_master_map);
        bar(R.id.img_btn_filter_sedi).performClick();
        popupRow(2).performClick(); // Monumenti
        waitNames(CASTELLO);
        // Selections add up: after Monumenti, only venue 2 has a marker, and after Chiese both 2
        // and 3 do.
        assertEquals(Arrays.asList("2"), markerTitles(m));
        popupRow(3).performClick(); // and Chiese
        waitNames(CASTELLO, DUOMO);
        assertEquals(Arrays.asList("2", "3"), markerTitles(m));
        popupRow(0).performClick(); // all
        waitNames(MUSEO, CASTELLO, DUOMO);
        assertEquals(3, m.getMarkers().size());
    }

    // Job 4: the list/map toggle, a pin per category, the info window and its tap opening the detail.
    @Test
    public void mapShowsMarkersWhoseInfoWindowOpensTheDetail() throws Exception {
        open(true);
        ViewFlipper vf = (ViewFlipper) page.findViewById(R.id.ViewFlipper1);
        bar(R.id.show_map_list_btn).performClick();
        // The toggle flips the ViewFlipper to child 1, the map.
        assertEquals(1, vf.getDisplayedChild());
        GoogleMap m = map(page, R.id.sedi_master_map);
        assertEquals(Arrays.asList("1", "2", "3"), markerTitles(m));
        // Each marker's icon is the pin drawable of its category: pin 1 for Museo and pin 3 for
        // Duomo.
        assertEquals(R.drawable.sedi_comuni_t4_pin_1_mappa, m.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(R.drawable.sedi_comuni_t4_pin_3_mappa, m.getMarkers().get(2).getIcon().getResourceId());
        Marker castello = m.getMarkers().get(1);
        // The first tap shows the info window with the name, the category in parentheses, the
        // address and a preview image.
        m.clickMarker(castello);
        assertTrue(castello.isInfoWindowShown());
        MapView mv = (MapView) page.findViewById(R.id.sedi_master_map);
        assertTrue(AppDriver.texts(mv).containsAll(Arrays.asList(CASTELLO, "(Monumenti)", "Piazza Castello, Taranto")));
        drawn((ImageView) mv.findViewById(R.id.preview));
        m.clickMarker(castello); // a second tap closes the window, a third opens it again
        assertFalse(castello.isInfoWindowShown());
        m.clickMarker(castello);
        assertTrue(castello.isInfoWindowShown());
        m.clickInfoWindow(castello);
        Intent i = next();
        assertEquals(Sedi_t4_detail.class.getName(), i.getComponent().getClassName());
        // Tapping the info window opens the detail, passing the venue as the Serializable extra
        // "sede_item".
        assertEquals("2", ((Sedi) i.getSerializableExtra("sede_item")).getId());
        bar(R.id.show_map_list_btn).performClick();
        assertEquals(0, vf.getDisplayedChild());
    }

    // Job 5: the detail's photo, icon, texts, contacts (mail chooser, dialer, website), notes and app link.
    @Test
    public void detailShowsTheVenueAndItsContacts() throws Exception {
        open(true);
        // Row 0 is Museo, the first venue in server order.
        Sedi_t4_detail d = openDetail(0);
        View root = d.findViewById(R.id.ScrollView1);
        assertTrue(AppDriver.texts(root).containsAll(Arrays.asList(MUSEO, "Musei", "Via Cavour 10, Taranto",
                "Chiuso il lunedì", "info@museo.example", "099 4532112", "www.museo.example")));
        assertTrue(((TextView) d.findViewById(R.id.descrizione)).getText().toString().contains("Magna Grecia"));
        drawn((ImageView) d.findViewById(R.id.photo));
        final View photo = d.findViewById(R.id.image_container);
        // The photo container is polled until it becomes visible.
        AppDriver.waitFor(() -> photo.getVisibility() == View.VISIBLE);
        drawn((ImageView) d.findViewById(R.id.icon_category));

        ViewGroup contacts = (ViewGroup) d.findViewById(R.id.contacs_list);
        contacts.getChildAt(0).findViewById(R.id.contacts_row_container).performClick();
        Intent chooser = next(), mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "info@museo.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        contacts.getChildAt(1).findViewById(R.id.contacts_row_container).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:099 4532112", dial.getData().toString());
        contacts.getChildAt(2).findViewById(R.id.contacts_row_container).performClick();
        assertEquals("http://www.museo.example", next().getData().toString());
        // The app link opens a market URI with the app's package id.
        d.findViewById(R.id.android_app_link).performClick();
        assertEquals("market://details?id=org.example.museo", next().getData().toString());
    }

    // Job 5: the detail's map with venue and device, the route, the navigator and the expanded map.
    @Test
    public void detailMapRouteNavigatorAndExpand() throws Exception {
        open(true);
        // The fix is set before the detail opens, so its map shows the device as my location.
        AppDriver.deviceAt(40.4600, 17.2500);
        final Sedi_t4_detail d = openDetail(0);
        final GoogleMap m = map(d.getWindow().getDecorView(), R.id.sedi_detail_map);
        assertEquals(MUSEO, m.getMarkers().get(0).getTitle());
        assertEquals(40.46, m.getMyLocation().getLatitude(), 1e-6);
        LatLng centre = m.getCameraPosition().target;
        // The camera target lies between the device latitude 40.46 and the venue latitude 40.4707.
        assertTrue(centre.latitude > 40.46 && centre.latitude < 40.4707);

        d.findViewById(R.id.percorso_btn).performClick();
        // The route is drawn as one polyline that starts at the fix and ends at the venue.
        AppDriver.waitFor(() -> m.getPolylines().size() == 1);
        List<LatLng> pts = m.getPolylines().get(0).getPoints();
        assertEquals(40.46, pts.get(0).latitude, 1e-4);
        assertEquals(40.4707, pts.get(pts.size() - 1).latitude, 1e-4);

        d.findViewById(R.id.ImageView_open_navigator).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The navigator asks for confirmation in an AlertDialog. Its positive button opens a maps
        // URL with saddr set to the fix and daddr set to the venue.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("http://maps.google.com/maps?saddr=40.46,17.25&daddr=40.4707,17.2405", next().getDataString());

        d.findViewById(R.id.expand_btn).performClick();
        // Expand opens Info_t1_detail with the venue's coordinates as floats, plus its name and
        // address.
        Intent e = next();
        assertEquals(Info_t1_detail.class.getName(), e.getComponent().getClassName());
        assertEquals(40.4707f, e.getFloatExtra("azienda_lat", 0), 1e-6);
        assertEquals(17.2405f, e.getFloatExtra("azienda_lng", 0), 1e-6);
        assertEquals(MUSEO, e.getStringExtra("azienda_name"));
        assertEquals("Via Cavour 10, Taranto", e.getStringExtra("azienda_address"));
    }

    // Rules: without a fix the detail centres on the venue and no route is computed; missing data hides fields.
    @Test
    public void detailWithoutFixOrDataDegrades() throws Exception {
        open(true);
        Sedi_t4_detail d = openDetail(2); // Duomo: no phone, website, notes or app
        GoogleMap m = map(d.getWindow().getDecorView(), R.id.sedi_detail_map);
        // Without a fix, the camera centres on the venue at zoom 8.5.
        assertEquals(40.4754, m.getCameraPosition().target.latitude, 1e-4);
        assertEquals(8.5f, m.getCameraPosition().zoom, 1e-6);
        d.findViewById(R.id.percorso_btn).performClick();
        // A route needs a fix, so a toast is shown and no polyline is added.
        assertEquals(d.getString(R.string.calcolo_percorso_not_avaible), ShadowToast.getTextOfLatestToast());
        assertTrue(m.getPolylines().isEmpty());
        d.findViewById(R.id.ImageView_open_navigator).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Without a fix, the maps URL carries only daddr.
        assertEquals("http://maps.google.com/maps?daddr=40.4754,17.2289", next().getDataString());
        assertEquals(View.GONE, d.findViewById(R.id.android_app_link).getVisibility());
        // Only the email contact row remains, and the notes list is empty.
        assertEquals(1, ((ViewGroup) d.findViewById(R.id.contacs_list)).getChildCount());
        assertEquals(0, ((ViewGroup) d.findViewById(R.id.notes_list)).getChildCount());
    }
}
