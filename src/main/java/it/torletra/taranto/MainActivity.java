/*
 * Runs the app's tabbed main screen: a ViewPager filled by NavigationAdapter, with a
 * TabPageIndicator whose page changes show or hide action-bar controls and close the three popups
 * handed to the fragments at positions 1, 3 and 4. onCreate also configures the shared ImageLoader
 * and the Facebook library, then asks for push-notification consent when no usable registration is
 * stored. Either the refusal or the GCM registration ID is kept in the "GCMShared" preferences
 * together with the app version code, and getRegistrationId treats it as stale once that code
 * changes. The section name from the launching intent picks the first page once the window is
 * attached.
 */
package it.torletra.taranto;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.SessionDefaultAudience;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LargestLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.fragments.Documenti_t4_master;
import it.torletra.taranto.fragments.Eventi_t1_master;
import it.torletra.taranto.fragments.Gallery_t1_master;
import it.torletra.taranto.fragments.Info_t1_master;
import it.torletra.taranto.fragments.News_t1_master;
import it.torletra.taranto.fragments.Rss_t1_master;
import it.torletra.taranto.fragments.Sedi_t4_master;
import it.torletra.taranto.fragments.Staff_t1_master;
import it.torletra.taranto.fragments.Vetrina_t1_master;
import it.torletra.taranto.gcm.ServerUtilities;
import it.torletra.taranto.gcm.UUIDGenerator;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.widgets.Popup;
import it.torletra.taranto.widgets.PopupItem;
import it.torletra.taranto.widgets.PopupSedi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends ActionBarActivity{
	/**
	 * Alias for the activity, so the anonymous listeners, the AsyncTask and NavigationAdapter can
	 * pass the activity where their own this would be the inner object.
	 */
	private Context ctx = this;
	/**
	 * pop_up is given to position 4, pop_up_feed to position 1 and pop_up_sedi to position 3;
	 * every page change closes them. all is the single "Tutti" item added to both Popup instances.
	 */
	private Popup pop_up, pop_up_feed; private PopupSedi pop_up_sedi; private PopupItem all;
	/**
	 * Preferences file name used both in onCreate and in getGCMPreferences, so the dialog check
	 * and the stored registration read the same file.
	 */
	private static final String SharedPrefName="GCMShared";
	/**
	 * Variabili utilizzate per il download di immagini 
	 */
	public static boolean stiamo_scaricando = false;
	/**
	 * Variabili utilizzate per la gestione del GCM
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * Request code under which the Play services error dialog is shown.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Kept so that onDestroy can cancel a registration still running.
     */
    private AsyncTask<Void, Void, String> mRegisterTask;
    /**
     * Holds "" when nothing is registered, "not_allowed" after the user refuses, or the GCM ID
     * once registration succeeds; written both on the UI thread and by the background task.
     */
    public static String regid;
  
    

    /**
	 * Variabili dedicate per la definizione delle sezioni
	 */
    private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Key of the stored registration; the app version code is stored beside it under
	 * PROPERTY_APP_VERSION.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	
	/**
	 * Static, so every instance shares them. CONTENT's length sets the page count and supplies the
	 * tab titles; ICONS is indexed by page position.
	 */
	private static String[] CONTENT;
	private static TypedArray ICONS;
	private FileManager fm;

	/**
	 * Inizializzo le singole sezioni al lancio della APP
	 */
	private void initNavbarSection(){
		// Must run before the adapter is created, because getCount and getPageTitle read CONTENT.
		CONTENT = getResources().getStringArray(R.array.navbar_section_labels);
		// The array an earlier instance obtained (for example before a rotation) is given back.
		if (ICONS != null) ICONS.recycle();
		ICONS   = getResources().obtainTypedArray(R.array.navbar_sections_icons);
	}
	
	
	/**
	 * Shown only on pages handled by the default branch of onPageSelected, and only while
	 * stiamo_scaricando is true.
	 */
	LinearLayout download_area;
	LinearLayout sedi_actions;
	RelativeLayout filter_area, rss_filter_area;
	ImageView show_pop_up;
	private TextView section_title;
	private ViewPager pager;
	/**
	 * Section name passed by the splash screen; mapped to a page index in onAttachedToWindow.
	 */
	String section;
	SharedPreferences prefs;

	/**
	 * Variabili dedicate per la lettura della dimensione dello schermo
	 */
    public static int display_x, display_y;

    /**
     *Parametri di autenticazione con Facebook
     */
	Permission[] permissions = new Permission[] { Permission.PUBLIC_PROFILE,
			Permission.USER_GROUPS, Permission.USER_BIRTHDAY,
			Permission.USER_LIKES, Permission.USER_PHOTOS,
			Permission.USER_VIDEOS, Permission.USER_FRIENDS,
			Permission.USER_EVENTS, Permission.USER_VIDEOS,
			Permission.USER_RELATIONSHIPS, Permission.READ_STREAM,
			Permission.PUBLISH_ACTION };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs' fragments are not restored from the saved state: the pager builds each one
		// through its newInstance, which hands it the action bar and the popups that it needs.
		super.onCreate(null);

		initNavbarSection();
		
		setContentView(R.layout.personalizzata_activity_main);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The custom view holds the title, the download area, the showcase filter, the RSS filter
		// and the venue tools, all looked up below through getCustomView.
		getSupportActionBar().setCustomView(R.layout.personalizzata_t1_ab_download_form);
		// Fills the static display_x and display_y before any fragment is built.
		inizializeScreenDimension();
		/**
		 * Assegno il parametro "section" ricevuto dalla splash screen
		 * che contiene il nome della sezione
		 */
		section = getIntent().getStringExtra("section");
		FragmentPagerAdapter adapter = new NavigationAdapter(getSupportFragmentManager());
		pager = (ViewPager)findViewById(R.id.ViewPager_personalizzata_main_pager);
		pager.setAdapter(adapter);
		
		// Keeps up to 11 pages on each side of the current one alive with their views, so moving
		// between tabs does not rebuild them.
		pager.setOffscreenPageLimit(11);

		sedi_actions = (LinearLayout)getSupportActionBar().getCustomView().findViewById(R.id.sedi_tools);
		rss_filter_area = (RelativeLayout)getSupportActionBar().getCustomView().findViewById(R.id.filter_rss_area);
		
		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.TabPageIndicator_personalizzata_main_indicator);
		indicator.setViewPager(pager);
		// TabPageIndicator takes over the pager's page-change callbacks and forwards them here.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			
			@Override
			public void onPageSelected(int position) {
				// Each branch sets the visibility of the four action-bar areas for the new page
				// and closes every popup. The download area changes only while stiamo_scaricando
				// is true: positions 1, 2, 3, 4 and 6 hide it, and the default branch shows it
				// again. For example, selecting position 3 shows only sedi_actions.
				switch (position) {
				/**
				 * In base al fragment che il ViewPager va a presentare nell'action bar vengono prepresentati i vari menu a tendina
				 */
				// RSS
				case 1:	if(stiamo_scaricando)
							download_area.setVisibility(View.INVISIBLE);
						rss_filter_area.setVisibility(View.VISIBLE);
						sedi_actions.setVisibility(View.INVISIBLE);
						filter_area.setVisibility(View.INVISIBLE);
						pop_up.noShow();
						pop_up_feed.noShow();
						pop_up_sedi.noShow();
						show_pop_up.setSelected(false);
						break;
				// Eventi
				case 2:if(stiamo_scaricando)
							download_area.setVisibility(View.INVISIBLE);
						rss_filter_area.setVisibility(View.INVISIBLE);
						sedi_actions.setVisibility(View.INVISIBLE);
						filter_area.setVisibility(View.INVISIBLE);
						pop_up.noShow();
						pop_up_feed.noShow();
						pop_up_sedi.noShow();
						show_pop_up.setSelected(false);
						break;
				// Sedi
				case 3:if(stiamo_scaricando)
							download_area.setVisibility(View.INVISIBLE);
						rss_filter_area.setVisibility(View.INVISIBLE);
						sedi_actions.setVisibility(View.VISIBLE);
						filter_area.setVisibility(View.INVISIBLE);
						pop_up.noShow();
						pop_up_feed.noShow();
						pop_up_sedi.noShow();
						show_pop_up.setSelected(false);
						break;

				// Vetrina
				case 4:if(stiamo_scaricando)
							download_area.setVisibility(View.INVISIBLE);
						rss_filter_area.setVisibility(View.INVISIBLE);
						sedi_actions.setVisibility(View.INVISIBLE);
						pop_up.noShow();
						pop_up_feed.noShow();
						pop_up_sedi.noShow();
						// Position 4 is the only page that shows the filter button. It also keeps
						// the button's selected state, which every other branch clears.
						filter_area.setVisibility(View.VISIBLE);
						
						// A new listener replaces the old one each time position 4 is selected.
						// The button's selected state records whether pop_up is open: a click
						// either opens pop_up anchored to the button, or closes both pop_up and
						// pop_up_sedi.
						show_pop_up.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(show_pop_up.isSelected()){
									show_pop_up.setSelected(false);
									pop_up.noShow();
									pop_up_sedi.noShow();
								}else{
									show_pop_up.setSelected(true);
									pop_up.show(show_pop_up);
								}
							}
						});
						break;
				case 6:if(stiamo_scaricando)
							download_area.setVisibility(View.INVISIBLE);
						rss_filter_area.setVisibility(View.INVISIBLE);
						sedi_actions.setVisibility(View.INVISIBLE);
						filter_area.setVisibility(View.INVISIBLE);
						pop_up.noShow();
						pop_up_feed.noShow();
						pop_up_sedi.noShow();
						show_pop_up.setSelected(false);
						break;

				// Covers positions 0, 5, 7, 8 and above.
				default:if(stiamo_scaricando)
							download_area.setVisibility(View.VISIBLE);
						rss_filter_area.setVisibility(View.INVISIBLE);
						sedi_actions.setVisibility(View.INVISIBLE);
						filter_area.setVisibility(View.INVISIBLE);
						pop_up.noShow();
						pop_up_feed.noShow();
						pop_up_sedi.noShow();
						show_pop_up.setSelected(false);
						break;
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		section_title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.TextView_personalizzata_t1_ab_section_name);
		// The typeface is read from a static field of Splash_t1, which is expected to have been
		// filled before this activity starts.
		section_title.setTypeface(Splash_t1.HELVETICA_BOLD);
		section_title.setText(getResources().getString(R.string.app_name));

		
		filter_area = (RelativeLayout)getSupportActionBar().getCustomView().findViewById(R.id.RelativeLayout_personalizzata_t1_ab_filter_area_vetrina);
		show_pop_up = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.ImageView_personalizzata_t1_ab_filter_btn_vetrina);

		download_area = (LinearLayout)getSupportActionBar().getCustomView().findViewById(R.id.LinearLayout_personalizzata_t1_ab_download_area);
		
		// The popups are built on the application context rather than the activity.
		pop_up = new Popup(ctx.getApplicationContext());
		pop_up_feed = new Popup(ctx.getApplicationContext());
		pop_up_sedi= new PopupSedi(ctx.getApplicationContext());
		// Id 0, label "Tutti", created selected; the same instance is added to both Popup objects.
		all = new PopupItem(0, "Tutti", true);

		pop_up.addItem(all);
		pop_up_feed.addItem(all);
		fm=new FileManager();

        // This is the heap limit in kilobytes. For example, a 64 MB heap (67108864 bytes) gives
        // 65536. The memory cache takes an eighth of it, in bytes: 8388608 (8 MB).
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // GESTIONE THUMBNAILS ELEMENTS
        final int memoryCacheSize = maxMemory / 8 * 1024;
        
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // 50 * 1024 * 1024 = 52428800 bytes. The disc cache is also capped at 200 files, whichever
        // limit is reached first.
        int maxCacheSize = 50 * 1024 * 1024;
        
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
        .discCache(new TotalSizeLimitedDiscCache(cacheDir,  maxCacheSize))
        .discCacheSize(maxCacheSize)
        .discCacheFileCount(200)
        .memoryCache(new LargestLimitedMemoryCache(memoryCacheSize))
        .denyCacheImageMultipleSizesInMemory()
        .threadPoolSize(5) 
        .build();

        // ImageLoader is a process-wide singleton, so the fragments use this configuration through
        // getInstance.
        ImageLoader.getInstance().init(config);

		// Facebook config
		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
        .setAppId("YOUR_FACEBOOK_APP_ID")
        .setPermissions(permissions)
        .setDefaultAudience(SessionDefaultAudience.FRIENDS)
        .setAskForAllPermissionsAtOnce(true)
		.build();
		// Stored statically in SimpleFacebook. Every permission in the array is requested in one
		// step because of setAskForAllPermissionsAtOnce(true).
		SimpleFacebook.setConfiguration(configuration);

        prefs = this.getSharedPreferences(SharedPrefName, MODE_PRIVATE);

		// When Play services are missing, gcm stays null and no consent dialog is shown.
		if(checkPlayServices()){
			gcm = GoogleCloudMessaging.getInstance(this);
	        regid = getRegistrationId(ctx);
	        // Empty when nothing is stored or the version code has changed. After a refusal,
	        // "not_allowed" is stored and is not empty, so the dialog stays hidden until the next
	        // version change.
	        if(regid.isEmpty()){
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setIcon(R.drawable.ic_launcher)
	    		.setTitle("Registrazione notifiche")
	    		.setMessage("L'applicazione "+getResources().getString(R.string.app_name).toUpperCase()+" vuole tenerti aggiornato inviandoti delle notifiche.\n Acconsenti il servizio???")
	           .setPositiveButton("Acconsento", new DialogInterface.OnClickListener() {
	               @Override
				public void onClick(DialogInterface dialog, int id) {
	            	   // Registration runs off the UI thread; the preferences are written only if
	            	   // gcm.register succeeds.
	            	   registerInBackground();
	               }
	           })
	           .setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) { 
	            	   regid = "not_allowed"; 
	            	   // The refusal is stored with the current version code, just as a real ID
	            	   // would be.
	            	   storeRegistrationId(ctx, regid);
	            	   dialog.dismiss();
	            	   
	            	   // The device is also unregistered from GCM if GCMRegistrar still records a
	            	   // server registration.
	            	   if(GCMRegistrar.isRegisteredOnServer(getApplicationContext())){
	            		   GCMRegistrar.unregister(getApplicationContext());
	           	   		}
	               	}
	           	});
	    		AlertDialog b = builder.create();
	    		b.show();
	        }
		}else{
			Log.i("GCMalert", "No valid Google Play Services APK found.");
		}
	}
	/**
	 * The starting page is chosen here, after onCreate has built the layout; the true argument
	 * makes the pager scroll smoothly to it.
	 */
	@Override
	public void onAttachedToWindow() {
		/**
		 * Setto le sezioni dopo aver creato il layout dal costruttore onCreate
		 */
		pager.setCurrentItem(openSpecificSection(section), true);
		
		super.onAttachedToWindow();
	}

    @Override
    public void onBackPressed() {
                        // Removes the share directory, then finishes without calling super.
                        // java.io.File.delete removes a directory only when it is empty.
                        File share_dir = fm.getOrCreatePictureDirectory(getApplicationContext().getPackageName());
                        share_dir.delete();
                        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The result is ignored; what matters here is the error dialog or finish() that
        // checkPlayServices may trigger on each resume.
        checkPlayServices();
    }

    @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            // With true, the background thread is interrupted if it is running.
            mRegisterTask.cancel(true);
        }
            // Any exception from GCMRegistrar is swallowed, so the directory cleanup and
            // super.onDestroy still run.
            try {
                    GCMRegistrar.onDestroy(getApplicationContext());
            } catch (Exception e) {
            }
        
        File share_dir = fm.getOrCreatePictureDirectory(getApplicationContext().getPackageName());
        share_dir.delete();
        
        super.onDestroy();
        // Only a real close ends the process; a rotation recreates the activity and goes on.
        if (isFinishing())
            System.exit(0);
    }
    
    
    
    /**
     * This class provides the adapter managing the different fragments 
     * In the package it.torletra.taranto.fragments it's possible to find
     * either new or already defined fragments
     */
    class NavigationAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        public NavigationAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
         * position. Positions 1, 3, 4 and 5 also receive the action bar, and 1, 3 and 4 receive
         * their popup.
         */
        @Override
        public Fragment getItem(int position) {
        	Fragment fragment;
        	switch (position) {
			case 0:
				fragment = Info_t1_master.newInstance(ctx);
				break;
			case 1:
				fragment = Rss_t1_master.newInstance(ctx, getSupportActionBar(),pop_up_feed);
				break;
			case 2:
				fragment = Eventi_t1_master.newInstance(ctx);
				break;
			case 3:
				fragment = Sedi_t4_master.newInstance(ctx,getSupportActionBar(),pop_up_sedi);
				
				break;

			case 4:
				fragment = Vetrina_t1_master.newInstance(ctx,getSupportActionBar(), pop_up);
				break;
			case 5:
				fragment = Documenti_t4_master.newInstance(ctx,getSupportActionBar());
				break;
			case 6:
				fragment = Staff_t1_master.newInstance(ctx);
				break;
			case 7:
				fragment = News_t1_master.newInstance(ctx);
				break;
			case 8:
				fragment = Gallery_t1_master.newInstance(ctx);
				break;
	
			default:
				// Positions 9 and above get a placeholder fragment carrying their label. The
				// modulo keeps the index inside CONTENT.
				fragment = TestFragment.newInstance(CONTENT[position % CONTENT.length]);
				break;
			}
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same modulo as getItem, so with 10 labels position 12 would show label 2,
            // uppercased.
            return CONTENT[position % CONTENT.length].toUpperCase();
        }

        @Override
        public int getIconResId(int index) {
          // Returns -1 when the entry at index has no resource id.
          return ICONS.getResourceId(index, -1);
        }

        @Override
        public int getCount() {
          return CONTENT.length;
        }
    }
    
    /**
	 * Controlla la disponibilità del Google Play Services
	 */
		private boolean checkPlayServices() {
			// Returns true only when isGooglePlayServicesAvailable reports SUCCESS. A recoverable
			// error shows the system dialog; any other error logs and finishes the activity. Both
			// cases return false.
			boolean esito = true;
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} else {
					Log.i("PLAY SERVICES", "Dispositivo non supportato");
					finish();
				}
				esito = false;
			}
			return esito;
		}
		/**
	     * Gets the current registration ID for application on GCM service, if there is one.
	     * <p>
	     * If result is empty, the registration has failed.
	     *
	     * @return registration ID, or empty string if there is no existing
	     *         registration ID.
	     */
	    private String getRegistrationId(Context context) {
	        
	        // Opens the same file as the prefs field, because both use SharedPrefName.
	        final SharedPreferences prefs = getGCMPreferences(context);
	        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	        if (registrationId.isEmpty()) {
	            Log.i("GCMalert", "Nessuna registrazione trovata.");
	            return "";
	        }
	        // Check if app was updated; if so, it must clear the registration ID
	         // since the existing regID is not guaranteed to work with the new app version.
	         
	        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        // A missing version reads as Integer.MIN_VALUE and never equals a real version code,
	        // so an ID stored without a version counts as stale.
	        int currentVersion = getAppVersion(context);
	        if (registeredVersion != currentVersion) {
	            Log.i("GCMalert", "App version changed.");
	            return "";
	        }
	        return registrationId;
	    }
	    // Your app's shared preferences
	    private SharedPreferences getGCMPreferences(Context context) {
	        return getSharedPreferences(SharedPrefName, Context.MODE_PRIVATE);
	    }
	    // App's version code
	    private static int getAppVersion(Context context) {
	        // Reads the version code of this app's own package. A NameNotFoundException is turned
	        // into an unchecked exception.
	        try {
	            PackageInfo packageInfo = context.getPackageManager()
	                    .getPackageInfo(context.getPackageName(), 0);
	            return packageInfo.versionCode;
	        } catch (PackageManager.NameNotFoundException e) {
	            throw new RuntimeException("Could not get package name: " + e);
	        }
	    }
	    /**
	     * Registers the application with GCM servers asynchronously.
	     * <p>
	     * Stores the registration ID and the app versionCode in the application's
	     * shared preferences.
	     */
	    private void registerInBackground() {
	        // doInBackground runs on a worker thread and onPostExecute runs on the UI thread. The
	        // task is stored so that onDestroy can cancel it.
	        mRegisterTask = new AsyncTask<Void, Void, String>() {
	            @Override
	            protected String doInBackground(Void... params) {
	                String msg = "";	                
                    try {
                    	// Fetches the GCM instance if onCreate did not create it.
                    	if(gcm==null)
                    		gcm=GoogleCloudMessaging.getInstance(ctx);
                        // Blocking network call. An IOException skips both sending and storing, so
                        // the ID stays empty and the consent dialog appears again at the next
                        // launch.
                        regid = gcm.register("YOUR_GCM_SENDER_ID");
                        msg = "Device registered";
                        // Invio il regid appena assunto alla mia applicazione server-side
                        sendRegistrationIdToBackend();
                        // Salvo l'identificativo del device
                        storeRegistrationId(ctx, regid);
                        
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                    }
                    
                    
                    
                    return msg;
	            }
	            @Override
	            protected void onPostExecute(String msg) {
	                // Logs either "Device registered" or the error message from doInBackground.
	                Log.d("GCMalert",msg+"\n");
	               
	            }
	        }.execute(null, null, null);
	    }
	    
	    /**
	     * Called from the registration task's worker thread. It posts four form fields: the GCM ID
	     * from regid, a device id, the API level and the device model.
	     */
	    private void sendRegistrationIdToBackend(){
	    	String apiLevel = String.valueOf(android.os.Build.VERSION.SDK_INT);
	        String device_model = String.valueOf(Build.MODEL);
	        
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("registration_id", regid));
	        params.add(new BasicNameValuePair("device_id", UUIDGenerator.getUniquePsuedoID(ctx)));
	        params.add(new BasicNameValuePair("android_version", apiLevel));
	        params.add(new BasicNameValuePair("device_model", device_model));

	        // Any failure of the post is only logged; nothing is retried.
	        try {
	        	ServerUtilities.post("http://api.example/api/v1/YOUR_APP_KEY/gcm_devices", params);
	        	Log.d("CHIAMATE HTTP", "faccio una post al server next");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("GCMalert", "Registrazione al server NEXT non riuscita");
			}
	        
	    	
	    }
		/**
	     * Stores the registration ID and the app versionCode in the application's
	     * {@code SharedPreferences}.
	     *
	     * @param context application's context.
	     * @param regId registration ID
	     */
	    private void storeRegistrationId(Context context, String regId) {
	        // Stores the ID together with the current version code, so getRegistrationId accepts
	        // it until the app is updated.
	        final SharedPreferences prefs = getGCMPreferences(context);
	        int appVersion = getAppVersion(context);
	        Log.i("GCMalert", "Saving regId on app version " + appVersion);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString(PROPERTY_REG_ID, regId);
	        editor.putInt(PROPERTY_APP_VERSION, appVersion);
	        // commit writes synchronously on the calling thread, which may be the background task
	        // or the UI thread; its boolean result is ignored.
	        editor.commit();
	    }
	    
	    /**
	     * Uses separate ifs rather than else-if, and compares names case-insensitively. Any
	     * unknown name, including "shops", gives 0. For example, "Venues" returns 3 and "infos"
	     * returns 7.
	     */
	    private int openSpecificSection(String pSection){
			int position_section=0;
	    	if (pSection.equalsIgnoreCase("shops"))  
				position_section =0;
			if (pSection.equalsIgnoreCase("feed_channels"))  
				position_section =1;
			if (pSection.equalsIgnoreCase("events"))  
				position_section =2;
			if (pSection.equalsIgnoreCase("venues")) 
				position_section =3;
			if (pSection.equalsIgnoreCase("products"))  
				position_section =4;
			if (pSection.equalsIgnoreCase("catalogs"))  
				position_section =5;
			if (pSection.equalsIgnoreCase("lawyer")) 
				position_section =6;
			//TODO Attenzione alle news
			if (pSection.equalsIgnoreCase("infos"))  
				position_section =7;
	
			return position_section;
	    }
	    /**
		 * Legge la dimensione dello schermo
		 */
		@SuppressLint("NewApi")
		private void inizializeScreenDimension(){
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			    		    
			// Display.getSize exists only from API 13, hence the SuppressLint and the fallback to
			// getWidth and getHeight on older versions. Both paths write the same static fields.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
				Display display = wm.getDefaultDisplay();
				
				display_x = display.getWidth();
				display_y = display.getHeight();
			}else{
				Display display = wm.getDefaultDisplay();
			    Point size = new Point();
			    display.getSize(size);
	
			    MainActivity.display_x = size.x;
			    MainActivity.display_y = size.y;
			}
		}
		
		/**
		 * Permette di raccogliere i dati analytics relativi 
		 * all'apertura della APP
		 */
		@Override
	    protected void onStart() {
			super.onStart();
			// EasyTracker tracks the activity's lifecycle; the helper then sends an extra app-view
			// hit whose screen name is the given text.
			EasyTracker.getInstance(this).activityStart(this);
			TackerHelper.pushOpenScreenEvent(this, "L'app è stata appena aperta!");
		}
	
	    @Override
	    protected void onStop() {
	    	super.onStop();
	    	// Mirrors onStart: stops activity tracking, then sends a closing app-view hit.
	    	EasyTracker.getInstance(this).activityStop(this);
	    	TackerHelper.pushCloseScreenEvent(this, "L'app è stata appena chiusa!");
	    }
}
