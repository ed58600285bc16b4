package it.torletra.taranto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import it.torletra.taranto.activities.Splash_t1;

/**
 * Starts the app as a device would (Splash_t1, then the MainActivity it opens) against the
 * content server stand-in, and waits for the background work that the screens start.
 */
public final class AppDriver {

    /** The controller of the activity last set up, to drive its lifecycle further. */
    public static ActivityController<? extends Activity> lastController;

    private AppDriver() {}

    /** Launches Splash_t1 (with the section extra when not null) and the MainActivity it opens. */
    public static MainActivity start(String section) throws Exception {
        Backend.start();
        Intent splashIntent = new Intent();
        if (section != null) {
            splashIntent.putExtra("section", section);
        }
        final Activity splash = Robolectric.buildActivity(Splash_t1.class, splashIntent).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(splash).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return startActivity(MainActivity.class, next[0]);
    }

    /** Creates, starts, resumes and shows an activity for an intent the app started. */
    public static <T extends Activity> T startActivity(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        lastController = controller;
        idle();
        return controller.get();
    }

    /** The fragment the main pager shows at that position. */
    public static Fragment tab(MainActivity main, int position) {
        return main.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.ViewPager_personalizzata_main_pager + ":" + position);
    }

    /** Destroys the fragment's view and builds it again, as a detach and attach do; the instance stays. */
    public static void rebuildView(Fragment f) {
        f.getFragmentManager().beginTransaction().detach(f).commitNow();
        f.getFragmentManager().beginTransaction().attach(f).commitNow();
        idle();
    }

    /** A data folder for the content server (point backend.data at it) that holds only the file at path, with that content. */
    public static File dataWith(String path, String content) throws Exception {
        File data = Files.createTempDirectory("data").toFile(), f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background threads go on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Lays a view out at a phone's size, as a device's layout pass would. */
    public static <V extends View> V laidOut(V v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1800);
        return v;
    }

    /** Pulls a pull-to-refresh view down past its header and lets go, as a finger would. */
    public static <P extends View> P pull(P p) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        laidOut(p);
        long t = SystemClock.uptimeMillis();
        float[] ys = {50, 150, 52, 1500};
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        for (float y : ys) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 1500, 0));
        return p;
    }

    /** A view of the activity's own action bar layout. */
    public static View bar(AppCompatActivity a, int id) {
        return a.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** The intent the activity, or else the app, started last; fails when there is none. */
    public static Intent nextStarted(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (i == null) {
            throw new AssertionError("no activity started");
        }
        return i;
    }

    /** The AsyncTask held in the owner's named field. */
    public static AsyncTask<?, ?, ?> task(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (AsyncTask<?, ?, ?>) f.get(owner);
    }

    /** The task in the owner's named field is one other than {@code before} and has finished. */
    public static Callable<Boolean> taskDone(final Object owner, final String field, final AsyncTask<?, ?, ?> before) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                AsyncTask<?, ?, ?> t = task(owner, field);
                return t != null && t != before && t.getStatus() == AsyncTask.Status.FINISHED;
            }
        };
    }

    /**
     * Pulls, then runs the main looper only until the refresh has put a new task in the owner's
     * field, and waits for that task's background work: its onPostExecute is still to come.
     */
    public static AsyncTask<?, ?, ?> pullToBackgroundEnd(View p, Object owner, String field) throws Exception {
        AsyncTask<?, ?, ?> before = task(owner, field), t;
        pull(p);
        for (int i = 0; (t = task(owner, field)) == before; i++) {
            if (i == 1000) {
                throw new AssertionError("the pull started no load");
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        t.get();
        return t;
    }

    private static long fixTime = System.currentTimeMillis();

    /** Gives the device a GPS fix at that place, newer than any before it. */
    public static void deviceAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(fixTime += 1000);
        shadowOf(lm).simulateLocation(l);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Whether the device has a connected network. */
    public static boolean online() {
        NetworkInfo i = connectivity().getActiveNetworkInfo();
        return i != null && i.isConnected();
    }

    /** Connects the device to a network, or takes it off. */
    public static void online(boolean on) {
        shadowOf(connectivity()).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
