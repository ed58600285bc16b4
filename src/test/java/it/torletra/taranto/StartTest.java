/*
 * Checks the start-up behaviour of MainActivity and Splash_t1: one pager tab per navbar label, the
 * tab picked by a section extra, the push-consent dialog and what it stores in the GCMShared
 * preferences, action-bar areas that follow the current tab, analytics screen hits, and what back
 * and destruction do. Most tests open the app through AppDriver.start, then read state from views,
 * preferences, shadow dialogs or the tracker's recorded hits. reset runs before each test,
 * clearing the static download flag and the shadow dialog record so getLatestAlertDialog sees only
 * this test's dialogs.
 */
package it.torletra.taranto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;
import it.torletra.taranto.activities.Info_t1_detail;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.utils.FileManager;

/** The app's own start-up jobs: tabs, sections, push consent, action bar, analytics, back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The Robolectric application context, used for preferences, strings and file paths.
     */
    private Context app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.stiamo_scaricando = false;
        // After this reset, a null from getLatestAlertDialog means no dialog was shown in the
        // current test.
        ShadowAlertDialog.reset();
    }

    private static ViewPager pager(MainActivity main) {
        return (ViewPager) main.findViewById(R.id.ViewPager_personalizzata_main_pager);
    }


    private SharedPreferences gcmPrefs() {
        // Push consent and the registration id are kept in this private preferences file.
        return app.getSharedPreferences("GCMShared", Context.MODE_PRIVATE);
    }

    @Test
    public void splashOpensOneTabPerSectionAndTheShopFromTheServer() throws Exception {
        final MainActivity main = AppDriver.start(null);
        PagerAdapter adapter = pager(main).getAdapter();
        String[] labels = main.getResources().getStringArray(R.array.navbar_section_labels);
        // Exactly one tab per navbar label, each titled with its label in upper case.
        assertEquals(labels.length, adapter.getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i].toUpperCase(), adapter.getPageTitle(i));
        }
        assertEquals(0, pager(main).getCurrentItem());
        // The info tab's content arrives from the server asynchronously, so the test polls for a
        // shop name it expects to see.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View info = AppDriver.tab(main, 0).getView();
                return AppDriver.texts(info).contains("Bottega del Borgo");
            }
        });
    }

    @Test
    public void sectionExtraOpensItsTab() throws Exception {
        // The catalogs section opens tab index 5.
        assertEquals(5, pager(AppDriver.start("catalogs")).getCurrentItem());
    }

    @Test
    public void backOnTheSplashOpensNoMainScreen() throws Exception {
        // setup runs create, start and resume, so the splash is fully shown before back is
        // pressed.
        ActivityController<Splash_t1> splash = Robolectric.buildActivity(Splash_t1.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Waits 2.5 seconds and runs the looper so any delayed start would have fired; back must
        // leave no started activity.
        Thread.sleep(2500);
        AppDriver.idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void theSystemDestroyingTheMainScreenLeavesTheProcess() throws Exception {
        MainActivity main = AppDriver.start(null);
        AppDriver.lastController.pause().stop().destroy(); // as for a rotation: not finishing
        AppDriver.idle();
        // isFinishing being false is what separates a system destroy from the user closing the
        // screen.
        assertTrue(main.isDestroyed() && !main.isFinishing());
    }

    @Test
    public void pushConsentRegistersAndPostsTheDevice() throws Exception {
        AppDriver.start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button starts registration in the background, so the test polls until a
        // registration_id is stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !gcmPrefs().getString("registration_id", "").isEmpty();
            }
        });
        // The values posted to the backend must match the stored id and the device's SDK level and
        // model.
        Map<String, String> posted = Backend.lastRegistration();
        assertEquals(gcmPrefs().getString("registration_id", ""), posted.get("registration_id"));
        assertFalse(posted.get("device_id").isEmpty());
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), posted.get("android_version"));
        assertEquals(android.os.Build.MODEL, posted.get("device_model"));
    }

    @Test
    public void refusalIsKeptUntilANewAppVersion() throws Exception {
        AppDriver.start(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        // A refusal is stored as the literal registration_id value not_allowed.
        assertEquals("not_allowed", gcmPrefs().getString("registration_id", ""));

        ShadowAlertDialog.reset();
        AppDriver.start(null);
        // A second start with the refusal stored shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Setting the stored appVersion to 0 makes it differ from the running version, so the
        // dialog is shown again.
        gcmPrefs().edit().putInt("appVersion", 0).commit();
        AppDriver.start(null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void actionBarFollowsTheTabAndClosesPopups() throws Exception {
        MainActivity main = AppDriver.start(null);
        ViewPager pager = pager(main);
        View rss = AppDriver.bar(main, R.id.filter_rss_area);
        View sedi = AppDriver.bar(main, R.id.sedi_tools);
        View vetrina = AppDriver.bar(main, R.id.RelativeLayout_personalizzata_t1_ab_filter_area_vetrina);
        View download = AppDriver.bar(main, R.id.LinearLayout_personalizzata_t1_ab_download_area);

        // Tab 1 shows the rss filter, tab 3 the sedi tools, tab 4 the vetrina filter; each tab
        // hides the other tabs' areas.
        pager.setCurrentItem(1);
        AppDriver.idle();
        assertEquals(View.VISIBLE, rss.getVisibility());
        assertTrue(sedi.getVisibility() != View.VISIBLE && vetrina.getVisibility() != View.VISIBLE);

        pager.setCurrentItem(3);
        AppDriver.idle();
        assertEquals(View.VISIBLE, sedi.getVisibility());
        assertTrue(rss.getVisibility() != View.VISIBLE);

        pager.setCurrentItem(4);
        AppDriver.idle();
        assertEquals(View.VISIBLE, vetrina.getVisibility());
        View filter = AppDriver.bar(main, R.id.ImageView_personalizzata_t1_ab_filter_btn_vetrina);
        // Each click on the filter button toggles its popup: open, closed, open again.
        filter.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        filter.performClick();
        assertFalse(popup.isShowing());
        filter.performClick();
        assertTrue(popup.isShowing());

        // With the download flag set, tab 5 shows the download area; moving there also closes the
        // open popup and deselects the filter.
        MainActivity.stiamo_scaricando = true;
        pager.setCurrentItem(5);
        AppDriver.idle();
        assertFalse(popup.isShowing());
        assertFalse(filter.isSelected());
        assertEquals(View.VISIBLE, download.getVisibility());
        // Tab 6 hides the download area even though the flag is still true.
        pager.setCurrentItem(6);
        AppDriver.idle();
        assertTrue(download.getVisibility() != View.VISIBLE);
    }

    @Test
    public void analyticsSeeTheAppAndADetailScreenOpenAndClose() throws Exception {
        // Hits already recorded before this test are skipped by index, so only this test's screens
        // are checked.
        int before = EasyTracker.getInstance(app).getHits().size();
        MainActivity main = AppDriver.start(null);
        // Pausing and stopping each controller is what is expected to produce the closed hits.
        AppDriver.lastController.pause().stop();
        // The expand button leaves an intent that the test starts itself as Info_t1_detail.
        main.findViewById(R.id.ImageView_personalizzata_t1_info_master_expand_btn).performClick();
        AppDriver.startActivity(Info_t1_detail.class, shadowOf(main).getNextStartedActivity());
        AppDriver.lastController.pause().stop();
        List<String> screens = new ArrayList<String>();
        List<Map<String, String>> hits = EasyTracker.getInstance(app).getHits();
        for (Map<String, String> hit : hits.subList(before, hits.size())) {
            // &cd is the screen-name parameter of each hit.
            screens.add(hit.get("&cd"));
        }
        // The detail screen name is built from the upper-cased section label.
        String detail = "La sezione " + app.getString(R.string.info_detail_section_label).toUpperCase();
        assertTrue(screens.toString(), screens.containsAll(Arrays.asList("L'app è stata appena aperta!",
                "L'app è stata appena chiusa!", detail + " è stata appena aperta!", detail + " è stata appena chiusa!")));
        TackerHelper.pushbtnClickedEvent(main, "Mappa");
        // &el is the event label of the most recent hit.
        assertEquals("Mappa", hits.get(hits.size() - 1).get("&el"));
    }

    @Test
    public void backRemovesTheEmptySharingFolderAndCloses() throws Exception {
        MainActivity main = AppDriver.start(null);
        // Start-up is expected to have created the picture directory; back must delete it while it
        // is empty and finish the activity.
        File dir = new FileManager().getOrCreatePictureDirectory(app.getPackageName());
        assertTrue(dir.isDirectory());
        main.onBackPressed();
        assertFalse(dir.exists());
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineStartAfterAnEmptyAnswerShowsTheEmptyText() throws Exception {
        // A cached news file holding lista_vuota is what an earlier empty answer leaves; offline,
        // the infos tab must then show its no-elements text.
        new FileManager().writeJSONToFile("lista_vuota",
                app.getFilesDir() + "/" + app.getPackageName() + "/news_cache/", "news.json");
        AppDriver.online(false);
        MainActivity main = AppDriver.start("infos");
        View noElem = main.findViewById(R.id.TextView_personalizzata_t1_news_master_no_elem);
        assertNotNull(noElem);
        assertEquals(View.VISIBLE, noElem.getVisibility());
    }
}
