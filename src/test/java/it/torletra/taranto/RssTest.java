/*
 * Robolectric tests that drive the RSS tab of a started MainActivity through its real views. They
 * wait for the merged pull-to-refresh list to show given entry titles, pull it up or down with
 * synthetic touch drags, and pick channels from the filter popup. They also open an entry's detail
 * activity to check the intents it starts and the Facebook feed it publishes. reset() runs before
 * each test and clears static state, so one test cannot leave data for the next. Loads finish
 * asynchronously, so after every step that loads, the test polls through AppDriver.waitFor, mostly
 * inside awaitTitles.
 */
package it.torletra.taranto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import it.torletra.taranto.activities.Rss_t1_detail;
import it.torletra.taranto.models.RssFeed;

/** The RSS tab (position 1): merged list, channel filter, and the entry detail. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    /**
     * The titles the tests expect. PAGE1 is the first page of the merged list, and PAGES12 is that
     * page with the older page appended by a pull up; List.equals compares them in order, so order
     * matters.
     */
    static final String PONTE = "Riapre il Ponte Girevole dopo i lavori";
    static final String MUSEI = "Notte dei musei al MArTA";
    static final String LUNGOMARE = "Lungomare, nuove panchine e illuminazione";
    static final String FESTIVAL = "Festival del cinema del mare";
    static final List<String> PAGE1 = Arrays.asList(PONTE, MUSEI);
    static final List<String> PAGES12 = Arrays.asList(PONTE, MUSEI, LUNGOMARE, FESTIVAL);

    /**
     * MainActivity.stiamo_scaricando is static, so a value left true by an earlier test would
     * carry over. Clearing the published list makes the share test's size check count only its own
     * post.
     */
    @Before
    public void reset() {
        MainActivity.stiamo_scaricando = false;
        SimpleFacebook.getPublished().clear();
    }

    @Test
    public void mergedListShowsEntriesPullUpAppendsOlderPagePullDownReloads() throws Exception {
        // Checks one row's channel, title, summary and date and waits for its preview image, then
        // pulls up to append the older page and down to reload only the first.
        MainActivity main = AppDriver.start("feed_channels");
        final PullToRefreshListView list = (PullToRefreshListView) rssView(main, R.id.pullToRefresh_list);
        awaitTitles(list, PAGE1);
        // row() searches only rows already laid out as ListView children, which awaitTitles
        // ensures by waiting for more than one child.
        View row = row(list, PONTE);
        assertTrue(AppDriver.texts(row).containsAll(Arrays.asList("Cronaca", PONTE,
                "Da lunedì il ponte torna aperto al traffico.", "12-06-2014")));
        final ImageView preview = (ImageView) row.findViewById(R.id.preview);
        // The preview arrives asynchronously, so the ImageView is polled until it holds a
        // drawable.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return preview.getDrawable() != null;
            }
        });
        assertTrue(AppDriver.texts(row(list, MUSEI)).contains("Cultura"));

        // With false the list is scrolled to its end and dragged upward, which appends the older
        // page; with true it is scrolled to the top and dragged downward, which reloads and leaves
        // PAGE1 alone.
        pull(list, false);
        awaitTitles(list, PAGES12);
        pull(list, true);
        awaitTitles(list, PAGE1);

        // a view built again for the same fragment shows the first page once, also after its reload
        Fragment rss = AppDriver.tab(main, 1);
        // The task held before the rebuild is passed to taskDone, so the wait concerns the load
        // run for the rebuilt view and not the earlier one.
        AsyncTask<?, ?, ?> before = AppDriver.task(rss, "feed_load_task");
        AppDriver.rebuildView(rss);
        AppDriver.waitFor(AppDriver.taskDone(rss, "feed_load_task", before));
        // The list is fetched again through rssView, because the reference from before rebuildView
        // belongs to the fragment's previous view.
        awaitTitles((PullToRefreshListView) rssView(main, R.id.pullToRefresh_list), PAGE1);
    }

    @Test
    public void channelFilterShowsOneChannelAndTuttiGoesBack() throws Exception {
        MainActivity main = AppDriver.start("feed_channels");
        PullToRefreshListView list = (PullToRefreshListView) rssView(main, R.id.pullToRefresh_list);
        // Child 0 of this switcher is the merged list and child 1 is the single-channel list.
        ViewSwitcher ws = (ViewSwitcher) rssView(main, R.id.ws_list);
        TextView selected = (TextView) AppDriver.bar(main, R.id.txt_filter_rss_selected);
        awaitTitles(list, PAGE1);
        PopupWindow popup = openFilter(main);
        // The popup lists "Tutti" first, then each channel.
        assertEquals(Arrays.asList("Tutti", "Cronaca", "Cultura"), rowTexts(popup));

        // Picking a channel must close the popup, flip the switcher to child 1 and write the
        // channel name in upper case in the bar.
        clickRow(popup, "Cultura");
        assertFalse(popup.isShowing());
        assertEquals(1, ws.getDisplayedChild());
        assertEquals("CULTURA", selected.getText().toString());
        PullToRefreshListView single = (PullToRefreshListView) rssView(main, R.id.single_channel_list);
        // The channel list holds FESTIVAL from the second merged page and an entry that PAGE1 and
        // PAGES12 do not contain.
        awaitTitles(single, Arrays.asList(MUSEI, FESTIVAL, "Riti della Settimana Santa, il documentario"));
        assertTrue(AppDriver.texts(row(single, FESTIVAL)).containsAll(Arrays.asList("Cultura", "05-06-2014")));

        // "Tutti" flips back to child 0, and the merged list shows its first page.
        clickRow(openFilter(main), "Tutti");
        assertEquals(0, ws.getDisplayedChild());
        assertEquals("TUTTI", selected.getText().toString());
        awaitTitles(list, PAGE1);

        // Picked again: the channel's cached entries show, then the server's.
        clickRow(openFilter(main), "Cultura");
        awaitTitles(single, Arrays.asList(MUSEI, FESTIVAL, "Riti della Settimana Santa, il documentario"));
    }

    @Test
    public void entryOpensDetailThatSharesPublishesAndOpensTheSite() throws Exception {
        MainActivity main = AppDriver.start("feed_channels");
        PullToRefreshListView list = (PullToRefreshListView) rssView(main, R.id.pullToRefresh_list);
        awaitTitles(list, PAGE1);
        // openEntry clicks the row and starts Rss_t1_detail from the intent that MainActivity
        // started.
        Rss_t1_detail detail = openEntry(main, list, PONTE);
        String url = "http://www.feedplatform.example/cronaca/ponte-girevole";
        String image = "http://www.media-host.example/uploads/rss/1.png";
        assertTrue(AppDriver.texts(detail.findViewById(android.R.id.content)).containsAll(
                Arrays.asList("Cronaca", PONTE, "12-06-2014", "Redazione")));
        WebView content = (WebView) detail.findViewById(R.id.content);
        // The WebView is read through the shadow's last loadDataWithBaseURL call: the base URL
        // must be the entry link and the data the entry's content.
        assertEquals(url, shadowOf(content).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.startsWith("Conclusi i lavori"));
        final ImageView img = (ImageView) detail.findViewById(R.id.servizi_detail_image_full);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return img.getDrawable() != null;
            }
        });

        // Share must start a chooser wrapping ACTION_SEND. The text ends with a blank line and the
        // title, and the stream URI points to a non-empty file on disk.
        AppDriver.bar(detail, R.id.ImageView_personalizzata_t1_ab_share_btn).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + PONTE));
        File saved = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(saved.isFile() && saved.length() > 0);

        // The Facebook button must publish exactly one Feed: name is the title, caption is "in
        // data" plus the date, picture is the image URL and link is the entry URL.
        AppDriver.bar(detail, R.id.ImageView_personalizzata_t1_ab_facebook_btn).performClick();
        assertEquals(1, SimpleFacebook.getPublished().size());
        Feed feed = (Feed) SimpleFacebook.getPublished().get(0);
        assertEquals(PONTE, feed.getName());
        assertEquals("in data 12-06-2014", feed.getCaption());
        assertEquals(image, feed.getPicture());
        assertEquals(url, feed.getLink());

        // Tapping the site area starts ACTION_VIEW on the entry URL.
        detail.findViewById(R.id.site_area).performClick();
        Intent site = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(url, site.getDataString());
    }

    @Test
    public void entryWithoutImageOrContentHidesImageAreaAndShowsSummary() throws Exception {
        // The "Mercato" entry is reached through the Cronaca channel. With no image and no
        // content, its detail hides the image container and loads the summary into the WebView.
        MainActivity main = AppDriver.start("feed_channels");
        awaitTitles((PullToRefreshListView) rssView(main, R.id.pullToRefresh_list), PAGE1);
        clickRow(openFilter(main), "Cronaca");
        PullToRefreshListView single = (PullToRefreshListView) rssView(main, R.id.single_channel_list);
        String mercato = "Mercato rionale, cambia il giorno";
        awaitTitles(single, Arrays.asList(PONTE, LUNGOMARE, mercato));
        Rss_t1_detail detail = openEntry(main, single, mercato);
        View image = detail.findViewById(R.id.servizi_detail_image_full);
        // It is the image's parent container that goes GONE, not the ImageView itself.
        assertEquals(View.GONE, ((View) image.getParent()).getVisibility());
        WebView content = (WebView) detail.findViewById(R.id.content);
        assertEquals("Il mercato del Borgo si sposta al giovedì.",
                shadowOf(content).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void refreshAfterCachedStartShowsServerEntries() throws Exception {
        MainActivity first = AppDriver.start("feed_channels");
        PullToRefreshListView list = (PullToRefreshListView) rssView(first, R.id.pullToRefresh_list);
        awaitTitles(list, PAGE1);
        // Pulling up first stores both pages, so the cache file checked below holds more than the
        // first page.
        pull(list, false);
        awaitTitles(list, PAGES12);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "it.torletra.taranto/rss_cache/rss_merged.obj").isFile());

        // Second start: the cached two pages show, then the server's first page replaces them.
        MainActivity second = AppDriver.start("feed_channels");
        // The list is looked up from the second activity; the reference from the first start
        // belongs to the first activity's views.
        list = (PullToRefreshListView) rssView(second, R.id.pullToRefresh_list);
        awaitTitles(list, PAGE1);
        // A pull down reloads only the server's first page, and a pull up afterwards appends the
        // older page again.
        pull(list, true);
        awaitTitles(list, PAGE1);
        pull(list, false);
        awaitTitles(list, PAGES12);
    }

    @Test
    public void offlineStartShowsTheCachedListAndPullsStopAtOnce() throws Exception {
        // An online start first fills the cache that the offline start reads.
        awaitTitles((PullToRefreshListView) rssView(AppDriver.start("feed_channels"), R.id.pullToRefresh_list), PAGE1);
        AppDriver.online(false);
        MainActivity main = AppDriver.start("feed_channels");
        PullToRefreshListView list = (PullToRefreshListView) rssView(main, R.id.pullToRefresh_list);
        awaitTitles(list, PAGE1);
        // no_elem must stay hidden because cached entries are shown.
        assertEquals(View.GONE, rssView(main, R.id.no_elem).getVisibility());
        // drag is used instead of pull, because pull asserts that a refresh started; offline,
        // neither direction may leave the list refreshing.
        drag(list, false);
        assertFalse(list.isRefreshing());
        drag(list, true);
        assertFalse(list.isRefreshing());
        assertEquals(PAGE1, titles(list));
    }

    @Test
    public void emptyFeedShowsTheEmptyTextOnlineAndOnAnOfflineStart() throws Exception {
        // backend.data points at a data directory whose feed channels index is an empty JSON
        // array. It is cleared in finally, so the offline start below and later tests do not see
        // it.
        System.setProperty("backend.data", AppDriver.dataWith("api/v1/YOUR_APP_ID/feed_channels/index", "[]").getPath());
        try {
            awaitEmptyText(AppDriver.start("feed_channels"));
        } finally {
            System.clearProperty("backend.data");
        }
        AppDriver.online(false);
        awaitEmptyText(AppDriver.start("feed_channels"));
    }

    // ---------------------------------------------------------------- helpers

    static void awaitEmptyText(MainActivity main) throws Exception {
        // Polls until no_elem is visible, then checks its text and that the merged list holds no
        // RssFeed.
        final TextView empty = (TextView) rssView(main, R.id.no_elem);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Nessun elemento disponibile", empty.getText().toString());
        assertEquals(Arrays.asList(), titles((PullToRefreshListView) rssView(main, R.id.pullToRefresh_list)));
    }

    /**
     * Views are searched in the fragment at tab position 1. getView() must not be null, so the
     * fragment's view has to exist first.
     */
    static View rssView(MainActivity main, int id) {
        Fragment f = AppDriver.tab(main, 1);
        return f.getView().findViewById(id);
    }


    /**
     * Only RssFeed items are collected and other adapter items are skipped. A null adapter gives
     * an empty list.
     */
    static List<String> titles(PullToRefreshListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter a = list.getRefreshableView().getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof RssFeed) {
                out.add(((RssFeed) a.getItem(i)).getTitle());
            }
        }
        return out;
    }

    /** Waits until the list shows exactly these entries and has stopped refreshing. */
    static void awaitTitles(final PullToRefreshListView list, final List<String> expected) throws Exception {
        try {
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Besides matching titles and no refresh running, more than one ListView child
                    // must be laid out, so row() and openEntry can find rows afterwards.
                    return !list.isRefreshing() && expected.equals(titles(list))
                            && list.getRefreshableView().getChildCount() > 1;
                }
            });
        } catch (AssertionError e) {
            // The AssertionError from waitFor is replaced with one naming the expected and the
            // shown titles.
            throw new AssertionError("expected " + expected + ", shown " + titles(list));
        }
    }

    /** The laid-out row that shows the entry with this title. */
    static View row(PullToRefreshListView list, String title) {
        // Only children currently laid out are scanned; an entry scrolled out of view is not found
        // and the method throws.
        ListView lv = list.getRefreshableView();
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (AppDriver.texts(lv.getChildAt(i)).contains(title)) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + title);
    }

    static Rss_t1_detail openEntry(MainActivity main, PullToRefreshListView list, String title) {
        ListView lv = list.getRefreshableView();
        // ListView positions count header views before adapter items. For example, one header and
        // the title at index 1 give position 2.
        int position = lv.getHeaderViewsCount() + titles(list).indexOf(title);
        // setSelection scrolls so the row is laid out; after a frame, its child index is the
        // position minus the first visible position.
        lv.setSelection(position);
        frame();
        View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
        assertTrue(AppDriver.texts(row).contains(title));
        // After the item click, the intent MainActivity started is taken from its shadow and must
        // exist.
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return AppDriver.startActivity(Rss_t1_detail.class, intent);
    }

    /** Lets a frame pass, so a scrolled list lays out its rows. */
    static void frame() {
        // Advances the main looper's virtual clock by 100 ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Scrolls the list to its top (or end), then drags a finger down (or up) over it. */
    static void pull(PullToRefreshListView list, boolean down) {
        drag(list, down);
        // The drag must start a refresh; drag is used without this check where no refresh is
        // expected.
        assertTrue("the pull did not start a refresh", list.isRefreshing());
    }

    static void drag(PullToRefreshListView list, boolean down) {
        ListView lv0 = list.getRefreshableView();
        // The selection goes to 0 for a downward drag and to the second-last position otherwise,
        // so the list sits at the edge the library pulls from.
        lv0.setSelection(down ? 0 : lv0.getCount() - 2);
        frame();
        long t = SystemClock.uptimeMillis();
        // The gesture starts 5 px inside the top or bottom edge and moves 20 px per step over 60
        // steps, 1200 px in all. It moves downward for a pull down and upward otherwise, with each
        // event 1 ms after the previous one.
        float x = list.getWidth() / 2f, y = down ? 5 : list.getHeight() - 5, step = down ? 20 : -20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 60; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        // ACTION_UP at the last point ends the gesture; the refresh decision is made on release.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 61, MotionEvent.ACTION_UP, x, y + 60 * step, 0));
    }

    static PopupWindow openFilter(MainActivity main) throws Exception {
        final View button = AppDriver.bar(main, R.id.img_btn_filter_rss);
        // The filter button is clicked only after it has become visible.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button.getVisibility() == View.VISIBLE;
            }
        });
        button.performClick();
        // The popup is the latest PopupWindow that Robolectric recorded for the application, and
        // it must be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    static ViewGroup rows(PopupWindow popup) {
        // The row views are children of the first child of the popup's content view.
        return (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    static List<String> rowTexts(PopupWindow popup) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < rows(popup).getChildCount(); i++) {
            out.add(((TextView) rows(popup).getChildAt(i)).getText().toString());
        }
        return out;
    }

    static void clickRow(PopupWindow popup, String text) {
        // The row is found by the index of its text. An unknown text gives index -1, a null child
        // and a NullPointerException. AppDriver.idle then lets the click's work run.
        rows(popup).getChildAt(rowTexts(popup).indexOf(text)).performClick();
        AppDriver.idle();
    }
}
