/*
 * Drives the catalogs tab of MainActivity, opened through AppDriver with the "catalogs" section.
 * It checks the document grid, the files the tab keeps under the app's documents_cache folder, and
 * downloads. Tests first seed that folder: store copies a PDF from the server's data into Docs,
 * and writeCache writes doc.json and validation.bin. They then read grid rows and cells by view
 * id, and wait on the fragment's AsyncTask fields by name. MainActivity.stiamo_scaricando is
 * static and is cleared before each test.
 */
package it.torletra.taranto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Catalogs tab (position 5): the grid, its cache, downloading and opening the PDFs. */
@RunWith(RobolectricTestRunner.class)
public class DocumentiTest {

    static final String URL_LIST = "http://www.platform.example/api/v1/YOUR_APP_ID/catalogs";
    /**
     * store copies from this folder, dropping the id prefix before the underscore.
     */
    static final File DATA = new File("stubs/backend/data/uploads/catalogs");

    MainActivity main;

    @Before
    public void reset() {
        // Static, so a value left by an earlier test would otherwise carry into this one.
        MainActivity.stiamo_scaricando = false;
    }

    @Test
    public void gridShowsTitlesSizesCoversAndStoredChecks() throws Exception {
        store("1_primavera.pdf");
        start();
        LinearLayout rows = rows();
        // Three catalogs make two rows: two in the first and one in the second. The second row's
        // second cell is made INVISIBLE rather than removed.
        assertEquals(2, rows.getChildCount());
        assertEquals(Arrays.asList("Catalogo primavera 2014", "0.58 KB", "Listino ceramiche", "0.58 KB"),
                AppDriver.texts(rows.getChildAt(0)));
        assertEquals(Arrays.asList("Idee regalo", "0.57 KB"), AppDriver.texts(rows.getChildAt(1)));
        assertEquals(View.INVISIBLE, cell(1, 2).getVisibility());
        // Only 1_primavera.pdf is stored, so only its cell shows the check mark. The second cell's
        // check stays GONE.
        assertEquals(View.VISIBLE, check(0, 1).getVisibility());
        assertEquals(View.GONE, check(0, 2).getVisibility());
        final ImageView cover = (ImageView) rows.getChildAt(1).findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_preview1);
        // Covers arrive from background loading, so the test waits until the image has a drawable.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cover.getDrawable() != null;
            }
        });
        // The list body is cached byte for byte as doc.json, and the list's ETag is cached as
        // validation.bin.
        String cached = new String(Files.readAllBytes(cacheFile("doc.json").toPath()), "UTF-8");
        assertEquals(new String(Files.readAllBytes(new File("stubs/backend/data/api/v1/YOUR_APP_ID/catalogs").toPath()), "UTF-8"), cached);
        assertEquals(etag(), new String(Files.readAllBytes(cacheFile("validation.bin").toPath()), "UTF-8"));
    }

    @Test
    public void loadRemovesStoredPdfsNoLongerListed() throws Exception {
        File kept = store("1_primavera.pdf");
        // A PDF in Docs that the server no longer lists.
        File old = docs("Docs", "vecchio.pdf");
        write(old, "%PDF");
        start();
        // The pass over stored PDFs runs in its own task, so the test waits for it before checking
        // files.
        waitTaskDone(fragment(), "caching_pdf_task");
        assertTrue(kept.exists());
        assertFalse(old.exists());
    }

    @Test
    public void cachedGridStaysWhenServerAnswersNotModified() throws Exception {
        // The cache holds the server's current ETag, so the server answers not-modified and the
        // grid must keep the cached entry. Sizes are read as kilobytes: 1536 shows as 1.50 MB
        // (1536 / 1024), and in the next test a size of 1 shows as 1.00 KB.
        writeCache("[{\"id\":\"9\",\"name\":\"Solo in cache\",\"pdf_url\":\"/uploads/catalogs/regali.pdf\","
                + "\"cover_url\":\"/uploads/catalogs/regali.png\",\"pdf_file_size\":1536}]", etag());
        start();
        waitTaskDone(fragment(), "load_doc_task");
        assertEquals(1, rows().getChildCount());
        assertEquals(Arrays.asList("Solo in cache", "1.50 MB"), AppDriver.texts(rows().getChildAt(0)));
    }

    @Test
    public void pullToRefreshReplacesOfflineCacheWithServerList() throws Exception {
        // A stale validation value, so the first online load brings the full list, which replaces
        // this entry.
        writeCache("[{\"id\":\"9\",\"name\":\"Solo in cache\",\"pdf_url\":\"/uploads/catalogs/regali.pdf\","
                + "\"cover_url\":\"/uploads/catalogs/regali.png\",\"pdf_file_size\":1}]", "\"old\"");
        // Starting offline means the grid can come only from the cache.
        AppDriver.online(false);
        main = AppDriver.start("catalogs");
        assertEquals(Arrays.asList("Solo in cache", "1.00 KB"), AppDriver.texts(rows().getChildAt(0)));
        AppDriver.online(true);
        // Back online, a pull reloads the list. Its two rows show that the server's three catalogs
        // replaced the single cached one.
        AppDriver.pull(main.findViewById(R.id.PullToRefreshScrollView_personalizzata_t1_documenti_master_scoll));
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows().getChildCount() == 2;
            }
        });
        assertEquals("Catalogo primavera 2014", AppDriver.texts(rows().getChildAt(0)).get(0));
        // The new ETag overwrites the stale one.
        assertEquals(etag(), new String(Files.readAllBytes(cacheFile("validation.bin").toPath()), "UTF-8"));
    }

    @Test
    public void tapDownloadsWithProgressIntoDocsAndChecksTheCell() throws Exception {
        start();
        View area = main.findViewById(R.id.LinearLayout_personalizzata_t1_ab_download_area);
        final ProgressBar bar = (ProgressBar) main.findViewById(R.id.ProgressBar_personalizzata_t1_ab_download_progress_bar);
        // Tapping a catalog that is not stored starts its download. The action bar's download area
        // shows the title in capitals with .pdf added.
        cell(0, 1).performClick();
        cell(0, 2).performClick(); // a second tap while one runs starts nothing
        assertEquals(View.VISIBLE, area.getVisibility());
        assertEquals("Download di CATALOGO PRIMAVERA 2014.pdf",
                ((TextView) main.findViewById(R.id.AutoScrollingTextView_personalizzata_t1_ab_download_title)).getText().toString());
        assertTrue(MainActivity.stiamo_scaricando);
        // The download writes to DocsTemp first. 598 is that PDF's byte length, and the same
        // length is then expected in Docs.
        assertTrue(progressReaches100(bar, docs("DocsTemp", "1_primavera.pdf"), 598));
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return check(0, 1).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(598, docs("Docs", "1_primavera.pdf").length());
        // Only the first tap's catalog was fetched.
        assertFalse(docs("Docs", "2_ceramiche.pdf").exists());
        // At the end the area is hidden, the bar is set back to 0 and the flag is cleared.
        assertFalse(area.isShown());
        assertEquals(0, bar.getProgress());
        assertFalse(MainActivity.stiamo_scaricando);
    }

    @Test
    public void cancelStopsTheDownloadAndHidesTheArea() throws Exception {
        start();
        View area = main.findViewById(R.id.LinearLayout_personalizzata_t1_ab_download_area);
        cell(0, 2).performClick();
        assertEquals(View.VISIBLE, area.getVisibility());
        // Cancelling hides the area and clears the flag at once, before the task itself ends.
        main.findViewById(R.id.ImageView_personalizzata_t1_ab_cancel_download_btn).performClick();
        assertEquals(View.GONE, area.getVisibility());
        assertFalse(MainActivity.stiamo_scaricando);
        // The cancelled task must end before the test checks that no file reached Docs and no
        // check mark appeared.
        waitTaskDone(fragment(), "download_doc_task");
        assertFalse(docs("Docs", "2_ceramiche.pdf").exists());
        assertEquals(View.GONE, check(0, 2).getVisibility());
    }

    @Test
    public void tapOnStoredCatalogOpensItInTheViewer() throws Exception {
        File pdf = store("2_ceramiche.pdf");
        start();
        cell(0, 2).performClick();
        // A stored catalog opens without downloading: the intent targets MuPDFActivity with
        // ACTION_VIEW and the stored file's URI.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(pdf), intent.getData());
        MuPDFActivity viewer = AppDriver.startActivity(MuPDFActivity.class, intent);
        // The viewer takes the file name as its title.
        assertEquals("2_ceramiche.pdf", viewer.getTitle().toString());
        assertFalse(MainActivity.stiamo_scaricando);
    }

    @Test
    public void tapOfflineShowsNoConnectionToast() throws Exception {
        start();
        // Going offline after the grid has loaded, so only the tap meets the missing network.
        AppDriver.online(false);
        cell(1, 1).performClick();
        assertEquals(main.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.LinearLayout_personalizzata_t1_ab_download_area).getVisibility());
        assertFalse(MainActivity.stiamo_scaricando);
    }

    // ---- helpers

    void start() throws Exception {
        // The grid fills in asynchronously, so the test waits for the first row.
        main = AppDriver.start("catalogs");
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows().getChildCount() > 0;
            }
        });
    }

    Fragment fragment() {
        // The catalogs fragment sits at pager position 5.
        return AppDriver.tab(main, 5);
    }

    LinearLayout rows() {
        return (LinearLayout) fragment().getView().findViewById(R.id.LinearLayout_personalizzata_t1_documenti_master_scrollable_area);
    }

    View cell(int row, int n) {
        // The leading 0 lets n count cells from 1, as the view ids do.
        int[] ids = {0, R.id.RelativeLayout_personalizzata_t4_documenti_grid_item_doc1,
                R.id.RelativeLayout_personalizzata_t4_documenti_grid_item_doc2,
                R.id.RelativeLayout_personalizzata_t4_documenti_grid_item_doc3};
        return rows().getChildAt(row).findViewById(ids[n]);
    }

    ImageView check(int row, int n) {
        int[] ids = {0, R.id.ImageView_personalizzata_t4_documenti_grid_item_check1,
                R.id.ImageView_personalizzata_t4_documenti_grid_item_check2};
        return (ImageView) rows().getChildAt(row).findViewById(ids[n]);
    }

    static File base() {
        Context app = RuntimeEnvironment.getApplication();
        // The app's files dir, then a folder named after the package, then documents_cache.
        return new File(app.getFilesDir(), app.getPackageName() + "/documents_cache");
    }

    static File cacheFile(String name) {
        return new File(base(), name);
    }

    static File docs(String dir, String name) {
        return new File(base(), dir + "/" + name);
    }

    static File store(String name) throws Exception {
        File f = docs("Docs", name);
        f.getParentFile().mkdirs();
        // Names in Docs carry an id prefix: 1_primavera.pdf is copied from DATA/primavera.pdf.
        Files.copy(new File(DATA, name.substring(name.indexOf('_') + 1)).toPath(), f.toPath());
        return f;
    }

    static void writeCache(String json, String validation) throws Exception {
        base().mkdirs();
        write(cacheFile("doc.json"), json);
        write(cacheFile("validation.bin"), validation);
    }

    static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The ETag the content server gives the catalog list. */
    static String etag() throws Exception {
        // Starts the server itself, because some tests call this before start(), for example to
        // write the cache.
        backend.Backend.start();
        HttpURLConnection c = (HttpURLConnection) new URL(URL_LIST).openConnection();
        String tag = c.getHeaderField("ETag");
        c.disconnect();
        return tag;
    }

    /** Waits until the AsyncTask in the owner's named field has finished. */
    static void waitTaskDone(Object owner, String field) throws Exception {
        // null as the earlier task, so any finished task in the field counts.
        AppDriver.waitFor(AppDriver.taskDone(owner, field, null));
    }

    /**
     * Lets the download write the whole file, then runs the main looper one task at a time: the
     * progress the bar shows must reach 100 before the download ends.
     */
    static boolean progressReaches100(ProgressBar bar, File temp, long length) throws Exception {
        // Waits, for up to 20 s, until the background download has written length bytes to the
        // temp file.
        long end = System.currentTimeMillis() + 20000;
        while (temp.length() < length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Runs the main looper one task at a time, sleeping when it is idle, for at most 500
        // rounds. Running tasks singly lets the test see progress at 100 before later posted work,
        // such as the end of the download, sets the bar back to 0.
        for (int i = 0; i < 500 && bar.getProgress() != 100; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        return bar.getProgress() == 100;
    }

    /** A user's pull from the top of a pull-to-refresh view, released past the header. */
}
