/*
 * Shows the detail screen for one Sedi item passed in the intent, and lets the user reach it by
 * map, route, navigator, mail, phone, site or app link. onCreate fills the header photo, category
 * icon, texts, contact rows and notes, and stores the device position (lat/lng) and the item
 * position (latitude/longitude). onResume then calls setMap, which places the item marker and,
 * when a device position is known, feeds it to the map through setMyLocationMap and frames both
 * points with setBounds. The route button builds a Directions URL from that map position, fetches
 * it in CalcolaPercorso and draws it with graficaRisulato. Because urlCompose and setBounds read
 * the map's own location layer, they depend on setMyLocationMap having run first.
 */
package it.torletra.taranto.activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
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

import it.torletra.taranto.R;
import it.torletra.taranto.mapUtils.JSONParserMap;
import it.torletra.taranto.mapUtils.MyLocationListener;
import it.torletra.taranto.models.Sedi;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.widgets.AutoScrollingTextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Sedi_t4_detail extends ActionBarActivity {
	/**
	 * The item being shown, read once in onCreate from the "sede_item" extra; every filler method
	 * and map method reads its fields.
	 */
	Sedi s;
	ImageView interceptor;
	ScrollView sc;
	DisplayImageOptions options;
	FileManager fm;
	ImageView photo;
	ImageView expand_btn;
	ImageView route_btn;
	ImageView navigator_btn;
	ImageView android_app_link;
	ImageView icon_category;
	LinearLayout contacts_list, notes_list;
	RelativeLayout image_container;
	AutoScrollingTextView indirizzo;
	TextView title, title_category, descrizione, intestazione_contatti, intestazione_dove_siamo;

	Animation slide_down;

	/**
	 * Source of the device position; its values seed lat/lng in onCreate, and setMap reads it
	 * again when no fix was available then.
	 */
	private MyLocationListener mLocationListener;
	private GoogleMap mMap;
	private MapView mMapView;
	// google-maps
	private Marker markerAzienda;
	/**
	 * Marker whose info window is currently open, or null; the marker click listener uses it to
	 * toggle windows.
	 */
	Marker lastOpened;
	private Polyline polylinePercorso;
	/**
	 * Item coordinates as boxed Floats; they feed the marker, the Directions destination and the
	 * navigator daddr.
	 */
	Float latitude, longitude;
	/**
	 * Device coordinates, or MyLocationListener.NO_FIX when unknown; setMap may overwrite them
	 * later with a fresh reading.
	 */
	double lat, lng;
	/**
	 * Last parsed Directions reply; written in onPostExecute and read by graficaRisulato.
	 */
	private JSONParserMap resultJSON;
	public int display_x, display_y;

	ConnectionChecker ck;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sedi_comuni_t4_activity_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		image_container = (RelativeLayout) findViewById(R.id.image_container);
		// Hidden until a photo has actually loaded, so a missing or failing image leaves no empty
		// gap.
		image_container.setVisibility(View.GONE);

		slide_down = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		// Only the start callback matters: the container becomes visible as the slide begins, so
		// the animation plays on a visible view.
		slide_down.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {
				image_container.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// Everything below dereferences s, so the starting intent must carry this extra.
		s = (Sedi) getIntent().getSerializableExtra("sede_item");

		ck = new ConnectionChecker(this);
		fm = new FileManager();
		// Memory and disk caching with RGB_565 bitmaps and a 600 ms fade; the same options serve
		// the photo and the category icon.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).displayer(new FadeInBitmapDisplayer(600)).build();

		// calcolo larghezza schermo

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = 0;
		// Display.getSize exists only from HONEYCOMB_MR2 on; older devices fall back to the
		// deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}

		sc = (ScrollView) findViewById(R.id.ScrollView1);

		photo = (ImageView) findViewById(R.id.photo);
		// Photo box keeps a 3:2 ratio at full screen width, for example width 1080 gives height
		// 720.
		photo.setLayoutParams(new RelativeLayout.LayoutParams(width, (int) (width / 1.5f)));
		// A null, empty or "missing.png" URL counts as no photo, so the container stays GONE and
		// nothing is loaded.
		if (s.getPhotoUrl() == null || s.getPhotoUrl().equalsIgnoreCase("") || s.getPhotoUrl().contains("missing.png")) {
			image_container.setVisibility(View.GONE);
		} else {
			ImageLoader.getInstance().displayImage(s.getPhotoUrl(), photo, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					image_container.setVisibility(View.GONE);
				}

				// Only a successful load reveals the container, through the slide_down listener
				// set above.
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					image_container.startAnimation(slide_down);
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
			});
		}

		icon_category = (ImageView) findViewById(R.id.icon_category);
		// Same absent-URL rule as the photo; here the icon itself is hidden.
		if (s.getCatIconUrl() == null || s.getCatIconUrl().equalsIgnoreCase("") || s.getCatIconUrl().contains("missing.png")) {
			icon_category.setVisibility(View.GONE);
		} else {
			ImageLoader.getInstance().displayImage(s.getCatIconUrl(), icon_category, options);
		}

		title = (TextView) findViewById(R.id.title);
		title.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);
		// The literal text "null" is treated like a missing value; INVISIBLE keeps the title's
		// space in the layout, unlike GONE used for description and address.
		if (s.getName() == null || s.getName().equalsIgnoreCase("") || s.getName().equalsIgnoreCase("null")) {
			title.setVisibility(View.INVISIBLE);
		} else {
			title.setText(s.getName());
		}

		title_category = (TextView) findViewById(R.id.title_category);
		title_category.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
		if (s.getVenueCategoryName() == null || s.getVenueCategoryName().equalsIgnoreCase("") || s.getVenueCategoryName().equalsIgnoreCase("null")) {
			title_category.setVisibility(View.INVISIBLE);
		} else {
			title_category.setText(s.getVenueCategoryName());
		}

		descrizione = (TextView) findViewById(R.id.descrizione);
		descrizione.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
		if (s.getDescription() == null || s.getDescription().equalsIgnoreCase("") || s.getDescription().equalsIgnoreCase("null")) {
			descrizione.setVisibility(View.GONE);
		} else {
			descrizione.setText(s.getDescription());
		}

		intestazione_contatti = (TextView) findViewById(R.id.inestazione_contatti);
		intestazione_contatti.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);

		intestazione_dove_siamo = (TextView) findViewById(R.id.intestazione_dove_siamo);
		intestazione_dove_siamo.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);

		indirizzo = (AutoScrollingTextView) findViewById(R.id.textView1);
		indirizzo.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);
		if (s.getAddress() == null || s.getAddress().equalsIgnoreCase("") || s.getAddress().equalsIgnoreCase("null")) {
			indirizzo.setVisibility(View.GONE);
		} else {
			indirizzo.setText(s.getAddress());
		}

		mMapView = (MapView) findViewById(R.id.sedi_detail_map);
		mMapView.onCreate(savedInstanceState);

		// Position is read right away; if it is NO_FIX, setMap tries again on resume.
		mLocationListener = new MyLocationListener(this);
		lat = mLocationListener.getLatitude();
		lng = mLocationListener.getLongitude();
		latitude = s.getLatitude();
		longitude = s.getLongitude();

		// impedisce allo ScrollView di intercettare i tocchi destinati alla mappa
		interceptor = (ImageView) findViewById(R.id.interceptor);
		interceptor.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so it still reaches the views it
				// was meant for after the ScrollView is told to stop intercepting.
				sc.requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		expand_btn = (ImageView) findViewById(R.id.expand_btn);
		// Opens a separate detail screen for this place through setIntentAndStart.
		expand_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setIntentAndStart(getApplicationContext());
			}
		});

		route_btn = (ImageView) findViewById(R.id.percorso_btn);
		route_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline taps and any exception while building the URL or starting the task, for
				// instance when the map has no location yet, both end in the same not-available
				// toast.
				if (ck.isConnectingToInternet()) {
					try {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_start), Toast.LENGTH_SHORT).show();
						CalcolaPercorso task = new CalcolaPercorso();
						task.execute(new String[] { urlCompose() });
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_not_avaible), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_not_avaible), Toast.LENGTH_SHORT).show();
				}
			}
		});

		navigator_btn = (ImageView) findViewById(R.id.ImageView_open_navigator);
		navigator_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for confirmation before handing the trip to an external maps app.
				Builder DialogBuilder = new AlertDialog.Builder(Sedi_t4_detail.this).setMessage(getResources().getString(R.string.avvia_navigatore)).setPositiveButton(getResources().getString(R.string.avvia_navigatore_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Uses the values of lat/lng and latitude/longitude at the time of the
						// tap, including any update made by setMap. Without a device position
						// (-999.99) no start is sent, and the navigator starts where the device is.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?" + (lat != MyLocationListener.NO_FIX && lng != MyLocationListener.NO_FIX ? "saddr=" + lat + "," + lng + "&" : "") + "daddr=" + latitude + "," + longitude));
						startActivity(intent);
					}
				}).setNegativeButton(getResources().getString(R.string.avvia_navigatore_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = DialogBuilder.create();
				dialog.show();
			}
		});

		android_app_link = (ImageView) findViewById(R.id.android_app_link);
		// An empty string or the literal "null" hides the link; otherwise the stored value is
		// opened as a URI.
		if (s.getAndroidApp() == null || s.getAndroidApp().isEmpty() || s.getAndroidApp().equalsIgnoreCase("null")) {
			android_app_link.setVisibility(View.GONE);
		} else {
			android_app_link.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Any failure to parse the URI or to find a matching activity shows a
						// generic error toast instead of crashing.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s.getAndroidApp())));
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		contacts_list = (LinearLayout) findViewById(R.id.contacs_list);
		notes_list = (LinearLayout) findViewById(R.id.notes_list);

		// Rows go into contacts_list in call order: mails first, then phones, then the site button
		// last.
		if (s.getEmails().size() > 0) {
			fillContactsMails(s);
		}
		if (s.getPhones().size() > 0) {
			fillContactsPhones(s);
		}
		if (s.getNotes().size() > 0) {
			fillNotes(s);
		}
		if (s.getSite() != null && !s.getSite().equals("")) {
			fillSiteBtn(s);
		}
	}

	/**
	 * Adds a single row to contacts_list that shows the site address and opens it in a browser on
	 * tap.
	 */
	private void fillSiteBtn(Sedi pSede) {
		final Sedi pSedeC = pSede;
		// Inflated with no parent, so the layout params set below decide the row size.
		View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sedi_comuni_t4_contacts_item, null);
		RelativeLayout contacts_container = (RelativeLayout) v.findViewById(R.id.contacts_row_container);
		contacts_container.setLayoutParams(new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.sedi_contacts_row_width), (int) getResources().getDimension(R.dimen.sedi_contacts_row_height)));
		contacts_container.setBackgroundResource(R.drawable.sedi_dett_comuni_t4_btn_sito_sede);

		final AutoScrollingTextView txt_mail = (AutoScrollingTextView) v.findViewById(R.id.contact_txt);
		txt_mail.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
		txt_mail.setText(pSedeC.getSite());

		contacts_container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = pSedeC.getSite();
				if (!url.startsWith("https://") && !url.startsWith("http://")){
					url = "http://" + url;
				}
				Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
				openUrlIntent.setData(Uri.parse(url));
				startActivity(openUrlIntent);
			}
		});
		contacts_list.addView(v);
	}

	/**
	 * Adds one tappable row per stored email address, each opening a mail chooser addressed to
	 * that address.
	 */
	private void fillContactsMails(Sedi pSede) {
		int z = 0;
		String txt_mail_string;
		for (z = 0; z < pSede.getEmails().size(); z++) {
			View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sedi_comuni_t4_contacts_item, null);
			RelativeLayout contacts_container = (RelativeLayout) v.findViewById(R.id.contacts_row_container);
			contacts_container.setLayoutParams(new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.sedi_contacts_row_width), (int) getResources().getDimension(R.dimen.sedi_contacts_row_height)));
			contacts_container.setBackgroundResource(R.drawable.sedi_dett_comuni_t4_btn_mail_sede);

			final AutoScrollingTextView txt_mail = (AutoScrollingTextView) v.findViewById(R.id.contact_txt);
			txt_mail.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
			txt_mail_string = pSede.getEmails().get(z);
			txt_mail.setText(txt_mail_string);

			contacts_container.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The address is read from the row's own text view at tap time, so each
					// listener is bound to its own row rather than to the loop variable.
					String em = txt_mail.getText().toString();
					Intent mailIntent = new Intent(Intent.ACTION_SEND);
					mailIntent.setType("message/rfc822");
					// EXTRA_EMAIL takes an array of recipients; here it holds only this row's
					// address.
					mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { em });
					try {
						startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.app_mail_chooser)));
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_mail_app_supported), Toast.LENGTH_LONG).show();
					}
				}
			});

			contacts_list.addView(v);
		}
	}

	/**
	 * Adds one tappable row per stored phone number, each opening the dialer with that number.
	 */
	private void fillContactsPhones(Sedi pSede) {
		int w = 0;
		String tel = "";
		for (w = 0; w < pSede.getPhones().size(); w++) {
			View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sedi_comuni_t4_contacts_item, null);
			RelativeLayout contacts_container = (RelativeLayout) v.findViewById(R.id.contacts_row_container);
			contacts_container.setLayoutParams(new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.sedi_contacts_row_width), (int) getResources().getDimension(R.dimen.sedi_contacts_row_height)));
			contacts_container.setBackgroundResource(R.drawable.sedi_dett_comuni_t4_btn_tel_sede);

			final AutoScrollingTextView txt_phones = (AutoScrollingTextView) v.findViewById(R.id.contact_txt);
			txt_phones.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
			tel = pSede.getPhones().get(w);
			txt_phones.setText(tel);

			contacts_container.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String uri = txt_phones.getText().toString();
						Intent intent = new Intent(Intent.ACTION_DIAL);
						// ACTION_DIAL only fills in the dialer; the user still has to start the
						// call.
						intent.setData(Uri.parse("tel:" + uri));
						startActivity(intent);
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_call_supported), Toast.LENGTH_SHORT).show();
					}
				}
			});
			contacts_list.addView(v);
		}
	}

	/**
	 * Adds one text row per note to notes_list, in list order; notes have no click action.
	 */
	private void fillNotes(Sedi pSede) {
		int j = 0;
		for (j = 0; j < pSede.getNotes().size(); j++) {
			View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sedi_comuni_t4_notes_item, null);

			AutoScrollingTextView nota = (AutoScrollingTextView) v.findViewById(R.id.nota);
			nota.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
			nota.setText(pSede.getNotes().get(j));

			notes_list.addView(v);
		}
	}

	/**
	 * Passes the item's coordinates, name and address as extras to Info_t1_detail.
	 */
	private void setIntentAndStart(Context pContext) {
		Intent intent = new Intent(pContext, Info_t1_detail.class);
		intent.putExtra("azienda_lat", s.getLatitude());
		intent.putExtra("azienda_lng", s.getLongitude());
		intent.putExtra("azienda_name", s.getName());
		intent.putExtra("azienda_address", s.getAddress());
		startActivity(intent);
	}

	@Override
	public void onResume() {
		// MapView needs every lifecycle event forwarded to it. Without onResume, onPause, onCreate,
		// onLowMemory and onDestroy it does not render or release its resources.
		mMapView.onResume();
		super.onResume();
		// setMap declares GooglePlayServicesNotAvailableException; if it or anything after it
		// throws, the error is only logged and the gesture settings may be left unset.
		try {
			setMap();
			mMap.getUiSettings().setAllGesturesEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		mMapView.onLowMemory();
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Downloads the Directions reply off the main thread and, back on it, parses and draws the
	 * route.
	 */
	private class CalcolaPercorso extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			// Only one URL is ever passed; the response is the body with line breaks removed, or
			// "" on any error.
			for (String url : urls) {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse execute = client.execute(httpGet);
					InputStream content = execute.getEntity().getContent();

					BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
					String s = "";
					while ((s = buffer.readLine()) != null) {
						response += s;
					}

				} catch (Exception e) {
					// An empty string is the failure signal that onPostExecute checks.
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
			// Skips all UI work if the activity is already closing when the download ends.
			if (!isFinishing()) {
				if (result.equals("")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_error), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_end), Toast.LENGTH_SHORT).show();
					resultJSON = new JSONParserMap(result);
					// A reply that parses but is not marked correct gets the same error toast as a
					// failed download.
					if (resultJSON.isRisultatoCorretto()) {
						graficaRisulato();
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Builds or refreshes the map on each resume: item marker, device position, camera and marker
	 * click behaviour.
	 */
	private void setMap() throws GooglePlayServicesNotAvailableException {
		// Initialised before any marker is built, because BitmapDescriptorFactory needs the maps
		// library ready.
		MapsInitializer.initialize(getApplicationContext());
		// First call obtains the map and adds the marker; later calls take the other branch.
		if (mMap == null) {
			mMap = mMapView.getMap();
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			markerAzienda = mMap.addMarker(new MarkerOptions().title(s.getName()).position(new LatLng(latitude, longitude)).snippet(s.getAddress()).icon((BitmapDescriptorFactory.defaultMarker())));
			// -999.99 indica una posizione non disponibile
			if (lat != MyLocationListener.NO_FIX && lng != MyLocationListener.NO_FIX) {
				setMyLocationMap(lat, lng);
				setBounds();
			} else {
				// No fix at creation: a last known location, if any, replaces lat/lng, which also
				// changes what the navigator dialog later sends.
				if (mLocationListener.getLastLocation() != null) {
					lat = mLocationListener.getLatitude();
					lng = mLocationListener.getLongitude();
					setMyLocationMap(lat, lng);
					setBounds();
				} else {
					// Still no position: getLocation is called on the listener and the camera just
					// zooms to the item at level 8.5 without framing the device.
					mLocationListener.getLocation();
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 8.5f));
				}
			}
		} else {
			// On later resumes the marker is recreated at the item position, undoing any move made
			// by graficaRisulato, and any drawn route is removed below.
			markerAzienda.remove();
			markerAzienda = mMap.addMarker(new MarkerOptions().title(s.getName()).position(new LatLng(latitude, longitude)).snippet(s.getAddress()).icon((BitmapDescriptorFactory.defaultMarker())));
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
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 8.5f));
				}
			}
		}

		// Tapping a marker toggles its info window: tap A opens it, tap A again closes it and
		// clears lastOpened, tap B while A is open closes A and opens B.
		mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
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
				// Returning true stops the map's default behaviour, so the camera does not
				// re-centre on the tapped marker.
				return true;
			}
		});
	}

	/**
	 * Makes the map's location layer show a fixed point instead of a live GPS feed, then frames it
	 * with the marker.
	 */
	private void setMyLocationMap(final Double pLat, final Double pLng) {
		if (mMap != null) {
			// The source reports one fixed point whenever the layer activates it and never updates
			// it afterwards.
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
						Location location = new Location(getResources().getString(R.string.you_are_here));
						location.setLatitude(pLat);
						location.setLongitude(pLng);
						// Accuracy is in metres, so the blue dot gets a 100 m circle around it.
						location.setAccuracy(100);

						mListener.onLocationChanged(location);
					}
				}
			});

			// Turning the layer on triggers activate above, which gives getMyLocation a value for
			// setBounds and urlCompose.
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			setBounds();
		}
	}

	/**
	 * Replaces any earlier route, moves the item marker to the route's end point and zooms to the
	 * route bounds over 3000 ms.
	 */
	private void graficaRisulato() {
		if (polylinePercorso != null) {
			polylinePercorso.remove();
		}
		markerAzienda.setPosition(resultJSON.getLatLngEnd());
		// Colour comes from a resource so the route line matches the app's theme.
		polylinePercorso = mMap.addPolyline(resultJSON.getOverviewPolyline().color(getResources().getColor(R.color.personalizzata_polyline)));
		LatLngBounds llb = resultJSON.getLatLngBounds();
		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);
	}

	/**
	 * Builds the Directions request: origin from the map's location layer, destination from the
	 * item, driving mode, Italian texts.
	 */
	private String urlCompose() {
		String str_origin = "origin=";
		String str_dest = "destination=";
		String sensor = "sensor=false";
		String modo = "mode=driving";
		String region = "language=it";
		String output = "json";
		// For example a device at 1.5,2.5 and an item at 3.5,4.5 give
		// origin=1.5,2.5&destination=3.5,4.5&mode=driving&language=it&sensor=false.
		String parameters = str_origin + mMap.getMyLocation().getLatitude() + "," + mMap.getMyLocation().getLongitude() + "&" + str_dest + latitude + "," + longitude + "&" + modo + "&" + region + "&" + sensor;

		String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;

		Log.d("URL", url);

		return url;
	}

	/**
	 * Frames the device position and the item marker by taking the min and max of each coordinate
	 * as the box corners.
	 */
	private void setBounds() {
		double latMin = 0, latMax = 0, lngMin = 0, lngMax = 0;
		if (mMap.getMyLocation().getLatitude() < markerAzienda.getPosition().latitude) {
			latMin = mMap.getMyLocation().getLatitude();
			latMax = markerAzienda.getPosition().latitude;
		} else {
			latMin = markerAzienda.getPosition().latitude;
			latMax = mMap.getMyLocation().getLatitude();
		}
		if (mMap.getMyLocation().getLongitude() < markerAzienda.getPosition().longitude) {
			lngMin = mMap.getMyLocation().getLongitude();
			lngMax = markerAzienda.getPosition().longitude;
		} else {
			lngMin = markerAzienda.getPosition().longitude;
			lngMax = mMap.getMyLocation().getLongitude();
		}

		// For example device (41, 16) and marker (40, 17) give south-west (40, 16) and north-east
		// (41, 17).
		final LatLngBounds llb = new LatLngBounds(new LatLng(latMin, lngMin), new LatLng(latMax, lngMax));
		try {
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);
		} catch (IllegalStateException e) {
			// newLatLngBounds with padding throws IllegalStateException before the map has been
			// laid out; the camera move is then retried on the first camera change and the
			// listener is removed so it runs once.
			mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition arg0) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);
					mMap.setOnCameraChangeListener(null);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Up in the action bar just closes this screen; every item still goes to the superclass,
		// whose result is returned.
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
