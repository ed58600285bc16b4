package it.torletra.taranto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
}
