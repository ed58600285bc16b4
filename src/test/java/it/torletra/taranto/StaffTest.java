/*
 * Drives the staff tab of MainActivity (pager tab 6) through AppDriver and checks what it shows:
 * the services pager and lawyer list built from the server answer or from the staff.json cache,
 * the detail activity opened from a row, and its CV row, which downloads a PDF into the section's
 * Docs folder. Each test first calls start with the row count it expects, which blocks until the
 * list has that many children, so fragment and staff can then read the live view. openDetail takes
 * the intent that a row click leaves on main and starts the detail activity from it.
 */
package it.torletra.taranto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.artifex.mupdflib.MuPDFActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import it.torletra.taranto.activities.Staff_t1_detail;
import it.torletra.taranto.models.Lawyer;

/** Staff tab (position 6): services pager, staff list, the staff detail and its CV row. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {

    /**
     * Set by start; fragment, staff and openDetail all read through this activity, so start must
     * run before any of them.
     */
    MainActivity main;

    @Before
    public void reset() {
        // Both flags are static, so each test clears them itself instead of depending on an
        // earlier test having ended its download.
        MainActivity.stiamo_scaricando = false;
        Staff_t1_detail.stiamo_scaricando = false;
    }

    @Test
    public void servicesPagerAndStaffListFromServer() throws Exception {
        // The server answer is expected to give two lawyers; start returns only once both rows are
        // in the list.
        start(2);
        View page = fragment().getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.service_pager_area).getVisibility());
        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        // Three services fit on one page. The fourth slot is INVISIBLE rather than GONE, as
        // checked below, and the five services in the cached test need two pages.
        assertEquals(1, pager.getAdapter().getCount());
        // The indicator must be bound to this very pager instance, so assertFieldIs compares its
        // private mViewPager field by identity.
        assertFieldIs(pager, page.findViewById(R.id.indicator), "mViewPager");
        View services = pager.getChildAt(0);
        assertEquals(Arrays.asList("Diritto civile", "Diritto di famiglia", "Recupero crediti"), AppDriver.texts(services));
        assertEquals(View.VISIBLE, services.findViewById(R.id.ck_3).getVisibility());
        assertEquals(View.INVISIBLE, services.findViewById(R.id.ck_4).getVisibility());
        assertEquals(Arrays.asList("Avv. Maria Rossi", "Titolare", "m.rossi@studiolegale.example"), AppDriver.texts(staff().getChildAt(0)));
        assertEquals(Arrays.asList("Avv. Luca Bianchi", "Collaboratore", "l.bianchi@studiolegale.example"), AppDriver.texts(staff().getChildAt(1)));
        // The photo arrives asynchronously through the image loader; waitPhoto polls until a
        // drawable wider than the placeholder is set.
        waitPhoto((ImageView) staff().getChildAt(1).findViewById(R.id.img_photo_dipendente));
        // The raw server body must be cached byte for byte in staff_cache/staff.json, decoded as
        // UTF-8 on both sides before comparing.
        assertEquals(new String(Files.readAllBytes(new File("stubs/backend/data/api/v1/YOUR_APP_ID/lawyer").toPath()), "UTF-8"),
                new String(Files.readAllBytes(new File(base("staff_cache"), "staff.json").toPath()), "UTF-8"));
    }

    @Test
    public void cachedStaffShownOfflineThenPullToRefreshReloads() throws Exception {
        // The cache is written before the app starts so the offline start has something to show;
        // mkdirs is needed because the section folder does not yet exist in a fresh test.
        File cache = base("staff_cache");
        cache.mkdirs();
        // Five services and one collaborator: the services fill two pager pages and the lawyer
        // gives one row, while the server answer that replaces them has two lawyers and three
        // services.
        DocumentiTest.write(new File(cache, "staff.json"), "{\"services\":[\"a\",\"b\",\"c\",\"d\",\"e\"],\"lawyer_collaborators\":[{"
                + "\"name\":\"Avv. In Cache\",\"role\":\"Socio\",\"emails\":[],\"phones\":[],\"description\":\"x\","
                + "\"curriculum_url\":\"/uploads/staff/cv_rossi.pdf\",\"curriculum_file_size\":1,"
                + "\"photo_url\":\"/uploads/staff/rossi.png\",\"photo_preview_url\":\"/uploads/staff/rossi_thumb.png\"}]}");
        // With the network off, start(1) can only be satisfied from the cache written above.
        AppDriver.online(false);
        start(1);
        assertEquals(Arrays.asList("Avv. In Cache", "Socio"), AppDriver.texts(staff().getChildAt(0)));
        // a view built again for the same fragment shows the cached entries once
        AppDriver.rebuildView(fragment());
        // Rebuilding must not append the cached lawyer a second time: still one row, not two.
        assertEquals(1, staff().getChildCount());
        ViewPager pager = (ViewPager) fragment().getView().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        AppDriver.online(true);
        // Back online, a pull on the scroll view triggers the fragment's load_task; the helper
        // gets that field name so it can wait for the task to end.
        AppDriver.pullToBackgroundEnd(fragment().getView().findViewById(R.id.ScrollView1), fragment(), "load_task");
        // the answer is parsed, but the row shown still opens its own lawyer
        staff().getChildAt(0).performClick();
        // The click happens before the list is rebuilt, so the intent still carries the cached
        // lawyer even though the fresh answer is parsed.
        assertEquals("Avv. In Cache", ((Lawyer) shadowOf(main).getNextStartedActivity().getSerializableExtra("lawyer_item")).getName());
        // Replacing the rows happens later on the UI thread, so the test polls for two rows
        // instead of checking at once.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return staff().getChildCount() == 2;
            }
        });
        assertEquals("Avv. Maria Rossi", AppDriver.texts(staff().getChildAt(0)).get(0));
        // The pager read before the refresh is the same instance, and its adapter now reports a
        // single page for the three server services.
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void detailShowsProfileMailDialerAndExpandablePanel() throws Exception {
        start(2);
        Staff_t1_detail detail = openDetail(0);
        assertEquals("Avv. Maria Rossi", text(detail, R.id.name_dipendente));
        assertEquals("Titolare", text(detail, R.id.rule_label));
        assertTrue(text(detail, R.id.description).startsWith("Iscritta all'Ordine"));
        waitPhoto((ImageView) detail.findViewById(R.id.detail_photo));
        ViewGroup rows = (ViewGroup) detail.findViewById(R.id.value);
        // Four rows: the CV row at index 0, then contact rows, where index 1 is the e-mail and
        // index 3 the phone, as the clicks below show.
        assertEquals(4, rows.getChildCount());

        rows.getChildAt(1).findViewById(R.id.txt_contact).performClick();
        // Mail goes through a chooser; the real ACTION_SEND intent sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"m.rossi@studiolegale.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        rows.getChildAt(3).findViewById(R.id.txt_contact).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is dialled as written, space included, so the tel: Uri is compared whole.
        assertEquals(Uri.parse("tel:333 1234567"), dial.getData());

        View handle = detail.findViewById(R.id.tasto_di_estensione);
        // Heights are in pixels: the closed panel is 144dp, for example 288px at density 2.0 after
        // Math.round.
        float dp = detail.getResources().getDisplayMetrics().density;
        // settle advances the main looper by 100ms, so layout or animation work posted for the
        // panel has run before heights are read.
        settle();
        assertEquals(Math.round(144 * dp), rows.getHeight());
        handle.performClick();
        settle();
        assertTrue(handle.isSelected());
        int all = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            all += rows.getChildAt(i).getHeight();
        }
        // Opened, the panel is exactly the sum of its rows, and that sum exceeds the closed
        // height, which is why this lawyer's panel has a handle.
        assertTrue(all > Math.round(144 * dp));
        assertEquals(all, rows.getHeight());
        handle.performClick();
        settle();
        assertFalse(handle.isSelected());
        // A second click closes the panel back to 144dp and clears the handle's selection.
        assertEquals(Math.round(144 * dp), rows.getHeight());

        // three rows fit the closed panel: no handle
        Staff_t1_detail second = openDetail(1);
        assertEquals(3, ((ViewGroup) second.findViewById(R.id.value)).getChildCount());
        // The handle is looked up inside expandablePanel, so a view with the same id elsewhere in
        // the layout cannot satisfy the check.
        assertNull(second.findViewById(R.id.expandablePanel).findViewById(R.id.tasto_di_estensione));
    }

    @Test
    public void cvRowDownloadsWithProgressThenOpensTheStoredCv() throws Exception {
        start(2);
        Staff_t1_detail detail = openDetail(0);
        View cv = ((ViewGroup) detail.findViewById(R.id.value)).getChildAt(0);
        ViewSwitcher ws = (ViewSwitcher) cv.findViewById(R.id.ViewSwitcher1);
        final ImageView check = (ImageView) cv.findViewById(R.id.cecchk_doc);
        // The size label is in megabytes with one decimal, so a small CV reads 0.0.
        assertEquals("(0.0Mb)", ((TextView) cv.findViewById(R.id.cv_size)).getText().toString());
        assertEquals(View.GONE, check.getVisibility());
        // A click on a CV not yet stored starts the download and flips the switcher to its
        // progress child, index 1.
        cv.performClick();
        assertEquals(1, ws.getDisplayedChild());
        assertEquals("cv_rossi.pdf", ((TextView) cv.findViewById(R.id.titolo_doc_dwn)).getText().toString());
        // Progress must reach 100 while the bytes land in DocsTemp; 604 is the byte count expected
        // for this CV.
        assertTrue(DocumentiTest.progressReaches100((ProgressBar) cv.findViewById(R.id.progressBar1),
                new File(base("staff_cache"), "DocsTemp/cv_rossi.pdf"), 604));
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return check.getVisibility() == View.VISIBLE;
            }
        });
        // When complete, the file sits under Docs rather than DocsTemp, the switcher is back on
        // child 0, and the static flag is cleared.
        File stored = new File(base("staff_cache"), "Docs/cv_rossi.pdf");
        assertEquals(604, stored.length());
        assertEquals(0, ws.getDisplayedChild());
        assertFalse(Staff_t1_detail.stiamo_scaricando);
        // A second click on a stored CV opens it in MuPDFActivity with a file Uri instead of
        // downloading again.
        cv.performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.fromFile(stored), open.getData());
    }

    @Test
    public void cvSentWithoutContentLengthIsStoredToo() throws Exception {
        // The JDK server is given a response length of 0, so it sends the body chunked with no
        // Content-Length header.
        byte[] pdf = Files.readAllBytes(new File("stubs/backend/data/uploads/staff/cv_rossi.pdf").toPath());
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        chunked.createContext("/", ex -> { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write(pdf); ex.close(); });
        chunked.start();
        start(2);
        staff().getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Lawyer rossi = (Lawyer) intent.getSerializableExtra("lawyer_item");
        // The lawyer taken from the row's intent is pointed at the local server and put back into
        // the same intent, so the detail downloads from there.
        rossi.setCVurl("http://127.0.0.1:" + chunked.getAddress().getPort() + "/cv_rossi.pdf");
        Staff_t1_detail detail = AppDriver.startActivity(Staff_t1_detail.class, intent.putExtra("lawyer_item", rossi));
        View cv = ((ViewGroup) detail.findViewById(R.id.value)).getChildAt(0);
        cv.performClick();
        // Without Content-Length the total size is unknown in advance, so success is judged by the
        // check mark and then by the stored length matching the served bytes.
        AppDriver.waitFor(() -> cv.findViewById(R.id.cecchk_doc).getVisibility() == View.VISIBLE);
        assertEquals(pdf.length, new File(base("staff_cache"), "Docs/cv_rossi.pdf").length());
        chunked.stop(0);
    }

    @Test
    public void cvCancelStopsTheDownloadInTheRow() throws Exception {
        start(2);
        // The second lawyer's CV (cv_bianchi.pdf) is used, a different file from the one the other
        // tests store.
        Staff_t1_detail detail = openDetail(1);
        View cv = ((ViewGroup) detail.findViewById(R.id.value)).getChildAt(0);
        ViewSwitcher ws = (ViewSwitcher) cv.findViewById(R.id.ViewSwitcher1);
        cv.performClick();
        assertEquals(1, ws.getDisplayedChild());
        // Cancel flips the switcher back to child 0 and clears the flag at once, before the
        // background task has ended.
        cv.findViewById(R.id.canc_dwn).performClick();
        assertEquals(0, ws.getDisplayedChild());
        assertFalse(Staff_t1_detail.stiamo_scaricando);
        // Waiting for the detail's download_dock_task makes the checks below see the state after
        // the task ended: nothing stored, no check mark, switcher unchanged.
        DocumentiTest.waitTaskDone(detail, "download_dock_task");
        assertFalse(new File(base("staff_cache"), "Docs/cv_bianchi.pdf").exists());
        assertEquals(View.GONE, cv.findViewById(R.id.cecchk_doc).getVisibility());
        assertEquals(0, ws.getDisplayedChild());
    }

    // ---- helpers

    void start(final int people) throws Exception {
        // The lawyer section extra opens the app on the staff tab.
        main = AppDriver.start("lawyer");
        // Polls until the row count equals people; callers pass 2 for the server answer and 1 for
        // the cache.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return staff().getChildCount() == people;
            }
        });
    }

    Fragment fragment() {
        return AppDriver.tab(main, 6);
    }

    LinearLayout staff() {
        return (LinearLayout) fragment().getView().findViewById(R.id.lista_dipendenti);
    }

    Staff_t1_detail openDetail(int i) {
        staff().getChildAt(i).performClick();
        // Under Robolectric the click does not launch anything; the test takes the recorded
        // intent, checks it targets the detail, and starts it itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Staff_t1_detail.class.getName(), intent.getComponent().getClassName());
        return AppDriver.startActivity(Staff_t1_detail.class, intent);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static File base(String section) {
        Context app = RuntimeEnvironment.getApplication();
        // Each section keeps its files under filesDir/<package>/<section>, for example staff_cache
        // holding staff.json, Docs and DocsTemp.
        return new File(app.getFilesDir(), app.getPackageName() + "/" + section);
    }

    /** Waits for the image loader to put the server's photo (larger than the 48px placeholder). */
    static void waitPhoto(final ImageView v) throws Exception {
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A null drawable means nothing is set yet; a width over 48 tells the loaded photo
                // from the placeholder.
                return v.getDrawable() != null && v.getDrawable().getIntrinsicWidth() > 48;
            }
        });
    }

    static void assertFieldIs(Object expected, Object owner, String field) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        // Identity, not equals: the field must hold the same object.
        assertTrue(expected == f.get(owner));
    }

    static void settle() {
        // idleFor moves the paused main looper's clock on by 100ms and runs whatever falls due,
        // including delayed work posted by clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
