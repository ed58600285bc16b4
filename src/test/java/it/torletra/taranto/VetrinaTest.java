/*
 * Drives the products tab of MainActivity under Robolectric against the local content server. Each
 * test starts the app through AppDriver and takes tab fragment 4. When online, it waits for that
 * fragment's "vetrina_load_task", then checks the grid, the cache files, the category popup or the
 * detail activity. Cache tests first call seedCache, which writes vetrina.json and
 * validation_vetrina.bin, so the fragment's first load meets a cache whose tag either matches the
 * server's or is stale. MainActivity, SimpleFacebook and Info_t1_master keep static state, so
 * reset clears it before every test.
 */
package it.torletra.taranto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import it.torletra.taranto.activities.Vetrina_t1_detail;
import it.torletra.taranto.adapters.ProductAdapter;
import it.torletra.taranto.fragments.Info_t1_master;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.utils.JSONParser;
import it.torletra.taranto.widgets.Popup;

/** Products tab (position 4): the grid, its cache, the category filter and the product detail. */
@RunWith(RobolectricTestRunner.class)
public class VetrinaTest {

    /**
     * Backend picks its data file by path alone, so the host plays no part. The test fetches this
     * same URL itself to learn the body and tag the app should have cached.
     */
    private static final String URL = "http://platform.example/api/v1/YOUR_APP_ID/products";
    /**
     * Set by start() and replaced by the restore test, which builds a second MainActivity.
     */
    private MainActivity main;
    private Fragment frag;

    /**
     * Static fields keep their values from one test to the next. Clearing them keeps a published
     * feed, the shop's mail and site, or a true stiamo_scaricando from leaking into the next test.
     */
    @Before
    public void reset() {
        MainActivity.stiamo_scaricando = false;
        SimpleFacebook.getPublished().clear();
        Info_t1_master.mail = null;
        Info_t1_master.site = null;
    }

    @Test
    public void gridShowsProductsWithEuroRuleAndWritesTheCache() throws Exception {
        // The grid's price texts use a decimal comma with the euro sign right after, e.g.
        // "35,00€". One product shows "gratis" in place of a price.
        start();
        List<String> t = AppDriver.texts(grid());
        assertTrue(t.toString(), t.contains("Piatto dipinto a mano") && t.contains("35,00€"));
        assertTrue(t.toString(), t.contains("12,50€") && t.contains("gratis"));
        final ImageView preview = (ImageView) grid().getChildAt(0)
                .findViewById(R.id.ImageView_personalizzata_t1_vetrina_grid_item_preview);
        // Preview images arrive after the list, so the test polls until the first cell's ImageView
        // holds a drawable.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return preview.getDrawable() != null; }
        });
        // Backend gives an unchanged file the same SHA-1-based ETag each time, so a fresh request
        // here yields the body and validation value the app received. The cache must hold both
        // exactly.
        JSONParser p = new JSONParser();
        String body = p.makeHttpRequest(URL, "GET", new ArrayList<NameValuePair>(), "");
        FileManager fm = new FileManager();
        assertEquals(body, fm.readJSONFromFile(new File(cacheDir(), "vetrina.json")));
        assertEquals(p.getValidationValue(), fm.readJSONFromFile(new File(cacheDir(), "validation_vetrina.bin")));
    }

    @Test
    public void cachedListStaysWhenServerSaysNotModified() throws Exception {
        // With the server's current tag stored, Backend answers 304 if the app sends it as
        // If-None-Match. The grid then keeps the cached list, which the renamed first product
        // identifies.
        seedCache(true);
        start();
        assertTrue(AppDriver.texts(grid()).contains("Piatto dalla cache"));
        assertEquals(3, grid().getAdapter().getCount());
        // a view built again for the same fragment shows each cached product once
        AsyncTask<?, ?, ?> before = AppDriver.task(frag, "vetrina_load_task");
        AppDriver.rebuildView(frag);
        AppDriver.waitFor(AppDriver.taskDone(frag, "vetrina_load_task", before));
        assertEquals(3, grid().getAdapter().getCount());
    }

    @Test
    public void restoredMainActivityShowsTheProductsTab() throws Exception {
        start();
        // The state saved from the first activity is handed to a fresh MainActivity. Tab 4 is
        // looked up again in the new activity, since the old fragment no longer shows anything.
        Bundle state = new Bundle();
        AppDriver.lastController.saveInstanceState(state);
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        frag = AppDriver.tab(main, 4);
        AppDriver.waitFor(AppDriver.taskDone(frag, "vetrina_load_task", null));
        assertTrue(AppDriver.texts(grid()).contains("Piatto dipinto a mano"));
    }

    @Test
    public void pullToRefreshEndsOfflineAndReloadsOnline() throws Exception {
        // A stale tag plus no network means the grid can only come from the cache.
        seedCache(false);
        AppDriver.online(false);
        start();
        assertTrue(AppDriver.texts(grid()).contains("Piatto dalla cache"));
        // The listener records every pull state. It proves the offline pull did reach REFRESHING
        // even though refreshing has already ended by the next check.
        final List<PullToRefreshBase.State> states = new ArrayList<PullToRefreshBase.State>();
        ptr().setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<GridView>() {
            public void onPullEvent(PullToRefreshBase<GridView> v, PullToRefreshBase.State s, PullToRefreshBase.Mode m) {
                states.add(s);
            }
        });
        AppDriver.pull(ptr());
        assertTrue(states.toString(), states.contains(PullToRefreshBase.State.REFRESHING));
        assertFalse(ptr().isRefreshing());
        assertTrue(AppDriver.texts(grid()).contains("Piatto dalla cache"));
        AppDriver.online(true);
        AppDriver.pullToBackgroundEnd(ptr(), frag, "vetrina_load_task");
        // the answer is parsed, but the grid's list and the popup's categories change only in
        // onPostExecute, on the UI thread
        assertTrue(ptr().isRefreshing());
        assertTrue(AppDriver.texts(grid()).contains("Piatto dalla cache"));
        // pp is private to the fragment, hence reflection. Item 0 is "Tutti", so item 3 is the
        // cached list's third category, "Tessuti", still in place before onPostExecute.
        Field pp = frag.getClass().getDeclaredField("pp");
        pp.setAccessible(true);
        assertEquals("Tessuti", ((Popup) pp.get(frag)).getItem(3).getTitleText());
        AppDriver.waitFor(AppDriver.taskDone(frag, "vetrina_load_task", null));
        assertFalse(ptr().isRefreshing());
        List<String> t = AppDriver.texts(grid());
        // Once the task ends, the server list replaces the cache: the original first name is back
        // and the cached one is gone.
        assertTrue(t.toString(), t.contains("Piatto dipinto a mano") && !t.contains("Piatto dalla cache"));
    }

    @Test
    public void categoryFilterListsEachCategoryOnceAndFilters() throws Exception {
        seedCache(false);
        AppDriver.online(false);
        start();
        // The seeded cache moves product 3 into a category of its own, so its three products give
        // three categories after "Tutti".
        assertEquals("[Tutti, Ceramiche, Alimentari, Tessuti]", openPopup().toString());
        // the server's list no longer has the cached list's third category
        AppDriver.online(true);
        AppDriver.pull(ptr());
        AppDriver.waitFor(AppDriver.taskDone(frag, "vetrina_load_task", null));
        // The server's three products hold Ceramiche twice and Alimentari once, yet each appears
        // once. That split is why the waits below expect counts 2, 3 and 1.
        assertEquals("[Tutti, Ceramiche, Alimentari]", openPopup().toString());
        pick("Ceramiche");
        AppDriver.waitFor(count(2));
        // The bar label shows a picked category in upper case, but "Tutti" exactly as written.
        assertEquals("CERAMICHE", filterLabel());
        assertFalse(AppDriver.texts(grid()).contains("Olio extravergine di oliva"));
        openPopup();
        pick("Tutti");
        AppDriver.waitFor(count(3));
        assertEquals("Tutti", filterLabel());
        openPopup();
        pick("Alimentari");
        AppDriver.waitFor(count(1));
        // a category filtered right after another searches all products, not the previous result
        ((ProductAdapter) grid().getAdapter()).getFilter().filter("Ceramiche");
        AppDriver.waitFor(count(2));
        // A pull must clear the filter: all 3 products return, the label empties, and the popup
        // lists each category once rather than twice.
        AsyncTask<?, ?, ?> before = AppDriver.task(frag, "vetrina_load_task");
        AppDriver.pull(ptr());
        AppDriver.waitFor(AppDriver.taskDone(frag, "vetrina_load_task", before));
        assertEquals(3, grid().getAdapter().getCount());
        assertEquals("", filterLabel());
        assertEquals("[Tutti, Ceramiche, Alimentari]", openPopup().toString());
    }

    @Test
    public void productDetailShowsSharesAndLinks() throws Exception {
        start();
        // The detail's mail link depends on Info_t1_master.mail, which is set by the shop info
        // load started with the app, so the test waits for it before opening a product.
        waitForShopInfo();
        Vetrina_t1_detail d = openProduct(0);
        List<String> t = AppDriver.texts(d.findViewById(android.R.id.content));
        assertTrue(t.toString(), t.contains("Piatto dipinto a mano") && t.contains("35,00€"));
        assertTrue(t.toString(), t.contains("Piatto in ceramica di Grottaglie, diametro 30 cm, decoro a fiori blu."));
        final ImageView img = (ImageView) d.findViewById(R.id.ImageView_personalizzata_t1_vetrina_detail_image);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return img.getDrawable() != null; }
        });
        // Sharing goes through a chooser wrapping ACTION_SEND. Its text puts a space before the
        // euro sign, unlike the grid's "35,00€".
        AppDriver.bar(d, R.id.ImageView_personalizzata_t1_ab_share_btn).performClick();
        Intent send = chosen(AppDriver.nextStarted(d), Intent.ACTION_SEND);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Prezzo: 35,00 €"));
        // The stream Uri must name a non-empty file, so the product image is written to disk
        // before the intent is sent.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        AppDriver.bar(d, R.id.ImageView_personalizzata_t1_ab_facebook_btn).performClick();
        Feed f = (Feed) SimpleFacebook.getPublished().get(0);
        assertEquals("Piatto dipinto a mano", f.getName());
        assertEquals("al prezzo di 35,00 €", f.getCaption());
        assertEquals("http://www.media-host.example/uploads/products/1.png", f.getPicture());
        assertEquals("www.bottegadelborgo.example/prodotti/1", f.getLink());

        d.findViewById(R.id.TextView_personalizzata_t1_vetrina_detail_site).performClick();
        Intent web = AppDriver.nextStarted(d);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.bottegadelborgo.example/prodotti/1", web.getDataString());

        // The mail link is visible because the shop mail arrived. It sends a message/rfc822
        // intent, through a chooser, to one recipient.
        View mail = d.findViewById(R.id.TextView_personalizzata_t1_vetrina_detail_mail);
        assertEquals(View.VISIBLE, mail.getVisibility());
        mail.performClick();
        Intent m = chosen(AppDriver.nextStarted(d), Intent.ACTION_SEND);
        assertEquals("message/rfc822", m.getType());
        assertArrayEquals(new String[] {"info@example.com"}, m.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void detailWithoutLinkOrShopMailHidesThemAndFeedLinksTheShopSite() throws Exception {
        start();
        waitForShopInfo();
        // An empty shop mail must hide the mail link. Product 1 has no link of its own, so its
        // site link hides too and the feed falls back to the shop site, again without scheme.
        Info_t1_master.mail = "";
        Vetrina_t1_detail d = openProduct(1);
        assertTrue(AppDriver.texts(d.findViewById(android.R.id.content)).contains("12,50€"));
        assertNotEquals(View.VISIBLE, d.findViewById(R.id.TextView_personalizzata_t1_vetrina_detail_site).getVisibility());
        assertNotEquals(View.VISIBLE, d.findViewById(R.id.TextView_personalizzata_t1_vetrina_detail_mail).getVisibility());
        AppDriver.bar(d, R.id.ImageView_personalizzata_t1_ab_facebook_btn).performClick();
        assertEquals("www.bottegadelborgo.example", ((Feed) SimpleFacebook.getPublished().get(0)).getLink());

        // recreated while the sign-in screen was open: its result comes before onResume
        Vetrina_t1_detail again = Robolectric.buildActivity(Vetrina_t1_detail.class, d.getIntent()).create().start().get();
        // The activity has only been created and started when the result for request code 1
        // arrives. The test passes as long as this call does not throw.
        shadowOf(again).callOnActivityResult(1, android.app.Activity.RESULT_OK, new Intent());
    }

    // ---- helpers ----

    private void start() throws Exception {
        // Only online does it wait for the load task; offline the cached grid is checked right
        // after the main looper idles.
        main = AppDriver.start("products");
        frag = AppDriver.tab(main, 4);
        if (AppDriver.online()) {
            AppDriver.waitFor(AppDriver.taskDone(frag, "vetrina_load_task", null));
        }
        AppDriver.idle();
    }

    private PullToRefreshGridView ptr() {
        return (PullToRefreshGridView) frag.getView().findViewById(R.id.PullToRefreshGridView_personalizzata_t1_vetrina_master_grid);
    }

    private GridView grid() {
        return AppDriver.laidOut(ptr()).getRefreshableView();
    }

    /**
     * Category filtering goes through android.widget.Filter, which works off the UI thread, so
     * counts are polled through waitFor rather than read at once.
     */
    private Callable<Boolean> count(final int n) {
        return new Callable<Boolean>() {
            public Boolean call() { return grid().getAdapter().getCount() == n; }
        };
    }

    private String filterLabel() {
        return ((TextView) ab(R.id.AutoScrollingTextView_personalizzata_t1_ab_filter_selected_vetrina)).getText().toString();
    }

    private View ab(int id) {
        return AppDriver.bar(main, id);
    }

    /**
     * Opening the popup means clicking the bar's filter button and taking Robolectric's latest
     * popup window. The assertion fails if the window did not show.
     */
    private List<String> openPopup() {
        ab(R.id.ImageView_personalizzata_t1_ab_filter_btn_vetrina).performClick();
        AppDriver.idle();
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        List<String> out = new ArrayList<String>();
        for (View row : rows(w)) {
            out.add(((TextView) row).getText().toString());
        }
        return out;
    }

    private void pick(String title) {
        // Acts on the latest popup, so openPopup must come first. A title with no matching row
        // fails the test with AssertionError.
        for (View row : rows(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow())) {
            if (((TextView) row).getText().toString().equals(title)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<View> rows(PopupWindow w) {
        // The popup's content view is expected to hold, as its first child, the list whose
        // children are one TextView row per category.
        ViewGroup list = (ViewGroup) ((ViewGroup) w.getContentView()).getChildAt(0);
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i));
        }
        return out;
    }

    private static void waitForShopInfo() throws Exception {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return "info@bottegadelborgo.example".equals(Info_t1_master.mail); }
        });
    }

    private Vetrina_t1_detail openProduct(int i) {
        GridView g = grid();
        // Robolectric only records started activities. The test checks the intent's target and
        // then starts Vetrina_t1_detail itself with that intent.
        g.performItemClick(g.getChildAt(i), i, g.getItemIdAtPosition(i));
        Intent intent = AppDriver.nextStarted(main);
        assertEquals(Vetrina_t1_detail.class.getName(), intent.getComponent().getClassName());
        return AppDriver.startActivity(Vetrina_t1_detail.class, intent);
    }

    /**
     * Checks that the intent is a chooser and returns the intent it wraps once that has the
     * expected action.
     */
    private static Intent chosen(Intent chooser, String action) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent real = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, real.getAction());
        return real;
    }

    private static File cacheDir() {
        Context c = RuntimeEnvironment.getApplication();
        // The cache folder is "<package>/vetrina_cache" inside the app's files directory. Both
        // cache files are read and seeded there.
        return new File(c.getFilesDir(), c.getPackageName() + "/vetrina_cache");
    }

    /**
     * An earlier load's cache, with the first name changed and the last product in a category of
     * its own; with the server's ETag or a stale one.
     */
    private static void seedCache(boolean currentTag) {
        // seedCache runs before start(), so it starts the server itself. Backend.start does
        // nothing on later calls.
        Backend.start();
        JSONParser p = new JSONParser();
        String body = p.makeHttpRequest(URL, "GET", new ArrayList<NameValuePair>(), "");
        FileManager fm = new FileManager();
        String dir = cacheDir().getPath() + "/";
        // With (?s), .* spans line breaks and is greedy, so the match ends at the last "Ceramiche"
        // after "id": "3". "$1" keeps everything before that, and only that category becomes
        // "Tessuti".
        fm.writeJSONToFile(body.replace("Piatto dipinto a mano", "Piatto dalla cache")
                .replaceFirst("(?s)(\"id\": \"3\".*)Ceramiche", "$1Tessuti"), dir, "vetrina.json");
        // A literal "stale" tag never equals Backend's content ETag, so the app's next load gets
        // the full body instead of 304.
        fm.writeJSONToFile(currentTag ? p.getValidationValue() : "\"stale\"", dir, "validation_vetrina.bin");
    }
}
