package it.torletra.taranto;

import android.app.Application;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The application the tests run with (robolectric.properties). After each test it waits for the
 * background work the test left running (the other tabs' loads, image loads): work that ended
 * after Robolectric reset the main looper would post its result into the next test's setup,
 * where no activity thread is there to run it.
 */
public class SettlingApplication extends Application implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {}

    @Override
    public void prepareTest(Object test) {}

    @Override
    public void afterTest(Method method) {
        List<ThreadPoolExecutor> pools = new ArrayList<ThreadPoolExecutor>();
        pools.add((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        Object engine = field(ImageLoader.getInstance(), "engine");
        for (String name : new String[] {"taskExecutor", "taskExecutorForCachedImages", "taskDistributor"}) {
            Object pool = engine == null ? null : field(engine, name);
            if (pool instanceof ThreadPoolExecutor) pools.add((ThreadPoolExecutor) pool);
        }
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 2 && System.currentTimeMillis() < end) {
            quiet = busy(pools) ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean busy(List<ThreadPoolExecutor> pools) {
        for (ThreadPoolExecutor p : pools) {
            if (p.getActiveCount() > 0 || !p.getQueue().isEmpty()) return true;
        }
        return false;
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
