/*
 * Runs the gallery tab (pager page 8), the album detail and the full-screen photo viewer under
 * Robolectric, and checks how each list adapter handles a reused row. The list has a header row at
 * position 0, so album i sits at list position i + 1, and detail rows sit one child below their
 * index. openAlbum and openPhoto first empty the queue of started intents, so the next intent read
 * is the one their click started. setUp also destroys the image loader singleton, which would
 * otherwise keep the previous test's app and cache folders.
 */
package it.torletra.taranto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Photo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import it.torletra.taranto.activities.Gallery_t1_FullScreenViewerActivity;
import it.torletra.taranto.activities.Gallery_t1_detail;
import it.torletra.taranto.adapters.EventiAdapter;
import it.torletra.taranto.adapters.GalleryAdapter;
import it.torletra.taranto.adapters.ImageFullScreenAdapter;
import it.torletra.taranto.adapters.LawyerAdapter;
import it.torletra.taranto.adapters.NewsAdapter;
import it.torletra.taranto.adapters.ProductAdapter;
import it.torletra.taranto.adapters.RssAdapter;
import it.torletra.taranto.adapters.SediAdapter;
import it.torletra.taranto.fragments.Gallery_t1_master;
import it.torletra.taranto.models.Event;
import it.torletra.taranto.models.Gallery;
import it.torletra.taranto.models.Lawyer;
import it.torletra.taranto.models.News;
import it.torletra.taranto.models.Product;
import it.torletra.taranto.models.RssFeed;
import it.torletra.taranto.models.Sedi;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests read the first published item, so earlier posts would be read in its place.
        SimpleFacebook.getPublished().clear();
        MainActivity.stiamo_scaricando = false;
        // the loader keeps the previous test's app (and its cache folders) until destroyed
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /** Starts the app and shows tab 8; answers the gallery list (pull-to-refresh view). */
    private PullToRefreshListView galleryTab() throws Exception {
        // Starts without a tab name, so the pager must be moved by hand.
        MainActivity main = AppDriver.start(null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.ViewPager_personalizzata_main_pager);
        pager.setCurrentItem(8);
        AppDriver.idle();
        // Checks the page title, so a change in tab order fails here and not deep inside a later
        // step.
        assertEquals("GALLERIA", pager.getAdapter().getPageTitle(8));
        Fragment f = AppDriver.tab(main, 8);
        assertTrue(f instanceof Gallery_t1_master);
        return (PullToRefreshListView) f.getView().findViewById(R.id.PullToRefreshListView_personalizzata_t1_gallery_master_list);
    }

    private static int albums(ListView lv) {
        // Counts albums only; for example, an adapter count of 4 with one header and no footer
        // gives 3.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static void waitForRows(final ListView lv, final int n) throws Exception {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return albums(lv) == n;
            }
        });
    }

    /** The shown row of album i (0-based), the header row being list position 0. */
    private static View row(ListView lv, int i) {
        AppDriver.idle();
        // Converts an album index to a child index. With the list scrolled to the top, album 2 is
        // list position 3 and child 3; once scrolled, the first visible position is subtracted.
        return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void drainStarted() {
        // Empties the queue of started intents, so nextStarted returns only intents started after
        // this call.
        while (nextStarted() != null) { }
    }

    private static void waitForImage(final ImageView v) throws Exception {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return v.getDrawable() != null;
            }
        });
    }

    /** Opens album i of a loaded list and waits for its photo rows. */
    private Gallery_t1_detail openAlbum(ListView lv, int i, final int children) throws Exception {
        drainStarted();
        // Clicks list position i + 1, because the header takes position 0; the id argument is not
        // used by these checks.
        lv.performItemClick(row(lv, i), i + 1, 0);
        Intent intent = nextStarted();
        assertEquals(Gallery_t1_detail.class.getName(), intent.getComponent().getClassName());
        Gallery_t1_detail detail = AppDriver.startActivity(Gallery_t1_detail.class, intent);
        final ViewGroup area = (ViewGroup) detail.findViewById(R.id.LinearLayout_personalizzata_t1_gallery_detail_scrollable_area);
        // The child count includes the header. Album 0 has 4 photos in rows of three: header plus
        // rows of 3 and 1, so 3 children.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return area.getChildCount() == children;
            }
        });
        return detail;
    }

    private static View box(Gallery_t1_detail d, int row, int n) {
        ViewGroup area = (ViewGroup) d.findViewById(R.id.LinearLayout_personalizzata_t1_gallery_detail_scrollable_area);
        int[] ids = {R.id.RelativeLayout_personalizzata_t1_gallery_detail_grid_item_photo_box1,
                R.id.RelativeLayout_personalizzata_t1_gallery_detail_grid_item_photo_box2,
                R.id.RelativeLayout_personalizzata_t1_gallery_detail_grid_item_photo_box3};
        // Skips the header child, then picks box 0, 1 or 2 within that row.
        return area.getChildAt(row + 1).findViewById(ids[n]);
    }

    private Gallery_t1_FullScreenViewerActivity openPhoto(Gallery_t1_detail d, int row, int n) {
        drainStarted();
        box(d, row, n).performClick();
        Intent intent = nextStarted();
        assertEquals(Gallery_t1_FullScreenViewerActivity.class.getName(), intent.getComponent().getClassName());
        return AppDriver.startActivity(Gallery_t1_FullScreenViewerActivity.class, intent);
    }

    /** A user's pull down from the top of the list. */
    @Test
    public void tab8ListsAlbumsAndOnlyNonEmptyOnesOpen() throws Exception {
        // Goes through the pull-to-refresh view because the list data and the row views come from
        // its inner ListView.
        PullToRefreshListView ptr = galleryTab();
        ListView lv = ptr.getRefreshableView();
        waitForRows(lv, 3);
        View first = row(lv, 0);
        // A row shows the year and month on two lines, the title, and the photo count.
        assertEquals(Arrays.asList("2014\nMag", "Il negozio", "Contiene 4 foto"), AppDriver.texts(first));
        waitForImage((ImageView) first.findViewById(R.id.ImageView_personalizzata_t1_gallery_list_item_preview));
        View empty = row(lv, 2);
        assertEquals(Arrays.asList("2014\nMar", "In arrivo", "Contiene 0 foto"), AppDriver.texts(empty));
        // An album with 0 photos hides its arrow, and clicking it starts nothing.
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.ImageView_personalizzata_t1_gallery_list_item_freccia).getVisibility());
        // the list and its validation value are cached for the next start
        File dir = new File(app.getFilesDir(), app.getPackageName() + "/gallery_cache");
        // After the first load the list and its validation value are both written to
        // gallery_cache.
        assertTrue(new File(dir, "galleries.json").length() > 0);
        assertTrue(new File(dir, "validation_galleries.bin").length() > 0);

        drainStarted();
        lv.performItemClick(empty, 3, 0);
        AppDriver.idle();
        assertNull(nextStarted());
        lv.performItemClick(row(lv, 1), 2, 0);
        Intent intent = nextStarted();
        assertEquals(Gallery_t1_detail.class.getName(), intent.getComponent().getClassName());
    }

    /** A list row reused for an item without a picture drops the previous item's picture, in each list. */
    @Test
    public void reusedRowWithoutPictureDropsThePreviousOne() throws Exception {
        // Loading the tab first makes the app set up the image loader that the adapters below use.
        waitForRows(galleryTab().getRefreshableView(), 3); // the start sets up the image loader
        // img exists on the server and none does not. The lawyer and RSS items take the full url;
        // the others take a path.
        String img = "/uploads/products/1_thumb.png", none = "/uploads/missing.png", url = "http://www.media-host.example" + img;
        Lawyer[] staff = { new Lawyer(), new Lawyer() };
        Sedi[] venues = { new Sedi(), new Sedi() };
        for (int i = 0; i < 2; i++) {
            // Each lawyer gets an empty email list before the adapter builds its row; only
            // staff[0] gets a picture URL.
            staff[i].setEmails(new ArrayList<String>());
            venues[i].setPhotoPreviewUrl(i == 0 ? img : none);
        }
        staff[0].setPhotoPreviewUrl(url);
        // Item 0 of every adapter has a picture and item 1 has none: a missing path, an empty URL,
        // or no URL at all.
        ArrayAdapter<?>[] adapters = {
                new EventiAdapter(Arrays.asList(new Event(null, "a", null, null, null, img, img, null, null, null, null),
                        new Event(null, "b", null, null, null, none, none, null, null, null, null)), app),
                new GalleryAdapter(Arrays.asList(new Gallery("1", "a", "1", null, img), new Gallery("2", "b", "0", null, none)), app),
                new LawyerAdapter(Arrays.asList(staff), app),
                new NewsAdapter(Arrays.asList(new News(null, "a", null, img, img, null, null), new News(null, "b", null, none, none, null, null)), app),
                new ProductAdapter(Arrays.asList(new Product(null, "a", null, null, img, img, null, null),
                        new Product(null, "b", null, null, none, none, null, null)), app),
                new RssAdapter(Arrays.asList(new RssFeed("a", null, null, null, null, null, null, url, null),
                        new RssFeed("b", null, null, null, null, null, null, "", null)), app),
                new SediAdapter(Arrays.asList(venues), app) };
        // Image view ids are matched to adapters by index; the RSS and venue rows both use
        // R.id.preview.
        int[] ids = { R.id.ImageView_personalizzata_t1_eventi_grid_item_preview, R.id.ImageView_personalizzata_t1_gallery_list_item_preview,
                R.id.img_photo_dipendente, R.id.ImageView_personalizzata_t1_news_list_item_preview,
                R.id.ImageView_personalizzata_t1_vetrina_grid_item_preview, R.id.preview, R.id.preview };
        List<String> kept = new ArrayList<String>();
        for (int i = 0; i < ids.length; i++) {
            View row = adapters[i].getView(0, null, new FrameLayout(app));
            ImageView preview = (ImageView) row.findViewById(ids[i]);
            waitForImage(preview);
            Drawable first = preview.getDrawable();
            // Passes the first row back as convertView for item 1. If the same drawable object is
            // still shown, the adapter's name is recorded.
            adapters[i].getView(1, row, new FrameLayout(app));
            if (preview.getDrawable() == first) kept.add(adapters[i].getClass().getSimpleName());
        }
        assertEquals(new ArrayList<String>(), kept);
    }

    @Test
    public void nextStartOfflineShowsTheCachedList() throws Exception {
        // The first online start writes the cache; the second start, offline, must read it.
        waitForRows(galleryTab().getRefreshableView(), 3);
        AppDriver.online(false);
        PullToRefreshListView ptr = galleryTab();
        ListView lv = ptr.getRefreshableView();
        AppDriver.idle();
        assertEquals(3, albums(lv));
        assertEquals("Taranto vecchia", ((TextView) row(lv, 1).findViewById(R.id.TextView_personalizzata_t1_gallery_list_item_title)).getText().toString());
        View root = (View) ptr.getParent();
        // With cached albums shown, the no-elements message stays gone.
        assertEquals(View.GONE, root.findViewById(R.id.TextView_personalizzata_t1_gallery_master_no_elem).getVisibility());
    }

    @Test
    public void pullToRefreshLoadsTheListOnceOnline() throws Exception {
        AppDriver.online(false);
        final PullToRefreshListView ptr = galleryTab();
        ListView lv = ptr.getRefreshableView();
        AppDriver.idle();
        // Offline and with no cache, the list starts empty.
        assertEquals(0, albums(lv));
        // offline, the pull closes at once
        AppDriver.pull(ptr);
        AppDriver.idle();
        assertFalse(ptr.isRefreshing());

        AppDriver.online(true);
        AppDriver.pull(ptr);
        // Online, the pull stays refreshing until the load ends.
        assertTrue(ptr.isRefreshing());
        waitForRows(lv, 3);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ptr.isRefreshing();
            }
        });
        TextView updated = (TextView) ptr.findViewById(R.id.pull_to_refresh_sub_text);
        // The pull header's sub text is filled in once the refresh completes.
        assertFalse(updated.getText().toString().isEmpty());
    }

    @Test
    public void albumShowsHeaderAndThreePreviewsARow() throws Exception {
        ListView lv = galleryTab().getRefreshableView();
        waitForRows(lv, 3);
        Gallery_t1_detail d = openAlbum(lv, 0, 3);
        ViewGroup area = (ViewGroup) d.findViewById(R.id.LinearLayout_personalizzata_t1_gallery_detail_scrollable_area);
        // The album's header row repeats the list row's texts.
        assertEquals(Arrays.asList("2014\nMag", "Il negozio", "Contiene 4 foto"), AppDriver.texts(area.getChildAt(0)));
        for (int n = 0; n < 3; n++) {
            assertEquals(View.VISIBLE, box(d, 0, n).getVisibility());
            waitForImage((ImageView) ((ViewGroup) box(d, 0, n)).getChildAt(0));
        }
        assertEquals(View.VISIBLE, box(d, 1, 0).getVisibility());
        waitForImage((ImageView) ((ViewGroup) box(d, 1, 0)).getChildAt(0));
        // Four photos leave the second row with one filled box; the other two boxes are hidden but
        // keep their space.
        assertEquals(View.INVISIBLE, box(d, 1, 1).getVisibility());
        assertEquals(View.INVISIBLE, box(d, 1, 2).getVisibility());

        // offline, the album opens again from its cache
        AppDriver.online(false);
        // Starting from the same intent while offline, the album is rebuilt from its cache with
        // the same three children.
        Gallery_t1_detail again = AppDriver.startActivity(Gallery_t1_detail.class, d.getIntent());
        area = (ViewGroup) again.findViewById(R.id.LinearLayout_personalizzata_t1_gallery_detail_scrollable_area);
        assertEquals(3, area.getChildCount());
        assertEquals(Arrays.asList("2014\nMag", "Il negozio", "Contiene 4 foto"), AppDriver.texts(area.getChildAt(0)));
    }

    @Test
    public void viewerOpensAtTappedPhotoAndNavigates() throws Exception {
        ListView lv = galleryTab().getRefreshableView();
        waitForRows(lv, 3);
        // Row 1, box 0 is photo 1 × 3 + 0 = 3, the last of four, so the forward arrow is hidden.
        Gallery_t1_FullScreenViewerActivity v = openPhoto(openAlbum(lv, 0, 3), 1, 0);
        TextView label = (TextView) v.findViewById(R.id.TextView_personalizzata_t1_gallery_fullscreen_slider_position);
        View back = v.findViewById(R.id.ImageView_personalizzata_t1_gallery_fullscreen_slider_back);
        View forward = v.findViewById(R.id.ImageView_personalizzata_t1_gallery_fullscreen_slider_forward);
        ViewPager pager = (ViewPager) v.findViewById(R.id.ViewPager_personalizzata_t1_gallery_fullscreen_slider_pager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Foto 4 di 4", label.getText().toString());
        assertEquals(View.INVISIBLE, forward.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());

        back.performClick();
        AppDriver.idle();
        assertEquals("Foto 3 di 4", label.getText().toString());
        assertEquals(View.VISIBLE, forward.getVisibility());
        back.performClick();
        back.performClick();
        AppDriver.idle();
        // Three steps back from index 3 reach index 0, where the back arrow is hidden.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Foto 1 di 4", label.getText().toString());
        assertEquals(View.INVISIBLE, back.getVisibility());
        forward.performClick();
        AppDriver.idle();
        assertEquals("Foto 2 di 4", label.getText().toString());

        // The close button sits inside the pager's page and finishes the viewer.
        pager.findViewById(R.id.ImageView_personalizzata_t1_gallery_full_screen_image_btnClose).performClick();
        assertTrue(v.isFinishing());
    }

    @Test
    public void viewerSharesAndPublishesTheShownPhoto() throws Exception {
        ListView lv = galleryTab().getRefreshableView();
        waitForRows(lv, 3);
        // Row 0, box 1 is photo index 1; the test waits until the adapter holds that photo's
        // bitmap, since sharing uses it.
        Gallery_t1_FullScreenViewerActivity v = openPhoto(openAlbum(lv, 0, 3), 0, 1);
        ViewPager pager = (ViewPager) v.findViewById(R.id.ViewPager_personalizzata_t1_gallery_fullscreen_slider_pager);
        final ImageFullScreenAdapter adapter = (ImageFullScreenAdapter) pager.getAdapter();
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getSelectedBitmapForSave(1) != null;
            }
        });

        drainStarted();
        v.findViewById(R.id.ImageView_personalizzata_t1_gallery_fullscreen_slider_btn_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shared.length() > 0);

        v.findViewById(R.id.ImageView_personalizzata_t1_gallery_fullscreen_slider_fb_share).performClick();
        AppDriver.idle();
        // The Facebook button publishes exactly one photo, built from a non-empty file, and shows
        // a confirmation toast.
        assertEquals(1, SimpleFacebook.getPublished().size());
        File published = ((Photo) SimpleFacebook.getPublished().get(0)).getImage();
        assertNotNull(published);
        assertTrue(published.length() > 0);
        assertEquals("Foto condivisa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoThatFailsToLoadIsNotShared() throws Exception {
        ListView lv = galleryTab().getRefreshableView();
        waitForRows(lv, 3);
        // the second photo of album 2 has no full-size file on the server
        Gallery_t1_FullScreenViewerActivity v = openPhoto(openAlbum(lv, 1, 2), 0, 1);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the load-failure toast, which confirms the photo has no bitmap before
                // sharing is tried.
                return ShadowToast.showedToast("Impossibile caricare l'immagine");
            }
        });
        drainStarted();
        v.findViewById(R.id.ImageView_personalizzata_t1_gallery_fullscreen_slider_btn_share).performClick();
        // With no bitmap, share starts nothing and shows an error toast, and Facebook publishes
        // nothing.
        assertNull(nextStarted());
        assertEquals("Errore nella condivisione", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.ImageView_personalizzata_t1_gallery_fullscreen_slider_fb_share).performClick();
        AppDriver.idle();
        assertTrue(SimpleFacebook.getPublished().isEmpty());
    }
}
