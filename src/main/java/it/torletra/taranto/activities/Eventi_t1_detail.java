/*
 * Shows one Event, taken from the intent extra "event_item", on three pages of a ViewFlipper: a
 * cover image, a map with a route tool, and a detail page with date, address, description, web
 * link and a calendar button. The map is built once in setMap on the first resume. The route
 * origin comes either from MyLocationListener or from a typed address that is geocoded.
 * setMyLocationMap feeds that origin to the map as its my-location, and setBounds frames it
 * together with the event marker. The route button builds a Directions URL from that origin and
 * the event coordinates, CalcolaPercorso downloads it off the main thread, and graficaRisulato
 * draws the result. Once the cover has loaded it is saved as a JPEG, and that file is what the
 * share button sends; the Facebook button logs in when needed and then posts a feed built from the
 * event.
 */
package it.torletra.taranto.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import it.torletra.taranto.MainActivity;
import it.torletra.taranto.R;
import it.torletra.taranto.TackerHelper;
import it.torletra.taranto.fragments.Info_t1_master;
import it.torletra.taranto.mapUtils.JSONParserMap;
import it.torletra.taranto.mapUtils.ManagerMyAddress;
import it.torletra.taranto.mapUtils.MyLocationListener;
import it.torletra.taranto.models.Event;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.widgets.AnimationFactory;
import it.torletra.taranto.widgets.AnimationFactory.FlipDirection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Eventi_t1_detail extends ActionBarActivity {

	// LAYOUT
	private View event1,event2,event3;
	private RelativeLayout address_area,calendar_bar;
	/**
	 * Holds the three pages event1, event2 and event3; the flip calls below pass 2 from the
	 * cover's detail button, 1 from the map buttons and 0 from the back buttons.
	 */
	private ViewFlipper wf;

	private ImageView share_btn,fb_share,event1_go_detail,event1_go_map;
	private ImageView geolocalizza,percorso,reset_form;
	private EditText geolocalizzation_address_form;
	private ImageView event1_image_full;
	private ImageView event2_go_back_event,event3_go_map,event3_go_back_event,event3_preview,event3_add_to_cal;
	private TextView section_title;

	private TextView event3_data,event3_address,event3_title,event3_description,sito_btn;

	// GOOGLE_MAPS
	private Marker markerAzienda;
	/**
	 * Stays null until setMap runs in onResume. setMyLocationMap skips its work while this is
	 * null, but setBounds, urlCompose and graficaRisulato use it directly.
	 */
	private GoogleMap mMap;
	/**
	 * Taken again in onResume and in onActivityResult, because the instance is bound to this
	 * activity.
	 */
	private SimpleFacebook mSimpleFacebook;
	private MapView mMapView;
	/**
	 * Marker whose info window is currently open; the marker click listener uses it to toggle
	 * windows.
	 */
	private Marker lastOpened;
	private InputMethodManager imm;
	/**
	 * The route line currently drawn, if any; it is removed whenever the origin changes or a new
	 * route arrives, so at most one is on the map.
	 */
	private Polyline polylinePercorso;
	/**
	 * Route origin. It starts from MyLocationListener and can equal MyLocationListener.NO_FIX when
	 * there is no fix; the geolocate button and the address field overwrite it.
	 */
	private double lat,lng;
	/**
	 * Last parsed Directions response, set in onPostExecute and read only by graficaRisulato.
	 */
	private JSONParserMap resultJSON;

	// UTILITY
	private MyLocationListener mLocationListener;
	/**
	 * Label of the origin. null means "current position"; any other value is written into the
	 * address field by setMap. onCreate starts it as a non-null label, so the first setMap takes
	 * the address branch.
	 */
	private String myAddress;

	// BUILDER
	Event evento;
	private ConnectionChecker ck;
	private FileManager fm;

	// IMAGE_UITARA
	private DisplayImageOptions options;

	// OTHER
	private boolean saved_complete;
	/**
	 * The last cover JPEG written by saveInPicture, attached by the share button.
	 */
	private File sh_file;

	
	// LISTENER FACEBOOK
	OnLoginListener onLoginListener = new OnLoginListener()
	{
		@Override
		public void onFail(String reason)
		{
		}

		@Override
		public void onException(Throwable throwable)
		{
		}

		@Override
		public void onThinking()
		{
		}

		@Override
		public void onLogin()
		{
			// Reached after a login started by the Facebook button; it posts the same feed that an
			// already logged-in tap posts directly.
			mSimpleFacebook.publish(createShareFeed(), true, onPublishListener);
		}

		@Override
		public void onNotAcceptingPermissions(Permission.Type type)
		{
		}
	};

	OnPublishListener onPublishListener = new OnPublishListener()
	{
		@Override
		public void onComplete(String feedId)
		{
		}
	};

	
	/**
	 * Wires all three pages in one pass. evento must be read before any view that uses it, and the
	 * MapView must get onCreate with the saved state before setMap touches it in onResume.
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eventi_personalizzata_t1_activity_detail);

		ck = new ConnectionChecker(this);
		fm = new FileManager();

		saved_complete = false;

		// DISPLAY IMAGE OPZIONI
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY) // arricchisce la qualità
		.displayer(new FadeInBitmapDisplayer(600))
		.build();

		evento = (Event) getIntent().getSerializableExtra("event_item");

		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The custom action bar view holds the section title and the Facebook and share buttons;
		// each is looked up below through getCustomView().
		getSupportActionBar().setCustomView(R.layout.personalizzata_t1_ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		section_title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.TextView_personalizzata_t1_ab_section_name);
		section_title.setTypeface(Splash_t1.HELVETICA_BOLD);
		section_title.setText(getResources().getString(R.string.eventi_detail_section_label));		

		// INIZIALIZZIAMO LA MAPPA
		mMapView = (MapView)findViewById(R.id.MapView_personalizzata_t1_eventi_detail2_map);
		// MapView does not follow the activity lifecycle by itself, so each lifecycle callback
		// below forwards to it.
		mMapView.onCreate(savedInstanceState);

		// CREIAMO L'OGGETTO PER LA LOCATION
		mLocationListener = new MyLocationListener(this);

		// Read once here; if there is no fix yet these are NO_FIX, which setMap checks before
		// using them.
		lat = mLocationListener.getLatitude();
		lng = mLocationListener.getLongitude();			
		myAddress = "Posizione Corrente";


		fb_share = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ImageView_personalizzata_t1_ab_facebook_btn);		
		fb_share.setVisibility(View.VISIBLE);

		fb_share.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When not logged in, publishing is left to onLogin; otherwise the feed is posted
				// at once.
				if (!mSimpleFacebook.isLogin())
				{
					mSimpleFacebook.login(onLoginListener);
				}
				else
				{
					mSimpleFacebook.publish(createShareFeed(), true, onPublishListener);
				}
			}
		});


		share_btn = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ImageView_personalizzata_t1_ab_share_btn);
		share_btn.setVisibility(View.VISIBLE);

		share_btn.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{				
				// The tap does nothing until the cover has been saved. That covers events with no
				// cover and covers whose load failed or was cancelled.
				if (saved_complete)
				{
					
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					targetedShare.setType("image/*");
					// Text is the share label and app name, then the uppercased address, the date
					// and the description; it expects a non-null address.
					targetedShare.putExtra(Intent.EXTRA_TEXT,
							getResources().getString(R.string.fb_share_eventi) + getResources().getString(R.string.app_name)+"\n "
							+ getResources().getString(R.string.fb_share_eventi_address) + " "+ evento.getAddress().toUpperCase()+" "
							+ getResources().getString(R.string.fb_share_eventi_date) + " "+ evento.getDate()+"\n\n"
							+ evento.getDescription());
					// Sends the saved JPEG as a file Uri next to the text.
					targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sh_file));					

					startActivity(Intent.createChooser(targetedShare,getResources().getString(R.string.app_share_chooser)));

				}
			}
		});


		/*************FLIP ANIMATION ******************/
		wf = (ViewFlipper) findViewById(R.id.ViewFlipper_personalizzata_t1_eventi_detail_wf);

		/*************DETAIL 1 ******************/
		event1 = findViewById(R.id.event1);

		event1_image_full = (ImageView) event1.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail1_event1_image);		
		// Full display width with a height of width/0.76, truncated; for example 720 px wide gives
		// (int) 947.37 = 947 px tall.
		event1_image_full.setLayoutParams(new LayoutParams(MainActivity.display_x,(int) (MainActivity.display_x/0.76f)));

		event1_go_detail = (ImageView) event1.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail1_event1_btn_detail);		
		event1_go_detail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				AnimationFactory.flipTransition(wf, FlipDirection.RIGHT_LEFT,2);
			}
		});

		event1_go_map = (ImageView) event1.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail1_event1_btn_map);		
		event1_go_map.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				AnimationFactory.flipTransition(wf, FlipDirection.RIGHT_LEFT,1);
			}
		});		 

		// Loads only a non-empty URL that does not contain "missing.png"; otherwise nothing is
		// saved and sharing stays off.
		if (evento.getCoverUrl() != null && !evento.getCoverUrl().equalsIgnoreCase("") && !evento.getCoverUrl().contains("missing.png"))
		{
			ImageLoader.getInstance().displayImage(evento.getCoverUrl(), event1_image_full, options,new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view) 
				{

				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					// Keeps sharing off when the cover could not be loaded.
					saved_complete = false;
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
				{
					// Saves the cover to the pictures folder only once per activity instance, even
					// if loading completes again. saveInPicture sets saved_complete only when the
					// file is written, so a failed save is tried again on the next load.
					if (!saved_complete)
					{
						saveInPicture(loadedImage);
					}
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) 
				{				
					saved_complete = false;
				}
			});
		}

		/*************DETAIL 2 ******************/
		event2 = findViewById(R.id.event2);

		event2_go_back_event = (ImageView) event2.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail2_event2_btn_map);		
		event2_go_back_event.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				AnimationFactory.flipTransition(wf, FlipDirection.RIGHT_LEFT,0);
			}
		});


		geolocalizza = (ImageView) event2.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail2_event2_localizza_btn);
		geolocalizza.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View vLocal) 
			{
				// Clearing focus can leave getCurrentFocus() null, which is why the keyboard call
				// below swallows any exception.
				geolocalizzation_address_form.clearFocus();	
				try 
				{
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				} 
				catch (Exception e)  {} 
				
				// The old route starts from the previous origin, so it is dropped before the
				// origin moves.
				if (polylinePercorso != null) polylinePercorso.remove();							

				// With a last fix the origin moves there, and myAddress becomes null so later
				// setMap calls show the current-position label.
				if (mLocationListener.getLastLocation() != null) 
				{					
					lat = mLocationListener.getLastLocation().getLatitude();
					lng = mLocationListener.getLastLocation().getLongitude();
					setMyLocationMap(lat, lng); 

					myAddress = null;
					
					geolocalizzation_address_form.setText(getResources().getString(R.string.current_position));
				} 
				else 
				{
					// Without a fix this only asks for a location; nothing here updates the map,
					// so the user has to tap again once a fix exists.
					mLocationListener.getLocation();
				}				
			}
		});


		percorso = (ImageView) event2.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail2_event2_percorso_btn);
		percorso.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				
				try 
				{
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				} 
				catch (Exception e)  {} 
				
				// Any exception while building the URL or starting the task, such as the map
				// having no my-location yet, ends in the same "not available" toast as having no
				// connection.
				if (ck.isConnectingToInternet()) {
					try
					{
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.calcolo_percorso_start), Toast.LENGTH_SHORT).show();

						CalcolaPercorso task_itinerario = new CalcolaPercorso();
						// The download runs in doInBackground; the result is handled in
						// onPostExecute on the main thread.
						task_itinerario.execute(urlCompose());
					}
					catch (Exception e)
					{					
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_not_avaible), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{				
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_not_avaible), Toast.LENGTH_SHORT).show();
				}			

			}
		});

		geolocalizzation_address_form = (EditText) event2.findViewById(R.id.EditText_personalizzata_t1_eventi_detail2_event2_address_etxt);
		geolocalizzation_address_form.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				List <Address> myAddressList;
				List <String> listStringMyAddress;
				boolean handled = false; 

				// The check ignores the key action, so both the down and the up event of one Enter
				// press pass it, and both return true.
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{	
					handled=true;

					if (ck.isConnectingToInternet())
					{				
						// Geocodes the typed text synchronously in this listener and uses only the
						// first match.
						myAddressList  = ManagerMyAddress.getInstance().getLocationFromAddress(geolocalizzation_address_form.getText().toString(), getApplicationContext());					
						// An empty match list leaves the map, the field and myAddress unchanged.
						if (myAddressList.size() > 0) 
						{
							lat = myAddressList.get(0).getLatitude();
							lng = myAddressList.get(0).getLongitude();						
							listStringMyAddress = ManagerMyAddress.getInstance().getAddresses(myAddressList, getApplicationContext());
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
							// lat and lng are already overwritten at this point, but the map, the
							// field text and myAddress change only when the match also yields an
							// address string.
							if (listStringMyAddress.size() > 0) 
							{
								if (polylinePercorso != null) polylinePercorso.remove();								
								setMyLocationMap(lat,lng);
								myAddress = listStringMyAddress.get(0);
								geolocalizzation_address_form.setText(listStringMyAddress.get(0));
								geolocalizzation_address_form.clearFocus();
							}
						}
					}
					else
					{
						// Offline, the field shows the no-address message, which the click
						// listener below clears on the next tap.
						geolocalizzation_address_form.setText(getResources().getString(R.string.no_address_avaible));
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}					
				}
				return handled;
			}
		});

		geolocalizzation_address_form.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// A tap clears the field only while it holds one of the two placeholder texts, so
				// a real typed address is kept.
				if (geolocalizzation_address_form.getText().toString().contains(getResources().getString(R.string.current_position)) ||
						geolocalizzation_address_form.getText().toString().contains(getResources().getString(R.string.no_address_avaible))) geolocalizzation_address_form.setText("");
			}
		});

		geolocalizzation_address_form.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{		
				// The clear button shows only for non-empty text that is not exactly the
				// current-position label. reset_form is assigned a few lines below, before any
				// edit can fire this watcher.
				if (geolocalizzation_address_form.getText().length()> 0 && !geolocalizzation_address_form.getText().toString().equals(getResources().getString(R.string.current_position))) 
				{	
					reset_form.setVisibility(View.VISIBLE);
				}else
				{
					reset_form.setVisibility(View.GONE);
				}				
			}
		});


		reset_form = (ImageView) event2.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail2_event2_cancella_etxt);
		reset_form.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				geolocalizzation_address_form.setText("");				
			}
		});

		/*************DETAIL 3 ******************/
		event3 = findViewById(R.id.event3);

		event3_data = (TextView) event3.findViewById(R.id.TextView_personalizzata_t1_eventi_detail3_event3_data);
		event3_data.setTypeface(Splash_t1.HELVETICA_BOLD);

		event3_preview = (ImageView) event3.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail3_event3_preview);

		event3_address = (TextView) event3.findViewById(R.id.TextView_personalizzata_t1_eventi_detail3_event3_address);
		event3_address.setTypeface(Splash_t1.HELVETICA_BOLD);

		event3_title = (TextView) event3.findViewById(R.id.TextView_personalizzata_t1_eventi_detail3_event3_event_title);
		event3_title.setTypeface(Splash_t1.HELVETICA_BOLD);

		event3_description = (TextView) event3.findViewById(R.id.TextView_personalizzata_t1_eventi_detail3_event3_description);
		event3_description.setTypeface(Splash_t1.HELVETICA_REGULAR);

		sito_btn = (TextView) event3.findViewById(R.id.TextView_personalizzata_t1_eventi_detail3_site);
		sito_btn.setTypeface(Splash_t1.HELVETICA_BOLD);		
		sito_btn.setEnabled(false);


		event3_add_to_cal = (ImageView) event3.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail_3_event3_add_event_calendar_btn);
		// Below ICE_CREAM_SANDWICH the button is hidden but still takes its space in the layout.
		if (Build.VERSION.SDK_INT <Build.VERSION_CODES.ICE_CREAM_SANDWICH) event3_add_to_cal.setVisibility(View.INVISIBLE);
		event3_add_to_cal.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Opens the calendar app's edit screen filled with the event's name, description
				// and address as an all-day event; the raw date string is put under "duration".
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", evento.getName());
				intent.putExtra("description", evento.getDescription());
				intent.putExtra("eventLocation", evento.getAddress());
				intent.putExtra("allDay", true);
				intent.putExtra("duration", evento.getDate());
				startActivity(intent);				
			}
		});

		event3_go_back_event = (ImageView) event3.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail3_event3_btn_back_event);		
		event3_go_back_event.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				AnimationFactory.flipTransition(wf, FlipDirection.RIGHT_LEFT,0);
			}
		});


		event3_go_map = (ImageView) event3.findViewById(R.id.ImageView_personalizzata_t1_eventi_detail3_event3_btn_map);		
		event3_go_map.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{

				AnimationFactory.flipTransition(wf, FlipDirection.RIGHT_LEFT,1);
			}
		});

		/*************SETTAGGIO TESTI E ALTRI CONTROLLI ******************/

		calendar_bar = (RelativeLayout) event3.findViewById(R.id.RelativeLayout_personalizzata_t1_eventi_detail3_event3_calendar_bar);
		address_area  = (RelativeLayout) event3.findViewById(R.id.RelativeLayout_personalizzata_t1_eventi_detail3_event3_address_area);

		// Each text field is shown only when its value is not null, not empty and not the literal
		// "null" (any case). Otherwise the date bar and the address area are GONE, the title is
		// INVISIBLE and keeps its space, and the description is blanked.
		if (evento.getDate() != null && !evento.getDate().equalsIgnoreCase("") && !evento.getDate().equalsIgnoreCase("null"))
		{									
			event3_data.setText(setDate(evento.getDate()));					
		}
		else
		{
			calendar_bar.setVisibility(View.GONE);
		}

		if (evento.getAddress() != null && !evento.getAddress().equalsIgnoreCase("") && !evento.getAddress().equalsIgnoreCase("null"))
		{
			event3_address.setText(evento.getAddress());					
		}
		else
		{
			address_area.setVisibility(View.GONE);
		}

		if (evento.getName() != null && !evento.getName().equalsIgnoreCase("") && !evento.getName().equalsIgnoreCase("null"))
		{
			event3_title.setText(evento.getName());					
		}
		else
		{
			event3_title.setVisibility(View.INVISIBLE);
		}

		if (evento.getDescription() != null && !evento.getDescription().equalsIgnoreCase("") && !evento.getDescription().equalsIgnoreCase("null"))
		{
			event3_description.setText(evento.getDescription());					
		}else
		{
			event3_description.setText("");
		}

		// Same placeholder rule as the cover, but without a listener, so this image is never
		// saved.
		if (evento.getCoverPreviewUrl() != null && !evento.getCoverPreviewUrl().equalsIgnoreCase("") && !evento.getCoverPreviewUrl().contains("missing.png"))
		{
			ImageLoader.getInstance().displayImage(evento.getCoverPreviewUrl(), event3_preview, options);
		}


		// The link button starts disabled in onCreate and is enabled only here, when a usable link
		// exists.
		if (evento.getExternalLink() != null && !evento.getExternalLink().equalsIgnoreCase("") && !evento.getExternalLink().equalsIgnoreCase("null"))
		{
			sito_btn.setEnabled(true);
			sito_btn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					
					String url = evento.getExternalLink();

					if (!url.startsWith("https://") && !url.startsWith("http://")){
						url = "http://" + url;
					}

					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(openUrlIntent);

				}
			});
		}
		else
		{
			sito_btn.setVisibility(View.INVISIBLE);
		}	



	}

	/**
	 * Splits on "-" when the string contains one, else on "/", and expects at least three parts:
	 * day, month, year. A month part from "01" to "12" is replaced by the Italian month name; for
	 * example the parts "05", "03", "14" become "05 Marzo 14". Any other month part returns the
	 * input unchanged.
	 */
	private String setDate (String pData)
	{
		String[] data_divisa;

		if (pData.contains("-"))
		{
			data_divisa = pData.split("-");		
		}
		else
		{
			data_divisa = pData.split("/");
		}

		if (data_divisa[1].equalsIgnoreCase("01")) pData = data_divisa[0] + " Gennaio "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("02")) pData = data_divisa[0] + " Febbraio "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("03")) pData = data_divisa[0] + " Marzo "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("04")) pData = data_divisa[0] + " Aprile "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("05")) pData = data_divisa[0] + " Maggio "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("06")) pData = data_divisa[0] + " Giugno "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("07")) pData = data_divisa[0] + " Luglio "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("08")) pData = data_divisa[0] + " Agosto "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("09")) pData = data_divisa[0] + " Settembre "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("10")) pData = data_divisa[0] + " Ottobre "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("11")) pData = data_divisa[0] + " Novembre "+ data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("12")) pData = data_divisa[0] + " Dicembre "+ data_divisa[2];

		return pData;

	}


	/**
	 * Builds the Facebook post. The link is replaced only when it is non-null and empty: it
	 * becomes Info_t1_master.site if that is set, or else a fixed fallback URL. A null link stays
	 * null, and the caption calls toUpperCase on the address.
	 */
	private Feed createShareFeed()
	{
		String ext_link = evento.getExternalLink();

		if (ext_link !=null && ext_link.equalsIgnoreCase(""))
		{		
			if (Info_t1_master.site != null && !Info_t1_master.site.equalsIgnoreCase(""))
			{	
				ext_link = Info_t1_master.site;
			}
			else
			{
				ext_link = "https://www.facebook.com";
			}
		}

		Feed feed = new Feed.Builder()
		.setName(evento.getName())
		.setCaption("presso " + evento.getAddress().toUpperCase() + " in data " + evento.getDate())
		.setDescription(evento.getDescription())
		.setPicture(evento.getCoverUrl())
		.setLink(ext_link)
		.build();	
		return feed;

	}

	/**
	 * Writes the bitmap as JPEG at quality 90 into FileManager's picture folder for this package.
	 * The file name is the current time in seconds, for example getTime() of 12345678 ms gives
	 * 12345.jpeg, so two saves in the same second share a name. The media scan makes the file
	 * visible to gallery apps. sh_file and saved_complete are set only after every step has
	 * succeeded; an IOException leaves both as they were.
	 */
	private void saveInPicture (Bitmap bitmap){		

		try 
		{
			File file = new File(fm.getOrCreatePictureDirectory(getApplicationContext().getPackageName()),(new Date().getTime()/1000)+".jpeg");				
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();

			String[] paths = new String[1];
			paths[0] = file.toString();
			MediaScannerConnection.scanFile(this, paths, null, null);
			sh_file  = file;
			saved_complete = true;

		}catch(IOException e){
		}		

	}

	/**
	 * Closes the screen without waiting for the superclass; the super call follows on an activity
	 * that is already finishing.
	 */
	@Override
	public void onBackPressed(){		
		finish();		
		super.onBackPressed();
	}	

	@Override
	public void onDestroy(){
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onLowMemory(){
		mMapView.onLowMemory();
		super.onLowMemory();
	}

	/**
	 * Taking SimpleFacebook, forwarding to MapView, then super, then setMap; any exception from
	 * setMap, including missing Play Services, is only printed, which can leave mMap null.
	 */
	@Override
	public void onResume() 
	{

		// SimpleFacebook is bound to the current activity, so the instance is taken again on every
		// resume. onActivityResult(), which can come first, takes it itself.
		mSimpleFacebook = SimpleFacebook.getInstance(this);

		// MapView needs the activity lifecycle forwarded to it: onCreate, onResume, onPause, onLowMemory
		// and onDestroy.
		mMapView.onResume();
		super.onResume();

		try 
		{
			setMap();
			mMap.getUiSettings().setAllGesturesEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Initializes the Maps SDK each time, but creates the map, the event marker and the origin
	 * only on the first call. After that there are three cases: lat and lng hold a fix from
	 * creation; the listener has a last location; or no location exists, in which case one is
	 * requested and the camera zooms to the event at level 8.5. The marker listener is set again
	 * on every resume.
	 */
	private void setMap() throws GooglePlayServicesNotAvailableException{

		MapsInitializer.initialize(this);		

		if (mMap == null) 
		{							
			mMap = mMapView.getMap();
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);	

			markerAzienda = mMap.addMarker(new MarkerOptions()
			.position(new LatLng(evento.getLatitude(), evento.getLongitude()))
			.title(evento.getName())
			.snippet(evento.getAddress())						
			.anchor(0.5f, 1f)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_personalizzata_t1_bandiera)));


			// NO_FIX is the listener's value for "no position"; both coordinates must differ from
			// it to count as a fix.
			if (lat !=MyLocationListener.NO_FIX && lng !=MyLocationListener.NO_FIX)
			{				
				setMyLocationMap(lat,lng);

				// With a null myAddress the geolocate button is shown as selected and the field
				// shows the current-position label; otherwise the field shows the saved address
				// and is selected.
				if (myAddress == null)
				{					
					geolocalizza.requestFocus();
					geolocalizza.setSelected(true);								
					geolocalizzation_address_form.setText(getResources().getString(R.string.current_position));
					geolocalizzation_address_form.setSelected(false);
				}
				else
				{					
					geolocalizza.setSelected(false);	
					geolocalizzation_address_form.setText(myAddress);
					geolocalizzation_address_form.setSelected(true);
				}
				
				// setMyLocationMap has already called setBounds, so the camera animation is
				// started twice here.
				setBounds(); 
				
			}
			else if (mLocationListener.getLastLocation() != null) 
			{			
				lat = mLocationListener.getLatitude();
				lng = mLocationListener.getLongitude();
				setMyLocationMap(lat,lng);
				geolocalizza.requestFocus();
				geolocalizza.setSelected(true);				
				geolocalizzation_address_form.setText(getResources().getString(R.string.current_position));
				geolocalizzation_address_form.setSelected(false);
				setBounds();
			} 
			else 
			{
				mLocationListener.getLocation();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(evento.getLatitude(), evento.getLongitude()), 8.5f));
			}

		}


		mMap.setOnMarkerClickListener(new OnMarkerClickListener() 
		{			
			@Override
			public boolean onMarkerClick(Marker marker) 
			{

				try 
				{
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				} 
				catch (Exception e)  {} 


				// Tapping the marker whose window is open closes it; tapping another marker closes
				// the previous window and opens the new one. Returning true consumes the click, so
				// the map does not also run its default marker handling.
				if (lastOpened != null) 
				{
					lastOpened.hideInfoWindow();            	
					if (lastOpened.equals(marker)) 
					{     
						lastOpened = null;
						return true;
					}
				}                
				marker.showInfoWindow();
				lastOpened = marker;
				return true;		

			}
		});

	}

	/**
	 * Replaces device tracking with a LocationSource that reports one fixed Location, with 100 m
	 * accuracy, each time the map activates it, so the blue dot marks the chosen origin. The
	 * built-in my-location button is hidden because the origin is picked with the screen's own
	 * controls. Does nothing while mMap is null.
	 */
	private void setMyLocationMap(final Double pLat,final Double pLng)
	{


		if (mMap != null)
		{	
			mMap.setLocationSource(new LocationSource()	{				

				private OnLocationChangedListener mListener;

				@Override
				public void deactivate()
				{
					mListener = null;	
				}

				@Override
				public void activate(OnLocationChangedListener listener) 
				{
					mListener = listener;

					if (mListener != null)
					{
						final Location location = new Location(getResources().getString(R.string.you_are_here));						
						location.setLatitude(pLat);
						location.setLongitude(pLng);
						location.setAccuracy(100);
						mListener.onLocationChanged(location);
					}
				}
			});

			mMap.setMyLocationEnabled(true);

			mMap.getUiSettings().setMyLocationButtonEnabled(false);

			// setBounds reads this origin back through mMap.getMyLocation().
			setBounds();

		}

	}	
	
	/**
	 * Moves the event marker to the route's end point, then draws the overview polyline in the
	 * app's route color and animates to the route bounds over 3000 ms.
	 */
	private void graficaRisulato()
	{
		if (polylinePercorso != null) polylinePercorso.remove();

		markerAzienda.setPosition(resultJSON.getLatLngEnd());
		polylinePercorso = mMap.addPolyline(resultJSON.getOverviewPolyline()
				.color(getResources().getColor(R.color.personalizzata_polyline)));

		final LatLngBounds llb = resultJSON.getLatLngBounds();        

		mMap.animateCamera(
				CameraUpdateFactory.newLatLngBounds(
						llb, getResources().getInteger(R.integer.map_padding)), 3000, null);

	}

	/**
	 * Origin is the map's my-location, which is the fixed point installed by setMyLocationMap;
	 * destination is the event. Mode, language and sensor are fixed query values. The caller
	 * catches the exception raised when the map has no my-location.
	 */
	private String urlCompose()
	{
		String url = "https://maps.googleapis.com/maps/api/directions/json?origin=";
		url += mMap.getMyLocation().getLatitude() + ","+ mMap.getMyLocation().getLongitude();
		url += "&destination=";
		url += evento.getLatitude()+ ","	+evento.getLongitude();			
		url += "&mode=driving";
		url += "&language=it";
		url += "&sensor=false";

		Log.d("URL",url);

		return url;
	}

	/**
	 * Builds the smallest box that holds both the origin and the event marker by taking the min
	 * and max of each coordinate. For example, an origin at (40.5, 17.3) and a marker at (40.4,
	 * 17.2) give a south-west corner of (40.4, 17.2) and a north-east corner of (40.5, 17.3).
	 */
	private void setBounds()
	{
		double latMin,latMax,lngMin,lngMax;

		// BOUNDS
		if (mMap.getMyLocation().getLatitude() < markerAzienda.getPosition().latitude)
		{
			latMin = mMap.getMyLocation().getLatitude();
			latMax = markerAzienda.getPosition().latitude;  
		}
		else
		{
			latMin = markerAzienda.getPosition().latitude;
			latMax = mMap.getMyLocation().getLatitude();
		}

		if (mMap.getMyLocation().getLongitude() < markerAzienda.getPosition().longitude)
		{ 
			lngMin = mMap.getMyLocation().getLongitude();
			lngMax = markerAzienda.getPosition().longitude;     
		}
		else
		{
			lngMin = markerAzienda.getPosition().longitude;
			lngMax = mMap.getMyLocation().getLongitude();        
		}

		final LatLngBounds llb = new LatLngBounds(new LatLng(latMin, lngMin),new LatLng(latMax, lngMax));

		try
		{
			// newLatLngBounds throws IllegalStateException before the map has a size, which can
			// happen when this runs from onResume.
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)),3000,null);
		} catch (IllegalStateException e1)
		{
			// Map not laid out yet: animate on the first camera change
			mMap.setOnCameraChangeListener(new OnCameraChangeListener()
			{
				@Override
				public void onCameraChange(CameraPosition position)
				{
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)),3000,null);
					// The listener removes itself, so the framing runs once and later camera moves
					// are left alone.
					mMap.setOnCameraChangeListener(null);
				}
			});

		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem){

		switch (menuItem.getItemId())
		{
		// Up in the action bar closes this screen the same way back does.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{      
		// The Facebook login dialog returns its result here. SimpleFacebook must receive it to
		// complete onLogin(). It arrives before onResume, so the instance is taken here too.
		mSimpleFacebook = SimpleFacebook.getInstance(this);
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data); 
		super.onActivityResult(requestCode, resultCode, data);     
	}	

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop, and each also pushes an
		// open or close event naming this section.
		EasyTracker.getInstance(this).activityStart(this);
		TackerHelper.pushOpenScreenEvent(this, "La sezione "+getResources().getString(R.string.eventi_detail_section_label).toUpperCase()+" \u00e8 stata appena aperta!");
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		TackerHelper.pushCloseScreenEvent(this, "La sezione "+getResources().getString(R.string.eventi_detail_section_label).toUpperCase()+" \u00e8 stata appena chiusa!");
	}

	//Async RECUPERO JSON
	private class CalcolaPercorso extends AsyncTask<String, Void, String > 
	{
		/**
		 * Concatenates every response line without separators. Any exception resets the whole
		 * result to "", which onPostExecute treats as failure; the connection manager is shut down
		 * after each URL whether or not the request succeeded. Only one URL is ever passed in.
		 */
		@Override
		protected String doInBackground(String... urls)
		{

			String response = "";

			for (String url : urls) 
			{
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				try 
				{			
					HttpResponse httpResponse 	= client.execute(httpGet);
					InputStream content 		= httpResponse.getEntity().getContent();
					BufferedReader buffer 		= new BufferedReader(new InputStreamReader(content));
					String s;
					while ((s = buffer.readLine()) != null) 
					{
						response += s;
					}			

				}
				catch (Exception e) 
				{
					response = "";
					Log.d("Parse","ERRORE");
					e.printStackTrace();
				}
				finally
				{
					// Closes the connection and with it the response stream.
					client.getConnectionManager().shutdown();
				}
			}


			return response;
		}
		@Override
		protected void onPostExecute(String result)
		{
			// Skips everything when the activity is already finishing, so no toast or map call
			// reaches a closing screen.
			if (!isFinishing())
			{				
				if (result.equals(""))
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_error), Toast.LENGTH_SHORT).show();
				}	
				else
				{	        			
					// The success toast appears before parsing, so an unusable response shows it
					// and then the error toast.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_end), Toast.LENGTH_SHORT).show();
					resultJSON = new JSONParserMap(result);            
					// The route is drawn only when the parser reports a valid result; otherwise
					// the map and any old polyline stay as they were.
					if (resultJSON.isRisultatoCorretto())
					{							
						graficaRisulato();
					}
					else
					{   
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_error), Toast.LENGTH_SHORT).show();
					}   	
				}	  	        	

			}
		}


	}



}
