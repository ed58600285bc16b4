/*
 * Shows a business's information page: cover image, logo, description, contact buttons and an
 * embedded map with a marker at the business's coordinates, plus an on-demand driving route. On
 * each resume, init loads cached JSON from the app's files directory, or default resource values
 * when there is no cache. When online, it then starts CaricaInfo, whose background serverParsing
 * fills the shared data fields and a status code. onPostExecute then refreshes the views and
 * rewrites the cache. The parsing methods set fields such as name, latitude and contact_email,
 * which fillGUI, setMap, setIntentAndStart and urlCompose read later. onCreateView must run first,
 * because every later method uses the views it binds.
 */
package it.torletra.taranto.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.torletra.taranto.MainActivity;
import it.torletra.taranto.R;
import it.torletra.taranto.activities.Info_t1_detail;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.mapUtils.JSONParserMap;
import it.torletra.taranto.mapUtils.MyLocationListener;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.utils.JSONParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for the touch listener on the map interceptor, which returns false
 * without calling performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class Info_t1_master extends Fragment {

	private ScrollView sc;
	private ImageView coverBg, gradient, logo;
	private TextView phone_btn, facebook_btn, twitter_btn, mail_btn,
			sito_btn;
	/**
	 * Public static, so other code reads the value last set by any instance; localParsing,
	 * serverParsing and loadDefaultGUI each overwrite them.
	 */
	public static String mail = null, site = null;
	/**
	 * Transparent view over the map whose touch listener keeps the ScrollView from stealing map
	 * drags.
	 */
	private ImageView interceptor;
	private LinearLayout scrollable_area;

	private JSONParserMap resultJSON;
	/**
	 * User position taken from MyLocationListener in onCreateView; setMap compares each value
	 * against MyLocationListener.NO_FIX to decide whether a fix exists.
	 */
	private double lat, lng;
	/**
	 * Business coordinates, boxed and null until localParsing, serverParsing or loadDefaultGUI
	 * sets them; setMap unboxes them for the marker, and setIntentAndStart and urlCompose pass
	 * them on.
	 */
	private Float latitude, longitude;
	private GoogleMap mMap;
	private MyLocationListener mLocationListener;
	/**
	 * lastOpened holds the marker whose info window is currently open, so a second tap on it can
	 * close it.
	 */
	private Marker markerAzienda, lastOpened;
	/**
	 * Current route line; it is removed before a new route is drawn and whenever setMap re-adds
	 * the marker.
	 */
	private Polyline polylinePercorso;
	private DisplayImageOptions options;
	private MapView mMapView;
	private ImageView expand_map, percorso;

	JSONParser info_jsonParser = new JSONParser();
	JSONObject ris = null;
	private File info_validation_cache_file, info_cache_file;
	/**
	 * Status code written by serverParsing on the background thread and read in onPostExecute on
	 * the UI thread; AsyncTask runs these two steps in that order.
	 */
	private int info_load_task_controller;
	private CaricaInfo info_load_task;
	/**
	 * Raw text of the last JSON read from cache or fetched; in the success case onPostExecute
	 * writes exactly this text to info.json.
	 */
	String info_json;
	private TextView descriptionTitle, description;
	private Context context;
	RelativeLayout description_area, map_container;
	TextView mail_txt, site_txt, contatti_label, phoneNumber;

	String name, province, municipality, address, cap, contact_email,
			descrizione, week_range, morning, evening, phone_number, site_url,
			facebook_url, twitter_url, cover_url, logo_url, social_networks,
			opening_hour;

	/**
	 * Read from validation_info.bin, or the empty string when that file does not exist;
	 * serverParsing passes it along with the request.
	 */
	private String validation_value_info;
	private FileManager fm;
	private ConnectionChecker ck;

	/**
	 * The context is kept in a plain field rather than the arguments bundle, so an instance
	 * created by the system has none; onCreateView covers that case.
	 */
	public static Info_t1_master newInstance(Context ctx) {
		Info_t1_master info_t1_master = new Info_t1_master();
		info_t1_master.context = ctx;
		return info_t1_master;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Falls back to the parent container's context when the fragment was not built through
		// newInstance.
		if (context == null) {
			context = container.getContext();
		}

		ck = new ConnectionChecker(context.getApplicationContext());
		fm = new FileManager();

		int cover_size_w = MainActivity.display_x;
		// The cover keeps a 1.6:1 ratio to the display width, e.g. a width of 1080 gives a height
		// of 675.
		int cover_size_h = (int) (cover_size_w / 1.600f);

		// Shared options for the cover and logo downloads: memory and disc caching, RGB_565
		// bitmaps, exact scaling and a 600 ms fade-in.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(600)).build();

		View v = inflater.inflate(
				R.layout.info_personalizzata_t1_activity_master, container,
				false);

		mMapView = (MapView) v
				.findViewById(R.id.MapView_personalizzata_t1_info_master_map);
		// MapView needs every lifecycle call forwarded; onCreate here pairs with onResume,
		// onPause, onDestroy and onLowMemory below.
		mMapView.onCreate(savedInstanceState);
		mLocationListener = new MyLocationListener(
				context.getApplicationContext());
		// The user position is read only once, at view creation, and may hold NO_FIX; setMap later
		// retries through getLastLocation.
		lat = mLocationListener.getLatitude();
		lng = mLocationListener.getLongitude();
		map_container = (RelativeLayout) v
				.findViewById(R.id.RelativeLayout_personalizzata_t1_info_master_map_container);
		interceptor = (ImageView) v
				.findViewById(R.id.ImageView_personalizzata_t1_info_master_interceptor);
		// Touching the overlay tells the ScrollView not to intercept the gesture, and returning
		// false lets the same event reach the map below, so drags pan the map instead of scrolling
		// the page.
		interceptor.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sc.requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		descriptionTitle = (TextView) v
				.findViewById(R.id.Textview_personalizzata_t1_info_master_title);
		descriptionTitle.setTypeface(Splash_t1.HELVETICA_BOLD);
		description = (TextView) v
				.findViewById(R.id.Textview_personalizzata_t1_info_master_descrizione);
		description.setTypeface(Splash_t1.HELVETICA_REGULAR);
		coverBg = (ImageView) v
				.findViewById(R.id.ImageView_personalizzata_t1_info_master_cover);
		coverBg.setLayoutParams(new RelativeLayout.LayoutParams(cover_size_w,
				cover_size_h));
		logo = (ImageView) v
				.findViewById(R.id.ImageView_personalizzata_t1_info_master_logo);
		gradient = (ImageView) v
				.findViewById(R.id.ImageView_personalizzata_t1_info_master_gradient);
		sc = (ScrollView) v
				.findViewById(R.id.ScrollView_personalizzata_t1_info_master_scroll);

		scrollable_area = (LinearLayout) v
				.findViewById(R.id.LinearLayout_personalizzata_t1_info_master_scrollable_area);

		RelativeLayout.LayoutParams m = new RelativeLayout.LayoutParams(
				scrollable_area.getLayoutParams().width,
				scrollable_area.getLayoutParams().height);

		// The top margin pulls the scrollable area up over the cover by half the gradient height,
		// e.g. a cover 675 tall and a gradient 100 tall give a top margin of 625.
		m.setMargins(getResources().getInteger(R.integer.info_margin),
				cover_size_h - (gradient.getLayoutParams().height / 2),
				getResources().getInteger(R.integer.info_margin), 0);
		scrollable_area.setLayoutParams(m);

		phone_btn = (TextView) v
				.findViewById(R.id.TextView_personalizzata_t1_info_master_phone);
		phone_btn.setTypeface(Splash_t1.HELVETICA_BOLD);
		facebook_btn = (TextView) v
				.findViewById(R.id.TextView_personalizzata_t1_info_master_fb);
		// Social, mail and site buttons start disabled and are only enabled once loadDefaultGUI or
		// fillGUI finds a value for them.
		facebook_btn.setEnabled(false);
		facebook_btn.setTypeface(Splash_t1.HELVETICA_BOLD);
		twitter_btn = (TextView) v
				.findViewById(R.id.TextView_personalizzata_t1_info_master_tw);
		twitter_btn.setEnabled(false);
		twitter_btn.setTypeface(Splash_t1.HELVETICA_BOLD);
		mail_btn = (TextView) v
				.findViewById(R.id.TextView_personalizzata_t1_info_master_mail);
		mail_btn.setEnabled(false);
		mail_btn.setTypeface(Splash_t1.HELVETICA_BOLD);
		sito_btn = (TextView) v
				.findViewById(R.id.TextView_personalizzata_t1_info_master_site);
		sito_btn.setEnabled(false);
		sito_btn.setTypeface(Splash_t1.HELVETICA_BOLD);

		expand_map = (ImageView) v
				.findViewById(R.id.ImageView_personalizzata_t1_info_master_expand_btn);
		expand_map.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the detail screen with the business coordinates, name and address.
				setIntentAndStart(context.getApplicationContext());
			}
		});
		percorso = (ImageView) v
				.findViewById(R.id.ImageView_personalizzata_t1_info_master_percorso_btn);
		percorso.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Route computation needs a connection; any exception while composing the URL,
				// such as the map having no my-location point yet, shows the not-available message
				// instead.
				if (ck.isConnectingToInternet()) {
					try {
						Toast.makeText(
								context.getApplicationContext(),
								getResources().getString(
										R.string.calcolo_percorso_start),
								Toast.LENGTH_SHORT).show();
						CalcolaPercorso task = new CalcolaPercorso();
						task.execute(new String[] { urlCompose() });
					} catch (Exception e) {
						Toast.makeText(
								context.getApplicationContext(),
								getResources().getString(
										R.string.calcolo_percorso_not_avaible),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							context.getApplicationContext(),
							getResources().getString(
									R.string.calcolo_percorso_not_avaible),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		return v;
	}

	/**
	 * Posts the scroll so it runs after the current layout pass, once the target view has its
	 * final position.
	 */
	@SuppressLint("NewApi")
	private final void focusOnView(final View v) {
		Handler handler = new Handler();

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Up to HONEYCOMB_MR2 the scroll target is the view's bottom edge; later versions
				// scroll to its Y position.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
					sc.smoothScrollTo(0, v.getBottom());
				} else {
					sc.smoothScrollTo(0, (int) v.getY());
				}
			}
		});
	}

	/**
	 * The coordinates go in as Float extras, and the address is joined from address, cap and
	 * municipality with single spaces.
	 */
	private void setIntentAndStart(Context pContext) {
		Intent intent = new Intent(pContext, Info_t1_detail.class);
		intent.putExtra("azienda_lat", latitude);
		intent.putExtra("azienda_lng", longitude);
		intent.putExtra("azienda_name", name);
		intent.putExtra("azienda_address", address + " " + cap + " "
				+ municipality);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		// The MapView is resumed first, and init then reloads cached data and, when online, starts
		// a new fetch on every resume.
		mMapView.onResume();
		super.onResume();
		init();

		// setMap can throw, for example when Play services are missing; the error is only printed
		// and the page keeps its text content.
		try {
			setMap();
			mMap.getUiSettings().setAllGesturesEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The MapView is paused after the fragment itself, mirroring the order in onResume.
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();

		// Only the info loading task is cancelled; a running route task is not, and its
		// onPostExecute checks isAdded instead.
		if (info_load_task != null
				&& info_load_task.getStatus() == AsyncTask.Status.RUNNING) {
			info_load_task.cancel(true);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	public void init() {
		// Cache files live under filesDir/<package name>/info_cache/, the same folder
		// onPostExecute writes to.
		info_validation_cache_file = new File(context.getApplicationContext()
				.getFilesDir()
				+ "/"
				+ context.getApplicationContext().getPackageName()
				+ "/info_cache/validation_info.bin");

		if (!info_validation_cache_file.exists()) {
			validation_value_info = "";
		} else {
			validation_value_info = fm
					.readJSONFromFile(info_validation_cache_file);
		}

		info_cache_file = new File(context.getApplicationContext()
				.getFilesDir()
				+ "/"
				+ context.getApplicationContext().getPackageName()
				+ "/info_cache/info.json");

		// Without a cached info.json the defaults from resources are shown, with any error
		// swallowed; with one, the cache is parsed first. In both cases a fetch follows only when
		// online.
		if (!info_cache_file.exists()) {
			try {
				loadDefaultGUI();
			} catch (Exception ex) {
			}

			if (ck.isConnectingToInternet()) {
				caricaInfo();
			}
		} else if (info_cache_file.exists()) {
			localParsing();

			if (ck.isConnectingToInternet()) {
				caricaInfo();
			}
		}
	}

	/**
	 * Each call creates a fresh task, because an AsyncTask can run only once; the field keeps the
	 * latest one so onDestroy can cancel it.
	 */
	public void caricaInfo() {
		info_load_task = new CaricaInfo();
		info_load_task.execute("");
	}

	/**
	 * Parses the cached JSON into the shared fields and fills the views; null and the marker
	 * strings "sezione_vuota" and "errore" leave the current views as they are.
	 */
	public void localParsing() {
		info_json = fm.readJSONFromFile(info_cache_file);

		if (info_json != null
				&& !info_json.equalsIgnoreCase("sezione_vuota")
				&& !info_json.equalsIgnoreCase("errore")) {

			try {
				ris = new JSONObject(info_json);
				if (ris != null) {
					name = ris.getString("name");

					province = ris.getString("province");

					municipality = ris.getString("municipality");

					address = ris.getString("address");

					cap = ris.getString("cap");

					latitude = Float.valueOf(ris.getString("latitude"));

					longitude = Float.valueOf(ris.getString("longitude"));

					contact_email = ris.getString("contact_email");
					// The static mail and site fields mirror the parsed values so other code can
					// read them.
					mail = contact_email;

					descrizione = ris.getString("description");

					JSONObject oh = ris.getJSONObject("opening_hour");

					week_range = oh.getString("week_range");
					morning = oh.getString("morning");
					evening = oh.getString("evening");
					phone_number = ris.getString("phone_number");

					site_url = ris.getString("site");
					site = site_url;

					JSONObject sn = ris.getJSONObject("social_networks");

					facebook_url = sn.getString("facebook");
					twitter_url = sn.getString("twitter");

					// Cover and logo paths in the JSON are relative and get the server origin
					// prepended; fillGUI's "missing.png" check still matches on the joined string.
					cover_url = "http://www.appserver.example"
							+ ris.getString("cover_url");

					logo_url = "http://www.appserver.example"
							+ ris.getString("logo_url");

					// A view update failure is only logged, so the fields stay parsed even if
					// drawing fails.
					try {
						fillGUI();
					} catch (Exception ex) {
						Log.d("INFO LOCALE", ex.getMessage());
					}
				} else {
					Log.d("INFO : ", "null");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs inside CaricaInfo.doInBackground, so it only sets fields and the status code and never
	 * touches views; fillGUI runs later in onPostExecute.
	 */
	public void serverParsing() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// The stored validation value is passed with the request; a reply of "not-modified" is
		// then treated as nothing new.
		info_json = info_jsonParser.makeHttpRequest(
				"http://www.appserver.example/api/v1/YOUR_APP_ID/shops",
				"GET", params, validation_value_info);

		// Null or "not-modified" gives code 4, which leaves the cache and views unchanged.
		if ((info_json != null)
				&& (!info_json.equalsIgnoreCase("not-modified"))) {

			// The "errore" marker gives code 1, which clears the validation value.
			if ((info_json != null) && (!info_json.equalsIgnoreCase("errore"))) {

				try {
					ris = new JSONObject(info_json);
					if (ris != null) {
						name = ris.getString("name");

						province = ris.getString("province");

						municipality = ris.getString("municipality");

						address = ris.getString("address");

						cap = ris.getString("cap");

						latitude = Float.valueOf(ris.getString("latitude"));

						longitude = Float.valueOf(ris.getString("longitude"));

						contact_email = ris.getString("contact_email");
						mail = contact_email;

						descrizione = ris.getString("description");

						JSONObject oh = ris.getJSONObject("opening_hour");

						week_range = oh.getString("week_range");
						morning = oh.getString("morning");
						evening = oh.getString("evening");
						phone_number = ris.getString("phone_number");

						site_url = ris.getString("site");
						site = site_url;

						JSONObject sn = ris.getJSONObject("social_networks");

						facebook_url = sn.getString("facebook");
						twitter_url = sn.getString("twitter");

						cover_url = "http://www.appserver.example"
								+ ris.getString("cover_url");

						logo_url = "http://www.appserver.example"
								+ ris.getString("logo_url");

						// Code 3 means every field was read from fresh data; a missing key or a
						// non-numeric coordinate throws before this line and gives code 1.
						info_load_task_controller = 3;
					} else {
						info_load_task_controller = 1;
					}
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
					info_load_task_controller = 1;
				}

			} else {
				info_load_task_controller = 1;
			}

		} else {
			info_load_task_controller = 4;
		}
	}

	/**
	 * Fills the page from def_ resource strings when no cache exists; any contact value that is an
	 * empty string hides its button, and each listener rereads its resource at click time.
	 */
	private void loadDefaultGUI() {
		coverBg.setImageResource(R.drawable.copertina);

		logo.setImageResource(R.drawable.logo);

		descriptionTitle.setText(getResources().getString(
				R.string.def_name));
		description.setText(getResources().getString(
				R.string.def_description));

		// The default coordinates are parsed from string resources, so a non-numeric value throws
		// here and is swallowed by the caller in init.
		latitude = Float.parseFloat(getResources().getString(
				R.string.def_latitude));
		longitude = Float.parseFloat(getResources().getString(
				R.string.def_longitude));

		if (getResources().getString(R.string.def_phone_number) != null
				&& !getResources().getString(R.string.def_phone_number)
						.equalsIgnoreCase("")) {

			phone_btn.setText(getResources().getString(
					R.string.def_phone_number));
			phone_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String uri = getResources().getString(
								R.string.def_phone_number);
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + uri));
						startActivity(intent);
					} catch (ActivityNotFoundException exception) {
						Toast.makeText(
								context.getApplicationContext(),
								getResources().getString(
										R.string.no_call_supported),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

		} else {
			phone_btn.setVisibility(View.GONE);
		}

		if (getResources().getString(R.string.def_facebook) != null
				&& !getResources().getString(R.string.def_facebook)
						.equalsIgnoreCase("")) {
			facebook_btn.setEnabled(true);
			facebook_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = getResources().getString(
							R.string.def_facebook);
					if (!url.startsWith("https://")
							&& !url.startsWith("http://")) {
						url = "http://" + url;
					}

					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(openUrlIntent);
				}
			});
		} else {
			facebook_btn.setVisibility(View.GONE);
		}

		if (getResources().getString(R.string.def_twitter) != null
				&& !getResources().getString(R.string.def_twitter)
						.equalsIgnoreCase("")) {
			twitter_btn.setEnabled(true);

			twitter_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = getResources().getString(
							R.string.def_twitter);
					if (!url.startsWith("https://")
							&& !url.startsWith("http://")) {
						url = "http://" + url;
					}

					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(openUrlIntent);
				}
			});
		} else {
			twitter_btn.setVisibility(View.GONE);
		}

		if (getResources().getString(R.string.def_contact_email) != null
				&& !getResources().getString(R.string.def_contact_email)
						.equalsIgnoreCase("")) {
			// The static mail and site fields are set only when the default value is not empty.
			mail = getResources().getString(R.string.def_contact_email);
			mail_btn.setEnabled(true);

			mail_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String em = getResources().getString(
							R.string.def_contact_email);

					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type narrows the chooser to apps that handle mail.
					mailIntent.setType("message/rfc822");
					mailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { em });

					try {
						startActivity(Intent.createChooser(
								mailIntent,
								getResources().getString(
										R.string.app_mail_chooser)));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(
								context.getApplicationContext(),
								getResources().getString(
										R.string.no_mail_app_supported),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			mail_btn.setVisibility(View.GONE);
		}

		if (getResources().getString(R.string.def_site) != null
				&& !getResources().getString(R.string.def_site)
						.equalsIgnoreCase("")) {
			site = getResources().getString(R.string.def_site);
			sito_btn.setEnabled(true);

			sito_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = getResources()
							.getString(R.string.def_site);
					if (!url.startsWith("https://")
							&& !url.startsWith("http://")) {
						url = "http://" + url;
					}

					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(openUrlIntent);
				}
			});
		} else {
			sito_btn.setVisibility(View.GONE);
		}
	}

	/**
	 * May run more than once, from localParsing and again after a fetch, so it re-shows buttons
	 * that an earlier pass set to GONE and replaces their listeners. It ends by redrawing the map
	 * marker.
	 */
	public void fillGUI() {

		// Images are skipped when the URL is empty or points at the server's "missing.png"
		// placeholder, so the default drawable set in loadDefaultGUI stays.
		if ((cover_url != null) && (!cover_url.equalsIgnoreCase(""))
				&& (!cover_url.contains("missing.png"))) {
			ImageLoader.getInstance().displayImage(cover_url, coverBg, options);
		}

		if ((logo_url != null) && (!logo_url.equalsIgnoreCase(""))
				&& (!logo_url.contains("missing.png"))) {
			ImageLoader.getInstance().displayImage(logo_url, logo, options);
		}

		descriptionTitle.setText(name);
		description.setText(descrizione);

		if ((phone_number != null) && (!phone_number.equalsIgnoreCase(""))) {
			// isShown is also false when an ancestor is hidden; setting VISIBLE in that case
			// changes nothing visible.
			if (!phone_btn.isShown()) {
				phone_btn.setVisibility(View.VISIBLE);
			}

			phone_btn.setText(phone_number);
			phone_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The listener reads the field at click time, so a later refresh changes
						// the dialled number without a new listener.
						String uri = phone_number;
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + uri));
						startActivity(intent);
					} catch (ActivityNotFoundException exception) {
						Toast.makeText(
								context.getApplicationContext(),
								getResources().getString(
										R.string.no_call_supported),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			phone_btn.setVisibility(View.GONE);
		}

		if ((facebook_url != null) && (!facebook_url.equalsIgnoreCase(""))) {
			if (!facebook_btn.isShown()) {
				facebook_btn.setVisibility(View.VISIBLE);
			}
			facebook_btn.setEnabled(true);
			facebook_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = facebook_url;
					if (!url.startsWith("https://")
							&& !url.startsWith("http://")) {
						url = "http://" + url;
					}

					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(openUrlIntent);
				}
			});
		} else {
			facebook_btn.setVisibility(View.GONE);
		}

		if ((twitter_url != null) && (!twitter_url.equalsIgnoreCase(""))) {
			if (!twitter_btn.isShown()) {
				twitter_btn.setVisibility(View.VISIBLE);
			}
			twitter_btn.setEnabled(true);

			twitter_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = twitter_url;
					if (!url.startsWith("https://")
							&& !url.startsWith("http://")) {
						url = "http://" + url;
					}

					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(openUrlIntent);
				}
			});
		} else {
			twitter_btn.setVisibility(View.GONE);
		}

		if ((contact_email != null) && (!contact_email.equalsIgnoreCase(""))) {

			if (!mail_btn.isShown()) {
				mail_btn.setVisibility(View.VISIBLE);
			}
			mail_btn.setEnabled(true);

			mail_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String em = contact_email;

					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					mailIntent.setType("message/rfc822");
					mailIntent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { em });

					try {
						startActivity(Intent.createChooser(mailIntent,
								getResources().getString(
										R.string.app_mail_chooser)));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(
								context.getApplicationContext(),
								getResources().getString(
										R.string.no_mail_app_supported),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			mail_btn.setVisibility(View.GONE);
		}

		if ((site_url != null) && (!site_url.equalsIgnoreCase(""))) {

			if (!sito_btn.isShown()) {
				sito_btn.setVisibility(View.VISIBLE);
			}
			sito_btn.setEnabled(true);

			sito_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = site_url;
					if (!url.startsWith("https://")
							&& !url.startsWith("http://")) {
						url = "http://" + url;
					}

					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(openUrlIntent);
				}
			});
		} else {
			sito_btn.setVisibility(View.GONE);
		}

		try {
			setMap();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * On the first call it gets the map and places the business marker; on later calls it removes
	 * and re-adds the marker and drops any route line. Either way the camera then fits the user
	 * and the business when a position is known, or otherwise centres on the business at zoom 8.5.
	 */
	private void setMap() throws GooglePlayServicesNotAvailableException {

		MapsInitializer.initialize(context.getApplicationContext());

		if (mMap == null) {
			mMap = mMapView.getMap();

			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			markerAzienda = mMap.addMarker(new MarkerOptions()
					.title(name)
					.position(
							new LatLng(latitude.floatValue(), longitude
									.floatValue())).snippet(address)
					.anchor(0.5f, 1)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.navigation_personalizzata_t1_bandiera)));

			// A fix taken at view creation is used directly; otherwise the listener's last
			// location is tried, and the stored lat and lng are updated from it.
			if (lat != MyLocationListener.NO_FIX && lng != MyLocationListener.NO_FIX) {
				setMyLocationMap(lat, lng);
				setBounds();
			} else {
				if (mLocationListener.getLastLocation() != null) {
					lat = mLocationListener.getLatitude();
					lng = mLocationListener.getLongitude();
					setMyLocationMap(lat, lng);
					setBounds();
				} else {
					// When no location exists at all, the listener is asked for one, and the
					// camera centres on the business meanwhile.
					mLocationListener.getLocation();
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(latitude.floatValue(), longitude
									.floatValue()), 8.5f));
				}
			}
		} else {
			markerAzienda.remove();
			markerAzienda = mMap
					.addMarker(new MarkerOptions()
							.title(name)
							.position(
									new LatLng(latitude.floatValue(), longitude
											.floatValue())).snippet(address)
							.anchor(0.5f, 1)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.navigation_personalizzata_t1_bandiera)));

			if (polylinePercorso != null) {
				polylinePercorso.remove();
			}

			if (lat != MyLocationListener.NO_FIX && lng != MyLocationListener.NO_FIX) {
				setMyLocationMap(lat, lng);
				setBounds();
			} else {
				if (mLocationListener.getLastLocation() != null) {
					lat = mLocationListener.getLatitude();
					lng = mLocationListener.getLongitude();
					setMyLocationMap(lat, lng);
					setBounds();
				} else {
					mLocationListener.getLocation();
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(latitude.floatValue(), longitude
									.floatValue()), 8.5f));
				}
			}
		}

		// Returning true stops the map's default click handling. Tapping the open marker closes
		// its window, and tapping another marker closes the old window and opens the new one.
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				if (lastOpened != null) {
					lastOpened.hideInfoWindow();
					if (lastOpened.equals(marker)) {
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
	 * Replaces the map's location source with one that reports a single fixed point, with 100 m
	 * accuracy, whenever the map activates it. The my-location layer and urlCompose then use this
	 * point.
	 */
	private void setMyLocationMap(final Double pLat, final Double pLng) {
		if (mMap != null) {
			mMap.setLocationSource(new LocationSource() {
				private OnLocationChangedListener mListener;

				@Override
				public void deactivate() {
					mListener = null;
				}

				@Override
				public void activate(OnLocationChangedListener arg0) {
					mListener = arg0;
					if (mListener != null) {
						// The Location's provider name is the localized "you are here" string.
						Location location = new Location(getResources()
								.getString(R.string.you_are_here));
						location.setLatitude(pLat);
						location.setLongitude(pLng);
						location.setAccuracy(100);

						mListener.onLocationChanged(location);
					}
				}
			});

			mMap.setMyLocationEnabled(true);
			// The my-location layer is shown without its button, so the user cannot re-centre on
			// it.
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			setBounds();
		}
	}

	/**
	 * Draws a computed route: it replaces any old line, moves the marker to the route's end point,
	 * colours the line and animates over 3000 ms to the route bounds with the configured padding.
	 */
	private void graficaRisulato() {
		if (polylinePercorso != null) {
			polylinePercorso.remove();
		}

		markerAzienda.setPosition(resultJSON.getLatLngEnd());

		polylinePercorso = mMap.addPolyline(resultJSON
				.getOverviewPolyline()
				.color(context.getResources().getColor(
						R.color.personalizzata_polyline)));

		LatLngBounds llb = resultJSON.getLatLngBounds();

		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb,
				getResources().getInteger(R.integer.map_padding)), 3000, null);
	}

	/**
	 * Downloads each URL as text, joining lines with no separator; any exception resets the whole
	 * response to the empty string, which onPostExecute reports as no route.
	 */
	private class CalcolaPercorso extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			for (String url : urls) {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse execute = client.execute(httpGet);
					InputStream content = execute.getEntity().getContent();

					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(content));
					String s = "";
					while ((s = buffer.readLine()) != null) {
						response += s;
					}

				} catch (Exception e) {
					response = "";
					Log.d("Parse", "ERRORE");
					e.printStackTrace();
				} finally {
					// Closes the connection and with it the response stream.
					client.getConnectionManager().shutdown();
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			// The fragment may have been detached while the request ran; without this check
			// getResources would fail.
			if (Info_t1_master.this.isAdded()) {
				if (result.equals("")) {
					// Nessun percorso
					Toast.makeText(
							context.getApplicationContext(),
							getResources().getString(
									R.string.calcolo_percorso_error),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							context.getApplicationContext(),
							getResources().getString(
									R.string.calcolo_percorso_end),
							Toast.LENGTH_SHORT).show();
					// JSONParserMap decides through isRisultatoCorretto whether the reply holds a
					// usable route; otherwise the error message is shown.
					resultJSON = new JSONParserMap(result);
					if (resultJSON.isRisultatoCorretto()) {
						graficaRisulato();
					} else {
						Toast.makeText(
								context.getApplicationContext(),
								getResources().getString(
										R.string.calcolo_percorso_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * The origin is the map's my-location point and the destination is the business, e.g.
	 * origin=40.5,17.0&destination=40.4,17.3, followed by driving mode, Italian language and
	 * sensor=false.
	 */
	private String urlCompose() {
		String url = "https://maps.googleapis.com/maps/api/directions/json?origin=";
		url += mMap.getMyLocation().getLatitude() + ","
				+ mMap.getMyLocation().getLongitude();
		url += "&destination=";
		url += latitude + "," + longitude;
		url += "&mode=driving";
		url += "&language=it";
		url += "&sensor=false";

		Log.d("URL", url);

		return url;
	}

	/**
	 * Builds the southwest and northeast corners from the smaller and larger of each coordinate,
	 * e.g. the user at (40.5, 17.0) and the business at (40.4, 17.3) give corners (40.4, 17.0) and
	 * (40.5, 17.3).
	 */
	private void setBounds() {
		double latMin, latMax, lngMin, lngMax;
		if (mMap.getMyLocation().getLatitude() < markerAzienda.getPosition().latitude) {
			latMin = mMap.getMyLocation().getLatitude();
			latMax = markerAzienda.getPosition().latitude;
		} else {
			latMax = mMap.getMyLocation().getLatitude();
			latMin = markerAzienda.getPosition().latitude;
		}

		if (mMap.getMyLocation().getLongitude() < markerAzienda.getPosition().longitude) {
			lngMin = mMap.getMyLocation().getLongitude();
			lngMax = markerAzienda.getPosition().longitude;
		} else {
			lngMax = mMap.getMyLocation().getLongitude();
			lngMin = markerAzienda.getPosition().longitude;
		}
		final LatLngBounds llb = new LatLngBounds(new LatLng(latMin, lngMin),
				new LatLng(latMax, lngMax));

		try {
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb,
					getResources().getInteger(R.integer.map_padding)), 3000,
					null);
		} catch (IllegalStateException e) {
			// Map not laid out yet: retry on the first camera change
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition arg0) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
							llb, getResources().getInteger(R.integer.map_padding)),
							3000, null);

					// The listener removes itself after one retry, so later camera moves are not
					// forced back to these bounds.
					mMap.setOnCameraChangeListener(null);
				}
			});
		}
	}

	/**
	 * The argument passed to execute is unused; all work happens in serverParsing, and the result
	 * is carried in fields rather than the return value.
	 */
	class CaricaInfo extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... args) {
			serverParsing();

			return null;
		}

		protected void onPostExecute(String file_url) {

			// Skips every update when the fragment is no longer attached, because the views and
			// resources are then unavailable.
			if (Info_t1_master.this.isAdded()) {
				// The code is set by serverParsing. 1 means the response was an error, unparseable
				// JSON or a coordinate that is not a number. 3 means fresh data was parsed into the
				// fields. 4 means the server answered "not-modified" or nothing. The default branch
				// leaves the cached data and the validation value as they are.
				switch (info_load_task_controller) {
				case 1:
					validation_value_info = "";
					// The cached info.json is kept, and the next request is sent with an empty
					// validation value.
					info_validation_cache_file.delete();
					break;
				case 3:
					try {
						fillGUI();
					} catch (Exception ex) {
					}

					// The raw JSON is cached before the validation value, so validation_info.bin
					// always refers to the info.json stored alongside it.
					fm.writeJSONToFile(
							info_json,
							context.getApplicationContext().getFilesDir()
									+ "/"
									+ context.getApplicationContext()
											.getPackageName() + "/info_cache/",
							"info.json");

					// The new validation value comes from the parser that made the request, so it
					// matches the JSON just stored.
					validation_value_info = info_jsonParser
							.getValidationValue();

					fm.writeJSONToFile(
							validation_value_info,
							context.getApplicationContext().getFilesDir()
									+ "/"
									+ context.getApplicationContext()
											.getPackageName() + "/info_cache/",
							"validation_info.bin");
					break;
				default:
					// Do Nothing
					break;
				}
			}
		}
	}
}
