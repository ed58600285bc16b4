package it.torletra.taranto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start command (mvn -q test -Dtest=StartApp, -Dsection=NAME optional): opens the app
 * on the content server stand-in, prints each tab's title and the texts it shows, and saves a
 * screenshot of each tab under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = AppDriver.start(System.getProperty("section"));
        ViewPager pager = (ViewPager) main.findViewById(R.id.ViewPager_personalizzata_main_pager);
        File dir = new File("target/screens");
        dir.mkdirs();
        int count = pager.getAdapter().getCount();
        int first = pager.getCurrentItem();
        for (int n = 0; n < count; n++) {
            int i = (first + n) % count;
            pager.setCurrentItem(i, false);
            AppDriver.idle();
            Thread.sleep(1500);
            AppDriver.idle();
            View root = main.getWindow().getDecorView();
            System.out.println("== " + pager.getAdapter().getPageTitle(i));
            View page = AppDriver.tab(main, i).getView();
            for (String t : AppDriver.texts(page)) {
                System.out.println("   " + t);
            }
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            FileOutputStream out = new FileOutputStream(new File(dir, "tab" + i + ".png"));
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
    }
}
