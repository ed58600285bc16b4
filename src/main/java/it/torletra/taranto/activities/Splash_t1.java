/*
 * Shows a full-screen splash image for about two seconds, then opens MainActivity with a "section"
 * extra and finishes. onCreate stretches the portrait or landscape drawable to the screen size,
 * loads four typefaces into static fields that other screens read, and starts a timer thread.
 * onPause and onResume toggle a volatile flag that stops the count while the screen is in the
 * background.
 */
package it.torletra.taranto.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import it.torletra.taranto.MainActivity;
import it.torletra.taranto.R;

public class Splash_t1 extends Activity {
	/**
	 * Set in every onCreate and read by other activities such as the RSS detail screen. They are
	 * null until a splash has run in the process.
	 */
	public static Typeface HELVETICA_REGULAR, HELVETICA_BOLD, TAHOMA, TAHOMA_BOLD;
	private int display_x, display_y;
	Bitmap splash;
	ImageView img;
	/**
	 * The count grows only during unpaused 100 ms ticks, so splashTime 2000 needs 20 such ticks.
	 */
	private long ms=0;
	private long splashTime=2000;
	/**
	 * Volatile because the UI thread writes these flags and the timer thread reads them.
	 */
	private volatile boolean splashActive = true;
	private volatile boolean paused=false;
	private String section;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.personalizzata_activity_splash);  
        section=getIntent().getStringExtra("section");
        
        img=(ImageView) findViewById(R.id.ImageView_personalizzata_splash_image);
        inizializeScreenDimension();    
        try {
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				// display_y goes in as the new height and display_x as the new width. Any decode
				// or scaling exception is swallowed and leaves the ImageView without the bitmap.
				splash = getResizedBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.splash_personalizzata_t1_splash_portrait),display_y, display_x);
			}
			else{
				splash = getResizedBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.splash_personalizzata_t1_splash_landscape),display_y, display_x);
			}	
			img.setImageBitmap(splash);
        } catch (Exception e) {
        }
        
        TAHOMA = Typeface.createFromAsset(this.getAssets(), "fonts/Tahoma.ttf");
        TAHOMA_BOLD = Typeface.createFromAsset(this.getAssets(), "fonts/Tahoma-Bold.ttf");
        HELVETICA_BOLD = Typeface.createFromAsset(this.getAssets(), "fonts/HelveticaNeueBold.ttf");
		HELVETICA_REGULAR = Typeface.createFromAsset(this.getAssets(), "fonts/HelveticaNeue.ttf");
        
        Thread mythread = new Thread() {
            @Override
            public void run() {
                try {
                    // Paused time does not count. If the app is paused at 700 ms, ms stays at 700
                    // while the loop keeps sleeping, and after resume 13 more ticks are needed.
                    while (splashActive && ms < (splashTime)) {
                        if(!paused) ms=ms+100;
                        sleep(100);
                    }
                } catch(Exception e) {}
                finally {
                	// This runs in finally, so MainActivity still starts if the sleep is
                	// interrupted, unless the splash was destroyed (left or recreated).
                	if(!splashActive) return;
                	Intent intent=new Intent(Splash_t1.this,MainActivity.class);
                	if(section!=null){
                		intent.putExtra("section",section);
                	}
                	else{
                		// With no section in the launching intent, "shops" is forwarded.
                		intent.putExtra("section","shops"); 
                	}
               		startActivity(intent);
            		finish();
                }
            }
          };
          mythread.start();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		paused=true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused=false;
	}

	@Override
	protected void onDestroy() {
		// Ends the wait without opening MainActivity: the user left, or a new instance took over.
		splashActive=false;
		super.onDestroy();
	}
    
	/**
	 * Width and height are scaled separately, so the aspect ratio is not kept. A 1080x1920 image
	 * shown on a 720x1440 screen is scaled by 0.667 across and 0.75 down.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		
		Bitmap resizedBitmap = Bitmap.createBitmap(
		bm, 0, 0, width, height, matrix, true);
		
		return resizedBitmap;
		}
	
	@SuppressLint("NewApi")
	private void inizializeScreenDimension() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();        
        Point size = new Point();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	display.getSize(size);
            display_x = size.x;
            display_y =size.y;  
        } else {
        	display_x= display.getWidth();  
        	display_y=display.getHeight();
        } 
	}
}
