/*
 * Robolectric tests of the news tab: the rows and thumbnails loaded from the stub "infos"
 * endpoint, the news.json cache and its validation file, revalidation with a current or a stale
 * tag, pull to refresh offline and online, and the detail screen's link, share and feed posting.
 * seedCache fetches the stub body itself and writes a copy with one title changed, so a row from
 * the cache can be told apart from one sent by the server. start waits for the private
 * news_load_task only when online and then idles. Static state is reset before each test: the
 * published feeds and the shop site.
 */
package it.torletra.taranto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import it.torletra.taranto.activities.News_t1_detail;
import it.torletra.taranto.fragments.Info_t1_master;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.utils.JSONParser;

/** News tab (position 7): the list, its cache, pull to refresh and the news detail. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * The endpoint the list loads from; the tests fetch it themselves to compare against the cache
     * and to seed it.
     */
    private static final String URL = "http://www.appserver.example/api/v1/YOUR_APP_ID/infos";
    private MainActivity main;
    private Fragment frag;

    @Before
    public void reset() {
        MainActivity.stiamo_scaricando = false;
        SimpleFacebook.getPublished().clear();
        // One test waits for the info load to set site again, so a value left by an earlier test
        // would satisfy that wait too soon.
        Info_t1_master.site = null;
    }

    @Test
    public void listShowsNewsWithDayAndMonthAndWritesTheCache() throws Exception {
        start();
        List<String> t = AppDriver.texts(list());
        // List rows show the day and a short month on two lines, as in "03\nGiu".
        assertTrue(t.toString(), t.contains("Nuovi orari estivi") && t.contains("03\nGiu") && t.contains("21\nMag"));
        assertTrue(t.toString(), t.contains("Il 10 maggio il negozio resterà chiuso. Buona festa a tutti i tarantini!"));
        // Child 1 is the first news row, after the list's header.
        final ImageView thumb = (ImageView) list().getChildAt(1)
                .findViewById(R.id.ImageView_personalizzata_t1_news_list_item_preview);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return thumb.getDrawable() != null; }
        });
        JSONParser p = new JSONParser();
        // The same URL is fetched here; the cache must hold exactly this body and the validation
        // value the parser received with it.
        String body = p.makeHttpRequest(URL, "GET", new ArrayList<NameValuePair>(), "");
        FileManager fm = new FileManager();
        assertEquals(body, fm.readJSONFromFile(new File(cacheDir(), "news.json")));
        assertEquals(p.getValidationValue(), fm.readJSONFromFile(new File(cacheDir(), "validation_news.bin")));
    }

    @Test
    public void cachedListStaysWhenServerSaysNotModified() throws Exception {
        // With the current tag, the server answers not-modified and the cached titles stay.
        seedCache(true);
        start();
        List<String> t = AppDriver.texts(list());
        assertTrue(t.toString(), t.contains("Orari dalla cache") && !t.contains("Nuovi orari estivi"));
        // Three news rows, header and footer views not counted.
        assertEquals(3, adapterCount());
        // a view built again for the same fragment shows each cached item once
        AsyncTask<?, ?, ?> before = AppDriver.task(frag, "news_load_task");
        AppDriver.rebuildView(frag);
        AppDriver.waitFor(AppDriver.taskDone(frag, "news_load_task", before));
        assertEquals(3, adapterCount());
    }

    @Test
    public void pullToRefreshEndsOfflineAndReloadsOnline() throws Exception {
        // A stale tag and no network: the first start can only show the cache.
        seedCache(false);
        AppDriver.online(false);
        start();
        assertTrue(AppDriver.texts(list()).contains("Orari dalla cache"));
        final List<PullToRefreshBase.State> states = new ArrayList<PullToRefreshBase.State>();
        ptr().setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            public void onPullEvent(PullToRefreshBase<ListView> v, PullToRefreshBase.State s, PullToRefreshBase.Mode m) {
                states.add(s);
            }
        });
        AppDriver.pull(ptr());
        // The offline pull entered REFRESHING and is already over when pull returns.
        assertTrue(states.toString(), states.contains(PullToRefreshBase.State.REFRESHING));
        assertFalse(ptr().isRefreshing());
        AppDriver.online(true);
        // Online, the pull is still refreshing when it returns, and it ends once the load task is
        // done.
        assertTrue(AppDriver.pull(ptr()).isRefreshing());
        AppDriver.waitFor(AppDriver.taskDone(frag, "news_load_task", null));
        assertFalse(ptr().isRefreshing());
        List<String> t = AppDriver.texts(list());
        // With a stale tag the server sends the full list, which replaces the cached rows; the
        // count stays 3 instead of growing.
        assertTrue(t.toString(), t.contains("Nuovi orari estivi") && !t.contains("Orari dalla cache"));
        assertEquals(3, adapterCount());
    }

    @Test
    public void detailShowsNewsSharesItsImageAndPostsTheFeed() throws Exception {
        start();
        News_t1_detail d = openNews(0);
        List<String> t = AppDriver.texts(d.findViewById(android.R.id.content));
        // The detail shows the date in full, "03 Giugno 2014", unlike the list's "03\nGiu".
        assertTrue(t.toString(), t.contains("Nuovi orari estivi") && t.contains("03 Giugno 2014"));
        assertTrue(t.toString(), t.contains("Da giugno il negozio resta aperto anche la domenica mattina, dalle 9:30 alle 13:00."));
        final ImageView img = (ImageView) d.findViewById(R.id.ImageView_personalizzata_t1_news_detail_image);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return img.getDrawable() != null; }
        });

        d.findViewById(R.id.TextView_personalizzata_t1_news_detail_site).performClick();
        Intent web = AppDriver.nextStarted(d);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.bottegadelborgo.example/orari", web.getDataString());

        AppDriver.bar(d, R.id.ImageView_personalizzata_t1_ab_share_btn).performClick();
        Intent chooser = AppDriver.nextStarted(d);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Da giugno il negozio resta aperto anche la domenica mattina, dalle 9:30 alle 13:00."));
        // The share intent attaches the news image as a file stream, which must not be empty.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        AppDriver.bar(d, R.id.ImageView_personalizzata_t1_ab_facebook_btn).performClick();
        Feed f = (Feed) SimpleFacebook.getPublished().get(0);
        assertEquals("Nuovi orari estivi", f.getName());
        assertEquals("in data 03-06-2014", f.getCaption());
        assertEquals("http://www.media-host.example/uploads/news/1.png", f.getPicture());
        assertEquals("www.bottegadelborgo.example/orari", f.getLink());
    }

    @Test
    public void detailWithoutLinkHidesTheSiteAndFeedLinksTheShopSite() throws Exception {
        start();
        // The feed falls back to Info_t1_master.site, which the info load sets, so that value must
        // be present before the detail opens.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() { return "www.bottegadelborgo.example".equals(Info_t1_master.site); }
        });
        // The third news item has no link of its own.
        News_t1_detail d = openNews(2);
        assertTrue(AppDriver.texts(d.findViewById(android.R.id.content)).contains("08 Maggio 2014"));
        assertNotEquals(View.VISIBLE, d.findViewById(R.id.TextView_personalizzata_t1_news_detail_site).getVisibility());
        AppDriver.bar(d, R.id.ImageView_personalizzata_t1_ab_facebook_btn).performClick();
        assertEquals("www.bottegadelborgo.example", ((Feed) SimpleFacebook.getPublished().get(0)).getLink());
    }

    // ---- helpers ----

    private void start() throws Exception {
        main = AppDriver.start("infos");
        frag = AppDriver.tab(main, 7);
        // Offline, no load is waited for; the list shows whatever the cache holds.
        if (AppDriver.online()) {
            AppDriver.waitFor(AppDriver.taskDone(frag, "news_load_task", null));
        }
        AppDriver.idle();
    }

    private PullToRefreshListView ptr() {
        return (PullToRefreshListView) frag.getView().findViewById(R.id.PullToRefreshListView_personalizzata_t1_news_master_list);
    }

    private ListView list() {
        return AppDriver.laidOut(ptr()).getRefreshableView();
    }

    private int adapterCount() {
        ListView l = list();
        // The ListView's adapter also counts header and footer views, so both are subtracted to
        // leave only the news rows.
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    /** Taps the i-th news row (the list's header comes first). */
    private News_t1_detail openNews(int i) {
        ListView l = list();
        // The position is shifted by the header count, so i = 2 with one header clicks position 3.
        int pos = i + l.getHeaderViewsCount();
        l.performItemClick(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos));
        Intent intent = AppDriver.nextStarted(main);
        assertEquals(News_t1_detail.class.getName(), intent.getComponent().getClassName());
        return AppDriver.startActivity(News_t1_detail.class, intent);
    }

    private static File cacheDir() {
        Context c = RuntimeEnvironment.getApplication();
        return new File(c.getFilesDir(), c.getPackageName() + "/news_cache");
    }

    /** An earlier load's cache, with the first title changed; with the server's ETag or a stale one. */
    private static void seedCache(boolean currentTag) {
        // The backend is started here because seeding fetches from it before start() runs the app.
        Backend.start();
        JSONParser p = new JSONParser();
        String body = p.makeHttpRequest(URL, "GET", new ArrayList<NameValuePair>(), "");
        FileManager fm = new FileManager();
        String dir = cacheDir().getPath() + "/";
        // The cache body is changed only in the first title, so the tests can tell whether a row
        // came from the cache or from the server.
        fm.writeJSONToFile(body.replace("Nuovi orari estivi", "Orari dalla cache"), dir, "news.json");
        // The stale value is a quoted string like an ETag that differs from the server's, so
        // revalidation returns the full list.
        fm.writeJSONToFile(currentTag ? p.getValidationValue() : "\"stale\"", dir, "validation_news.bin");
    }
}
