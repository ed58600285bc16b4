/*
 * Shows a list of venues and a map of their markers, and lets the user filter by name, category
 * and distance. The views come from the action bar's custom view, a search bar and a ViewFlipper;
 * child 0 is a pull-to-refresh list and child 1 is a MapView. Cached category and venue JSON is
 * parsed first so the screen has data at once. When online, two AsyncTasks then fetch fresh JSON
 * on background threads, report through the integer status fields, and on the UI thread rebuild
 * the popup, the list and the markers and rewrite the cache. The list adapter, the markers and the
 * distance ordering all work on the shared sediList and filteredList. The fragment should be built
 * through newInstance, because onCreateView reads the action bar and the popup without checking
 * them.
 */
package it.torletra.taranto.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import it.torletra.taranto.R;
import it.torletra.taranto.activities.Sedi_t4_detail;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.adapters.SediAdapter;
import it.torletra.taranto.mapUtils.ManagerMyAddress;
import it.torletra.taranto.mapUtils.MyLocationListener;
import it.torletra.taranto.models.Sedi;
import it.torletra.taranto.models.Sedi_Category;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.utils.JSONParser;
import it.torletra.taranto.widgets.OnPopupItemClickListener;
import it.torletra.taranto.widgets.PopupSedi;
import it.torletra.taranto.widgets.PopupSediItem;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sedi_t4_master extends Fragment {
	EditText text_filter, position_filter;
	ImageView reset_text_bar, reset_position_bar, list_map_btn, show_search_bar, filtro_nome_btn, filtro_tipo_btn, localizzati_btn;
	PullToRefreshListView list;
	ViewFlipper vf;
	ActionBar ab;
	ProgressBar pb, pb_cat;
	// Parsing JSON
	JSONParser jsonParser_cat = new JSONParser();
	JSONArray ris_cat = null;
	JSONParser jsonParser_sedi = new JSONParser();
	JSONArray ris_sedi = null;
	/**
	 * Kept so onDestroy can cancel a task that is still running; each refresh replaces them with
	 * new instances.
	 */
	CaricaCategorie cat_load_task;
	CaricaSedi sedi_load_task;

	// POP TYPE SEDI
	ImageView show_pop_up;
	PopupSedi pop_up_sedi;
	public static final String TAG_CAT_ID = "id";
	public static final String TAG_CAT_ICON_URL = "icon_url";
	public static final String TAG_CAT_PIN_ID = "pin_id";
	public static final String TAG_CAT_NAME = "name";
	String id, name, icon_url, category_icon_url;
	String cat_json;
	Sedi_Category s;
	/**
	 * Filled by both category parsers; the venue parsers look up each venue's pin id and icon
	 * here, so categories have to be parsed before venues for those lookups to match.
	 */
	List<Sedi_Category> catList = new ArrayList<Sedi_Category>();
	/**
	 * Category ids the user has toggled on in the popup; an empty list means no category filter,
	 * and the map button then draws markers for all of sediList.
	 */
	ArrayList<String> categorie_selezionate = new ArrayList<String>();
	/**
	 * Status set in the background by categorieServerParsing and read in onPostExecute: 1 error, 2
	 * empty answer, 3 categories loaded.
	 */
	int cat_load_task_controller;
	/**
	 * Same status scheme as cat_load_task_controller (1 error, 2 empty, 3 loaded), set by
	 * sediServerParsing.
	 */
	int sedi_load_task_controller;
	int pin_id;
	PopupSediItem cat, all;
	TextView no_elem, sub_header;
	/**
	 * True when there are no categories (empty cache, an empty-list marker or an empty server
	 * answer); while set, the filter button ignores clicks.
	 */
	boolean no_cat = false;
	// GESTIONE RISPOSTA SERVER E ADAPTER
	public static final String TAG_SEDE_ID = "id";
	public static final String TAG_SEDE_PHOTO_PREVIEW_URL = "photo_preview_url";
	public static final String TAG_SEDE_PHOTO_URL = "photo_url";
	public static final String TAG_SEDE_NAME = "name";
	public static final String TAG_SEDE_VENUE_CATEGORY_NAME = "venue_category_name";
	public static final String TAG_SEDE_ARRAY_EMAIL = "emails";
	public static final String TAG_SEDE_ARRAY_PHONES = "phones";
	public static final String TAG_SEDE_ARRAY_NOTES = "notes";
	public static final String TAG_SEDE_LATITUDE = "latitude";
	public static final String TAG_SEDE_LONGITUDE = "longitude";
	public static final String TAG_SEDE_VENUE_CATEGORY_ID = "venue_category_id";
	public static final String TAG_SEDE_DESCRIPTION = "description";
	public static final String TAG_SEDE_ADDRESS = "address";
	public static final String TAG_SEDE_WEBSITE = "website";
	public static final String TAG_SEDE_ANDROID_APP = "android_app";
	String id_sede, address, photo_preview_url, photo_url, name_sede, venue_category_name, description, website, android_app;
	double lat, lng;
	Float latitude, longitude;
	int venue_category_id;
	Sedi sede;

	/**
	 * Master list handed to SediAdapter and to setMarkers; the sort and distance code reorders it
	 * in place, so a change here shows in the list after notifyDataSetChanged.
	 */
	ArrayList<Sedi> sediList = new ArrayList<Sedi>();
	// Venues parsed by CaricaSedi; onPostExecute moves them into sediList on the UI thread.
	List<Sedi> tmp = new ArrayList<Sedi>();
	String sedi_json;
	SediAdapter adp_sedi;

	// GOOGLE MAP E DINTORNI
	private GoogleMap mMap;
	View search_bar;
	List<MarkerOptions> markers_sedi = new ArrayList<MarkerOptions>();
	/**
	 * Marker whose info window is open, so the next tap can close it or swap it for another.
	 */
	Marker lastOpened;
	private MapView mMapView;

	// File e connessione
	FileManager fm;
	ConnectionChecker ck;
	/**
	 * Display text of a geocoded address; null when the origin is the device fix or when no origin
	 * is chosen.
	 */
	private String newAddress; // filtro localita'
	/**
	 * Origin for the distance ordering: a typed address or the device fix; the name and type sorts
	 * set it back to null.
	 */
	private Location newLocation; // filtro localita'
	Context context;
	SimpleDateFormat dateFormatter;

	// UNIVERSAL IMAGE LOADER
	DisplayImageOptions options;
	// Pause scroll volendo
	boolean pauseOnScroll = true;
	// Pause fling volendo
	boolean pauseOnFling = true;

	// Gestione Provider e posizione
	private MyLocationListener mLocationListener;
	// Text filter di Tastiera

	private InputMethodManager imm;

	/* Filtro arrayList */
	ArrayList<Sedi> filteredList = new ArrayList<Sedi>();

	/* Metodo statico per usare il contesto direttamente nell'instantiate */
	public static Sedi_t4_master newInstance(Context ctx, ActionBar pAction, PopupSedi pPop) {

		// The action bar, context and popup are set straight on the instance; onCreateView needs
		// ab and pop_up_sedi to be non-null, and it only falls back for context.
		Sedi_t4_master f = new Sedi_t4_master();
		f.ab = pAction;
		f.context = ctx;
		f.pop_up_sedi = pPop;

		return f;

	}

	/**
	 * Builds the helpers, inflates the layout and wires every listener, then calls initCategorie
	 * before initSedi, so cached categories are already in catList when cached venues look up
	 * their pin ids.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		if (context == null) {
			// Used when newInstance was given no context; the container's context takes its place.
			context = container.getContext();
		}
		// 1.Inizializzazioni
		// Istanza GESTORE CONNESSIONE
		ck = new ConnectionChecker(context);
		// Istanza FILE MANAGER
		fm = new FileManager();
		// Istanza locationLister
		mLocationListener = new MyLocationListener(context);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// OPZIONI IMAGE LOADER
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).build();

		// 2. Inflate ed acquisizione riferimenti oggetti

		View v = inflater.inflate(R.layout.sedi_comuni_t4_activity_master, container, false);
		mMapView = (MapView) v.findViewById(R.id.sedi_master_map);
		// A MapView needs its host's lifecycle passed on; onCreate is here, and onResume, onPause,
		// onDestroy and onLowMemory forward the rest below.
		mMapView.onCreate(savedInstanceState);
		vf = (ViewFlipper) v.findViewById(R.id.ViewFlipper1);
		search_bar = v.findViewById(R.id.include1);
		list_map_btn = (ImageView) ab.getCustomView().findViewById(R.id.show_map_list_btn);
		list_map_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Child 0 is the list and child 1 the map. Before the map is shown, markers are
				// rebuilt from all venues or from the category-filtered ones. The my-location
				// layer uses the chosen origin, or else the last device fix (which then becomes
				// the origin with no address). If neither exists, a new fix is requested.
				if (vf.getDisplayedChild() == 0) {
					// CONTROLLO PER IL FILTRO ATTIVO
					if (categorie_selezionate.isEmpty() == true) {
						setMarkers(sediList);
					} else {
						setMarkers(filteredList);
					}

					if (newLocation != null) {
						setMyLocationMap(newLocation.getLatitude(), newLocation.getLongitude());
					} else if (mLocationListener.getLastLocation() != null) {
						newLocation = mLocationListener.getLastLocation();
						setMyLocationMap(newLocation.getLatitude(), newLocation.getLongitude());
						newAddress = null;
					} else {

						mLocationListener.getLocation();

					}
					vf.setDisplayedChild(1);
					list_map_btn.setImageResource(R.drawable.navigation_comuni_t2_btn_show_sedi_list);

				} else {

					vf.setDisplayedChild(0);
					list_map_btn.setImageResource(R.drawable.navigation_comuni_t2_btn_show_sedi_map);

				}

			}
		});

		show_search_bar = (ImageView) ab.getCustomView().findViewById(R.id.filtra_btn);
		show_search_bar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The button's selected state records whether the search bar is open, so each
				// click flips both together.
				if (show_search_bar.isSelected() == false) {

					show_search_bar.setSelected(true);
					search_bar.setVisibility(View.VISIBLE);

				} else {

					show_search_bar.setSelected(false);
					search_bar.setVisibility(View.GONE);
				}

			}
		});

		// POP UP TIPO SEDI
		show_pop_up = (ImageButton) ab.getCustomView().findViewById(R.id.img_btn_filter_sedi);
		show_pop_up.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The button's selected state follows whether the popup is open; it does nothing
				// while no_cat is true.
				if (no_cat == false) {

					if (v.isSelected()) {

						v.setSelected(false);
						pop_up_sedi.noShow();

					} else {

						v.setSelected(true);
						pop_up_sedi.show(v);
					}

				}

			}
		});

		// LISTA SEDI
		list = (PullToRefreshListView) v.findViewById(R.id.pullToRefresh_list);
		adp_sedi = new SediAdapter(sediList, context);
		list.setAdapter(adp_sedi);

		// TEXT VIEW APPOGGIO ALLA LISTA
		sub_header = (TextView) list.findViewById(R.id.pull_to_refresh_sub_text);
		no_elem = (TextView) v.findViewById(R.id.no_elem);
		no_elem.setVisibility(View.GONE);
		// PROGRESS BAR
		pb = (ProgressBar) v.findViewById(R.id.progressBar1);
		pb.setIndeterminate(true);
		pb.setVisibility(View.GONE);
		pb_cat = (ProgressBar) ab.getCustomView().findViewById(R.id.pb_cat);
		pb_cat.setIndeterminate(true);
		pb_cat.setVisibility(View.GONE);
		// TEXT BAR ELEMENT
		text_filter = (EditText) search_bar.findViewById(R.id.text_bar);
		position_filter = (EditText) search_bar.findViewById(R.id.address_bar);
		reset_text_bar = (ImageView) search_bar.findViewById(R.id.reset_txt_form);
		reset_text_bar.setVisibility(View.INVISIBLE);
		reset_position_bar = (ImageView) search_bar.findViewById(R.id.reset_address_form);
		reset_position_bar.setVisibility(View.INVISIBLE);
		filtro_tipo_btn = (ImageView) search_bar.findViewById(R.id.tipo_btn);
		filtro_nome_btn = (ImageView) search_bar.findViewById(R.id.nome_btn);
		localizzati_btn = (ImageView) search_bar.findViewById(R.id.localizzati_btn);

		// 3.LISTENER OGGETTI

		// A) TEXT BAR LISTENER

		text_filter.setOnClickListener(new View.OnClickListener() {

			// Clearing focus and then asking for it again makes a tap always pass through a focus
			// change; the keyboard request is posted so it runs after the view holds focus.
			public void onClick(final View v) {

				if (v.hasFocus()) {

					v.clearFocus();
				}

				v.requestFocus();

				v.post(new Runnable() {

					// show tastiera
					public void run() {

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

					}

				});

			}

		});

		text_filter.addTextChangedListener(new TextWatcher() {

			// On a deletion (count < before, for example going from "pizza" to "pizz" gives count
			// 0 and before 1) the adapter is reset before the new filter runs. An empty trimmed
			// query resets it once more after filtering.
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				text_filter.setSelected(true);

				if (count < before) {

					adp_sedi.resetData();

				}

				adp_sedi.getFilter().filter(s.toString().trim());

				if (s.toString().trim().equalsIgnoreCase("")) {

					adp_sedi.resetData();

				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// The clear icon shows only while there is text; it starts INVISIBLE and becomes GONE
			// once text is removed.
			public void afterTextChanged(Editable s) {

				if (text_filter.getText().toString().length() > 0) {

					reset_text_bar.setVisibility(View.VISIBLE);

				} else {

					reset_text_bar.setVisibility(View.GONE);
				}

			}

		});

		text_filter.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only keyCode is checked, so this runs on both key down and key up for ENTER;
				// handled stays false, so the EditText still gets the key.
				boolean handled = false;

				// If the event is a key-down event on the "enter" button
				if (keyCode == KeyEvent.KEYCODE_ENTER) {

					// Nasconde Tastiera
					imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
					text_filter.setSelected(false);
					text_filter.clearFocus();
					handled = false;

				}
				return handled;
			}
		});

		// After the text is cleared, whichever ordering mode is selected is run again on the full
		// sediList; both position modes order by newLocation.
		reset_text_bar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				text_filter.setText("");

				if (filtro_tipo_btn.isSelected()) {

					Collections.sort(sediList, new TypeSort());
					adp_sedi.notifyDataSetChanged();

				} else if (filtro_nome_btn.isSelected()) {

					Collections.sort(sediList, new NameSort());
					adp_sedi.notifyDataSetChanged();

				} else if (position_filter.isSelected()) {

					getListOrderByDistance(newLocation, sediList);
					adp_sedi.notifyDataSetChanged();

				} else if (localizzati_btn.isSelected()) {

					getListOrderByDistance(newLocation, sediList);
					adp_sedi.notifyDataSetChanged();
				}

			}
		});

		reset_position_bar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				position_filter.setText("");
			}
		});

		position_filter.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				if (v.hasFocus()) {

					v.clearFocus();
				}

				v.requestFocus();

				v.post(new Runnable() {

					public void run() {

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

					}

				});

			}

		});

		position_filter.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

				// On losing focus the field is refilled. Offline it shows the no-address message.
				// In device-location mode it shows the reverse-geocoded fix when one exists, and
				// otherwise, if position mode is also selected, it shows newAddress or nothing.
				if (!hasFocus) {

					if (ck.isConnectingToInternet() == false) {

						position_filter.setText(getResources().getString(R.string.no_address_avaible));

					}

					if (localizzati_btn.isSelected()) {

						if (ck.isConnectingToInternet() == false) {

							position_filter.setText(getResources().getString(R.string.no_address_avaible));

						} else {

							if (mLocationListener.getLastLocation() != null) {

								position_filter.setText(mLocationListener.getAddressFromLocation());

							} else {

								if (position_filter.isSelected()) {

									if (ck.isConnectingToInternet() == false) {

										position_filter.setText(getResources().getString(R.string.no_address_avaible));

									} else {

										if (newAddress != null) {

											position_filter.setText(newAddress);

										} else {

											position_filter.setText("");
										}
									}
								}
							}
						}
					}
				}
			}

		});

		position_filter.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

				// The reset icon is shown only while the address field has text, and hidden
				// otherwise.
				if (position_filter.getText().length() > 0) {

					reset_position_bar.setVisibility(View.VISIBLE);

				} else {

					reset_position_bar.setVisibility(View.INVISIBLE);
				}

			}

		});

		position_filter.setOnKeyListener(new View.OnKeyListener() {

			// ENTER geocodes the typed text, orders the venues by distance from the first match
			// and shows that match's address string. BACK only hides the keyboard. Both return
			// true, so the key goes no further.
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				List<Address> myAddress = null;
				boolean consume = false;

				// If the event is a key-down event on the "enter" button
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					consume = true;

					if (ck.isConnectingToInternet() == true) {
						// A) RECUPERO COORDINATE DA STRINGA
						myAddress = ManagerMyAddress.getInstance().getLocationFromAddress(
								position_filter.getText().toString(), context);

						// Only the first geocoder result is used; with none, the list order stays
						// as it was but the keyboard is still hidden.
						if (myAddress.size() > 0) {
							// B) CREO LOCATION DA LATITUDINE E LONGITUDINE

							Location location = new Location("");
							// A bare Location with an empty provider name, holding only the
							// geocoded coordinates and a fixed 100 m accuracy.
							location.setLatitude(myAddress.get(0).getLatitude());
							location.setLongitude(myAddress.get(0).getLongitude());
							location.setAccuracy(100);

							// With a text filter active, the list ordered is the adapter's filter
							// result rather than sediList, so only the venues on screen are
							// reordered.
							if (!text_filter.getText().toString().equals("")) {
								getListOrderByDistance(location, setFilterSedi());
							} else {
								// C) ORDINO LISTA PER PRIMA SEDE PRIMA IN BASE AL
								// FILTRO
								getListOrderByDistance(location, sediList);
							}

							adp_sedi.notifyDataSetChanged();

							// D) DA COORDINATE A STRINGA E INSERISCO NELLA TEXT BAR
							List<String> listStringMyAddress = ManagerMyAddress.getInstance().getAddresses(myAddress,
									context);

							// Position mode is selected and the origin is stored only when reverse
							// geocoding gives back a string; otherwise the list is reordered but
							// no mode is marked.
							if (listStringMyAddress.size() > 0) {

								setElementSelected(false);
								position_filter.setSelected(true);
								newLocation = location;
								newAddress = listStringMyAddress.get(0);
								position_filter.setText(listStringMyAddress.get(0));

							}

						}

						// Nasconde Tastiera
						imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);

					} else {

						newAddress = null;
						position_filter.setText(getResources().getString(R.string.no_address_avaible));
						imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);

					}
				}

				// Tasto back nasconde tastiera
				else if (keyCode == KeyEvent.KEYCODE_BACK) {

					consume = true;
					imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
					position_filter.clearFocus();
				}

				return consume;
			}
		});

		// The first click with a device fix selects only this button, shows the fix's address,
		// makes the fix the origin (newAddress null) and orders by distance. With no fix it only
		// requests one and the button stays unselected. Clicking while selected just refreshes the
		// address text.
		localizzati_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (localizzati_btn.isSelected() == false) {

					if (mLocationListener.getLastLocation() != null) {

						setElementSelected(false);
						localizzati_btn.setSelected(true);

						if (ck.isConnectingToInternet() == true) {

							String address = mLocationListener.getAddressFromLocation();
							if (address != null) {

								position_filter.setText(address);
								newAddress = null;

							}
						} else {

							newAddress = null;
							position_filter.setText(getResources().getString(R.string.no_address_avaible));

						}

						newLocation = mLocationListener.getLastLocation();

						if (!text_filter.getText().toString().equals("")) {
							getListOrderByDistance(newLocation, setFilterSedi());
						} else {
							getListOrderByDistance(newLocation, sediList);
						}

						adp_sedi.notifyDataSetChanged();

					} else {

						mLocationListener.getLocation();
					}
				} else {

					if (ck.isConnectingToInternet() == false) {

						position_filter.setText(getResources().getString(R.string.no_address_avaible));

					} else {

						if (mLocationListener.getLastLocation() != null) {

							position_filter.setText(mLocationListener.getAddressFromLocation());
						}
					}
				}

				// The catch swallows any exception, including the one thrown when
				// getCurrentFocus() returns null because nothing has focus.
				try {

					imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
					position_filter.clearFocus();
					text_filter.clearFocus();

				} catch (Exception e) {
					// nothing
				}

			}
		});

		// Distances are cleared on every click, even when type sort is already selected. Only the
		// first click sorts, and it drops the origin and the address text.
		filtro_tipo_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// resetto la distanza dalla lista cosi che quando i marker
				// vengono
				// messi nuovamente sulla mappa vengono messi senza distanza
				resetDistanceInList(sediList);
				// Nasconde Tastiera
				try {

					imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
					position_filter.clearFocus();
					text_filter.clearFocus();

				} catch (Exception e) {
					// nothing
				}
				if (filtro_tipo_btn.isSelected() == false) {

					setElementSelected(false);

					filtro_tipo_btn.setSelected(true);

					if (!text_filter.getText().toString().equals("")) {
						// With a text filter active, this sorts the adapter's filter result in
						// place and leaves sediList's order as it is.
						Collections.sort(setFilterSedi(), new TypeSort());
					} else {
						Collections.sort(sediList, new TypeSort());
					}

					adp_sedi.notifyDataSetChanged();
					position_filter.setText("");
					newLocation = null;
					newAddress = null;
				}

			}
		});

		filtro_nome_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Works like the type button, but sorts by venue name and keeps the same reset of
				// distances, origin and address.
				resetDistanceInList(sediList);
				// Nasconde Tastiera
				try {

					imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
					position_filter.clearFocus();
					text_filter.clearFocus();

				} catch (Exception e) {
					// nothing
				}
				if (filtro_nome_btn.isSelected() == false) {

					setElementSelected(false);
					filtro_nome_btn.setSelected(true);

					if (!text_filter.getText().toString().equals("")) {
						Collections.sort(setFilterSedi(), new NameSort());
					} else {
						Collections.sort(sediList, new NameSort());
					}

					adp_sedi.notifyDataSetChanged();
					position_filter.setText("");
					newLocation = null;
					newAddress = null;
				}

			}
		});

		// Offline, the spinner is simply stopped. Online, the category popup and its selection are
		// cleared and both loads start; CaricaSedi.onPostExecute ends the refresh spinner.
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				if (ck.isConnectingToInternet()) {

					// CHISURA POP UP AGGIORNAMENTO DATI

					pop_up_sedi.noShow();
					show_pop_up.setSelected(false);
					categorie_selezionate.clear();

					caricaCategorie();
					caricaSedi();

				} else {

					list.onRefreshComplete();

				}

			}
		});

		// Image loading pauses while the list scrolls or flings, as the two flags ask.
		list.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// la posizione 0 e' occupata dall'header della lista
				Sedi selected = adp_sedi.getItem(arg2 - 1);
				setIntentAndStartFromList(selected);

			}
		});

		// Item 0 is the "all" entry and clears every category filter. Any other id toggles that
		// category in categorie_selezionate and then rebuilds filteredList. The outer loop goes
		// over the selection, so venues are grouped in selection order: with ids "3" then "1",
		// category 3 venues come first. If nothing matches, all markers and the full list come
		// back.
		pop_up_sedi.setOnItemClickListener(new OnPopupItemClickListener() {

			public void onItemClick(int itemId) {

				switch (itemId) {
				case 0:
					categorie_selezionate.clear();
					// reset totale
					setMarkers(sediList);

					pop_up_sedi.setAllItem();
					filteredList.clear();
					adp_sedi.resetData();
					adp_sedi.notifyDataSetChanged();

					break;

				default:
					pop_up_sedi.setSelectedItem(itemId);

					if (categorie_selezionate.contains(pop_up_sedi.getItem(itemId).getCatId()) == false) {
						categorie_selezionate.add(pop_up_sedi.getItem(itemId).getCatId());
					} else {
						categorie_selezionate.remove(pop_up_sedi.getItem(itemId).getCatId());
					}

					// dopo aver reclutato id categorie selezionate
					// a partire da tali id ricreo le liste filtrate
					filteredList.clear();
					
					// With no venues loaded, only the popup selection and the id set change; the
					// list and markers are left as they are.
					if(sediList.size()>0) {

					for (int i = 0; i < categorie_selezionate.size(); i++) {

						for (Sedi p : sediList) {

							// The int category is compared as text, so venue category 3 matches
							// the category id "3".
							if (String.valueOf(p.getVenueCatId()).equalsIgnoreCase(
									categorie_selezionate.get(i).toString())) {

								filteredList.add(p);

							}

						}

					}

					adp_sedi.filterFromCat(categorie_selezionate);
					
					if(filteredList.isEmpty()==false)
					{
					
					setMarkers(filteredList);
					
					}else
					{
						
						setMarkers(sediList);
						adp_sedi.resetData();
						adp_sedi.notifyDataSetChanged();
						
					}
					
					}
					
					
					break;
					
					
					
					
				}

			}
		});
		

	
	// 4. CREAZIONE E INIZIALIZZAZIONI OGGETTI NON VISUALI

	// Inizializzazione Cateogrie
	initCategorie();

	// Inizializzazione Sedi
	initSedi();
	
	return v;
}

/*
 * ************************************************************************** * *********
 * METODI *
 * **************************************************************************
 */

private void getListOrderByDistance(Location l, List<Sedi> listC) {

	// Creo una lista temporanea con tutti i punti da ordinare
	List<Sedi> list = new ArrayList<Sedi>();
	// A selection sort by distance. For each slot i it scans the copy for the venue nearest to l,
	// stores its distance in km, writes it to listC at i and removes it from the copy, so each
	// pass looks only at venues not yet placed. It costs n² distance calls.
	list.addAll(listC);
	float distance;

	// Taken before the loop so the number of passes stays fixed while the copy shrinks.
	int size = listC.size(); // dimensione statica lista

	Location locationStart = l;

	// 1. Loop attraverso la lista delle sedi
	for (int i = 0; i < size; i++) {

		Sedi minC = null;
		// 1E16 metres is more than any distance on Earth, so while the copy is not empty the first
		// venue scanned always becomes a candidate.
		float minDistance = 1E16f;

		// 2. Loop attraverso la lista Temporanea e salvo la prima più vicina
		for (Sedi c : list) {

			// distanceTo gives metres. The stored value is km rounded up to two decimals: 1234 m
			// gives 1.234 and then 1.24.
			Location location = new Location("");
			location.setLatitude(c.getLatitude());
			location.setLongitude(c.getLongitude());
			distance = location.distanceTo(locationStart);
			if (distance < minDistance) {
				minDistance = distance;
				minC = c;
			}
		}
		// 4.SETTO DISTANZA IN KM
		minC.setDistance(new BigDecimal(minDistance / 1000.0).setScale(2, BigDecimal.ROUND_UP).doubleValue());

		// 5.SETTO LISTA ORIGINARIA IN BASE ALLA LISTA TEMPORANEA
		listC.set(i, minC);

		// 6.CANCELLO I PUNTI DELLA LISTA TEMORANEA
		// FONDAMENTALE SE NON SI CICLA SEMPRE SULLA PRIMA POSIZIONE
		list.remove(minC);
	}

}

public List<Sedi> setFilterSedi() {
	// Returns the filter's result list itself, so callers that sort or reorder it change what the
	// adapter's filter holds.
	return ((SediAdapter.SediFilter) adp_sedi.getFilter()).getFilerResult();
}

// METODO: Attivazione Localizzazione corrente
private void setMyLocationMap(final Double pLat, final Double pLng) {

	// Does nothing until setMap has created the map. The LocationSource sends one fixed Location
	// at the given point when the map turns it on, so the my-location dot marks the chosen origin
	// instead of a live GPS fix.
	if (mMap != null) {
		// Source della location
		mMap.setLocationSource(new LocationSource() {

			private OnLocationChangedListener mListener;

			public void deactivate() {

				mListener = null;
			}

			public void activate(OnLocationChangedListener arg0) {

				mListener = arg0;

				if (mListener != null) {

					// The provider name of this Location is taken from a string resource.
					Location location = new Location(getResources().getString(R.string.you_are_here));
					location.setLatitude(pLat);
					location.setLongitude(pLng);
					location.setAccuracy(100);
					mListener.onLocationChanged(location);
				}

			}
		});

		// Abilita la locazione del device
		mMap.setMyLocationEnabled(true);
		// remuovo il pulsante "dov'è il mio cellulare"
		mMap.getUiSettings().setMyLocationButtonEnabled(false);

	}
}

// modifica lo stato di selected degli elementi della search bar
private void setElementSelected(boolean isSelected) {
	// The selected flags on these five views are the only record of which ordering mode is active;
	// callers clear them all and then select one.
	position_filter.setSelected(isSelected);
	localizzati_btn.setSelected(isSelected);
	filtro_tipo_btn.setSelected(isSelected);
	filtro_nome_btn.setSelected(isSelected);
	text_filter.setSelected(isSelected);
	// Evita tastiera aperta
	text_filter.clearFocus();
}

// reset tutte le distanze salvate nella lista
public void resetDistanceInList(List<Sedi> pList) {

	// Sets every venue's distance to 0.0.
	for (Sedi c : pList) {
		c.setDistance(0.0);
	}

}

private void setIntentAndStartFromMarker(Context pContext, Marker pSelectedMarker) {

	Sedi sede_selezionata = null;

	// Marker titles hold venue ids (see creaMarker), so the venue is found by id; the loop keeps
	// the last match, and with none the extra is null.
	for (Sedi pSede : sediList) {

		if (pSede.getId().equalsIgnoreCase(pSelectedMarker.getTitle())) {

			sede_selezionata = pSede;
		}

	}

	Intent intent = new Intent(pContext, Sedi_t4_detail.class);
	intent.putExtra("sede_item", sede_selezionata);
	startActivity(intent);

}

private void setIntentAndStartFromList(Sedi pSede) {
	// The list path starts the detail screen from the application context, while the marker path
	// uses the context it is given.
	Intent intent = new Intent(context.getApplicationContext(), Sedi_t4_detail.class);
	intent.putExtra("sede_item", pSede);
	startActivity(intent);

}

// inizializzo le categorie
public void initCategorie() {
	// The cache lives at filesDir/packageName/sedi_cache/cat.json. With no file, categories load
	// only when online. With a file, the cache fills the popup at once and an online refresh
	// follows.
	File f = new File(context.getApplicationContext().getFilesDir() + "/"
			+ context.getApplicationContext().getPackageName() + "/sedi_cache/cat.json");

	// 1) SE LA SEZIONE è VUOTA O NON ANCORA CACHED VIENE CARICATA DAL SERVER
	if (f.exists() == false)

	{

		if (ck.isConnectingToInternet() == true) {
			caricaCategorie();
		}

	} else

	{
		// 2) PRENDO I DATI AL PRIMO AVVIO APP DALLA CACHE
		if (f.exists()) {
			categorieLocalParsing();

			if (ck.isConnectingToInternet() == true) {
				caricaCategorie();
			}

		}

	}
}

// inizializzo le sedi
public void initSedi() {

	// Same flow as initCategorie for sedi.json; with no cache and no connection, the list stays
	// empty and no_elem stays hidden.
	File f = new File(context.getApplicationContext().getFilesDir() + "/"
			+ context.getApplicationContext().getPackageName() + "/sedi_cache/sedi.json");

	// 1) SE LA SEZIONE è VUOTA O NON ANCORA CACHED VIENE CARICATA DAL SERVER
	if (f.exists() == false)

	{

		if (ck.isConnectingToInternet() == true) {
			caricaSedi();
		}
	}

	else

	{
		// 2) PRENDO I DATI AL PRIMO AVVIO APP DALLA CACHE
		if (f.exists()) {
			sediLocalParsing();
			if (ck.isConnectingToInternet() == true) {
				caricaSedi();
			}

		}

	}

}

// lanciamo il caricamento delle categorie
public void caricaCategorie() {
	// A new task each time, since an AsyncTask instance can only be executed once.
	cat_load_task = new CaricaCategorie();
	cat_load_task.execute("");
}

// lanciamo il caricamento delle sedi
public void caricaSedi() {
	sedi_load_task = new CaricaSedi();
	sedi_load_task.execute("");
}

// 1. Effettua parsing categorie dal file json
public void categorieLocalParsing() {

	// Fills catList and the popup from the cache: item 0 is the "all" entry, then one item per
	// category with id index + 1. Null content or the "sezione_vuota"/"lista_vuota" marker sets no_cat, which
	// disables the filter button.
	cat_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir() + "/"
			+ context.getApplicationContext().getPackageName() + "/sedi_cache/cat.json"));

	if (cat_json != null && !cat_json.equalsIgnoreCase("sezione_vuota") && !cat_json.equalsIgnoreCase("lista_vuota")) {

		// Parsing JSON
		try {
			ris_cat = new JSONArray(cat_json);

			if (ris_cat != null) {

				// FOR COSTRUZIONE DELLE LISTE E MAP USATE
				for (int i = 0; i < ris_cat.length(); i++) {
					JSONObject nw = ris_cat.getJSONObject(i);

					// Storing
					// 1)RECUPERO VALORI NEG LI ATTRIBUTI LEGGENDOLI DAL JSON
					id = nw.getString(TAG_CAT_ID);
					name = nw.getString(TAG_CAT_NAME);
					icon_url = nw.getString(TAG_CAT_ICON_URL);
					// A missing key throws a JSONException, which ends the loop. Categories added
					// so far stay in catList, but the popup items below are then never added.
					pin_id = nw.getInt(TAG_CAT_PIN_ID);

					s = new Sedi_Category();
					s.setId(id);
					s.setName(name);
					s.setIconUrl(icon_url);
					s.setPinId(pin_id);
					s.setStatus(false);

					catList.add(i, s);

				}
				// Id 0 matches the reset case in the popup listener; the categories follow with
				// ids 1 to n, in catList order.
				all = new PopupSediItem(0, getResources().getString(R.string.all_sedi_item), "", 0, "", false);
				pop_up_sedi.addItem(all);
				pop_up_sedi.setAllItem();
				for (int xx = 0; xx < catList.size(); xx++) {

					PopupSediItem pi = new PopupSediItem(xx + 1, catList.get(xx).getName(),
							catList.get(xx).getIconUrl(), catList.get(xx).getPinId(), catList.get(xx).getId(), false);
					pop_up_sedi.addItem(pi);

				}

				no_cat = false;

			} else {

				Log.d("cat_sedi_list : ", "null");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	} else {

		no_cat = true;
	}

}

// 2.Effettua parsing sedi da file
public void sediLocalParsing() {

	sedi_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir() + "/"
			+ context.getApplicationContext().getPackageName() + "/sedi_cache/sedi.json"));

	// Null content or either empty-list marker shows no_elem instead of parsing.
	if (sedi_json != null && !sedi_json.equalsIgnoreCase("sezione_vuota") && !sedi_json.equalsIgnoreCase("lista_vuota")) {

		// Parsing JSON
		try {

			ris_sedi = new JSONArray(sedi_json);

			if (ris_sedi != null) {

				// FOR COSTRUZIONE DELLE LISTE E MAP USATE
				for (int i = 0; i < ris_sedi.length(); i++) {
					JSONObject nw = ris_sedi.getJSONObject(i);

					// Storing
					// 1)RECUPERO VALORI NEG LI ATTRIBUTI LEGGENDOLI DAL JSON
					id_sede = nw.getString(TAG_SEDE_ID);
					address = nw.getString(TAG_SEDE_ADDRESS);
					description = nw.getString(TAG_SEDE_DESCRIPTION);
					name_sede = nw.getString(TAG_SEDE_NAME);
					venue_category_name = nw.getString(TAG_SEDE_VENUE_CATEGORY_NAME);

					ArrayList<String> emails = new ArrayList<String>();
					JSONArray em_array = nw.getJSONArray(TAG_SEDE_ARRAY_EMAIL);

					for (int z = 0; z < em_array.length(); z++) {
						emails.add(em_array.getString(z));
					}

					ArrayList<String> phones = new ArrayList<String>();
					JSONArray ph_array = nw.getJSONArray(TAG_SEDE_ARRAY_PHONES);

					for (int f = 0; f < ph_array.length(); f++) {
						phones.add(ph_array.getString(f));
					}

					ArrayList<String> notes = new ArrayList<String>();
					JSONArray nt_array = nw.getJSONArray(TAG_SEDE_ARRAY_NOTES);

					for (int y = 0; y < nt_array.length(); y++) {
						notes.add(nt_array.getString(y));
					}

					photo_preview_url = nw.getString(TAG_SEDE_PHOTO_PREVIEW_URL);
					photo_url = nw.getString(TAG_SEDE_PHOTO_URL);
					// Coordinates arrive as JSON strings and are parsed to Float.
					latitude = Float.parseFloat(nw.getString(TAG_SEDE_LATITUDE));
					longitude = Float.parseFloat(nw.getString(TAG_SEDE_LONGITUDE));
					venue_category_id = nw.getInt(TAG_SEDE_VENUE_CATEGORY_ID);
					website = nw.getString(TAG_SEDE_WEBSITE);
					android_app = nw.getString(TAG_SEDE_ANDROID_APP);

					// Creazioni sedi
					sede = new Sedi();
					sede.setId(id_sede);
					sede.setAddress(address);
					sede.setDescription(description);
					sede.setName(name_sede);
					sede.setVenueCategoryName(venue_category_name);
					sede.setEmails(emails);
					sede.setPhones(phones);
					sede.setNotes(notes);
					sede.setPhotoPreviewUrl(photo_preview_url);
					sede.setPhotoUrl(photo_url);
					sede.setLatitude(latitude);
					sede.setLongitude(longitude);
					sede.setVenueCategoryId(venue_category_id);
					sede.setSite(website);
					sede.setAndroidApp(android_app);

					// recupero le cat delle sedi
					for (Sedi_Category c : catList) {

						if (String.valueOf(sede.getVenueCatId()).equalsIgnoreCase(c.getId().toString())) {

							sede.setPinId(c.getPinId());
							sede.setCatIconUrl(c.getIconUrl());

						}

					}

					// The venue is added at index i of sediList, the list the adapter was built
					// on.
					sediList.add(i, sede);

				}
			}

			else {

				Log.d("sedi_list : ", "null");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	} else {
		no_elem.setVisibility(View.VISIBLE);

	}

}

// 1. Effettua parsing categorie dal server
public void categorieServerParsing() {

	// Resetto per sicurezza variabili usate per il parsing
	jsonParser_cat.resetParser();
	// Runs on the AsyncTask's background thread and writes catList, no_cat and cat_json, which
	// onPostExecute then reads. A null or "errore" reply gives status 1. A reply of at most 3
	// characters, such as "[]", counts as empty (status 2). A parsed array gives status 3.
	List<NameValuePair> params = new ArrayList<NameValuePair>();
	// Crea request relative alle cateogrie
	cat_json = jsonParser_cat.makeHttpRequest("https://www.backend.example/api/v1/YOUR_API_KEY/venue_categories",
			"GET", params);

	if (cat_json != null && !cat_json.equalsIgnoreCase("errore")) {

		if (cat_json.length() > 3) {

			Log.d("cat_list JSON: ", "> " + cat_json);

			try {
				ris_cat = new JSONArray(cat_json);
				if (ris_cat != null) {

					// FOR COSTRUZIONE DELLE LISTE E MAP USATE
					// Svuoto la cat che dovrà essere riempita
					catList.clear();

					for (int i = 0; i < ris_cat.length(); i++) {
						JSONObject nw = ris_cat.getJSONObject(i);

						// Storing
						// 1)RECUPERO VALORI NEG LI ATTRIBUTI LEGGENDOLI DAL JSON
						id = nw.getString(TAG_CAT_ID);
						name = nw.getString(TAG_CAT_NAME);
						icon_url = nw.getString(TAG_CAT_ICON_URL);
						pin_id = nw.getInt(TAG_CAT_PIN_ID);

						s = new Sedi_Category();
						s.setId(id);
						s.setName(name);
						s.setIconUrl(icon_url);
						s.setPinId(pin_id);
						s.setStatus(false);

						catList.add(i, s);
						no_cat = false;

					}

					cat_load_task_controller = 3; // esito positivo

				} else {
					// didn't receive any data from server!
					Log.d("cat_LIST : ", "null");
					cat_load_task_controller = 1;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				cat_load_task_controller = 1;
			}

		} else {

			// On an empty reply the categories are dropped here, and onPostExecute clears the
			// popup and writes the empty-list marker to the cache.
			cat_load_task_controller = 2; // vuota nessun elemento
			catList.clear();
			no_cat = true;

		}

	} else {

		cat_load_task_controller = 1; // errore

	}

}

// 2. Effettua parsing sedi dal server
public void sediServerParsing() {
	// Resetto per sicurezza variabili usate per il parsing
	jsonParser_sedi.resetParser();
	// Parses into tmp rather than sediList, so the adapter's list changes only on the UI thread in
	// onPostExecute. A JSONException or a bad coordinate string gives status 1, and sedi_json is
	// kept for the cache write.
	List<NameValuePair> params = new ArrayList<NameValuePair>();
	// Crea request relative all sedi
	sedi_json = jsonParser_sedi.makeHttpRequest("https://www.backend.example/api/v1/YOUR_API_KEY/venues", "GET",
			params);

	if (sedi_json != null && !sedi_json.equalsIgnoreCase("errore")) {

		if (sedi_json.length() > 3)

		{

			Log.d("sedi_list JSON: ", "> " + sedi_json);

			try {

				ris_sedi = new JSONArray(sedi_json);
				if (ris_sedi != null) {

					// FOR COSTRUZIONE DELLE LISTE E MAP USATE
					// Svuoto sedi che dovranno essere ricaricate
					tmp.clear();

					for (int i = 0; i < ris_sedi.length(); i++) {

						JSONObject nw = ris_sedi.getJSONObject(i);

						// Storing
						// 1)RECUPERO VALORI NEG LI ATTRIBUTI LEGGENDOLI DAL JSON
						id_sede = nw.getString(TAG_SEDE_ID);
						address = nw.getString(TAG_SEDE_ADDRESS);

						description = nw.getString(TAG_SEDE_DESCRIPTION);
						name_sede = nw.getString(TAG_SEDE_NAME);
						venue_category_name = nw.getString(TAG_SEDE_VENUE_CATEGORY_NAME);

						ArrayList<String> emails = new ArrayList<String>();
						JSONArray em_array = nw.getJSONArray(TAG_SEDE_ARRAY_EMAIL);

						for (int z = 0; z < em_array.length(); z++) {
							emails.add(em_array.getString(z));
						}

						ArrayList<String> phones = new ArrayList<String>();
						JSONArray ph_array = nw.getJSONArray(TAG_SEDE_ARRAY_PHONES);

						for (int f = 0; f < ph_array.length(); f++) {
							phones.add(ph_array.getString(f));
						}

						ArrayList<String> notes = new ArrayList<String>();
						JSONArray nt_array = nw.getJSONArray(TAG_SEDE_ARRAY_NOTES);

						for (int y = 0; y < nt_array.length(); y++) {
							notes.add(nt_array.getString(y));
						}

						photo_preview_url = nw.getString(TAG_SEDE_PHOTO_PREVIEW_URL);
						photo_url = nw.getString(TAG_SEDE_PHOTO_URL);
						latitude = Float.parseFloat(nw.getString(TAG_SEDE_LATITUDE));
						longitude = Float.parseFloat(nw.getString(TAG_SEDE_LONGITUDE));
						venue_category_id = nw.getInt(TAG_SEDE_VENUE_CATEGORY_ID);
						website = nw.getString(TAG_SEDE_WEBSITE);
						android_app = nw.getString(TAG_SEDE_ANDROID_APP);

						// Creazioni sedi
						sede = new Sedi();
						sede.setId(id_sede);
						sede.setAddress(address);
						sede.setDescription(description);
						sede.setName(name_sede);
						sede.setVenueCategoryName(venue_category_name);
						sede.setEmails(emails);
						sede.setPhones(phones);
						sede.setNotes(notes);
						sede.setPhotoPreviewUrl(photo_preview_url);
						sede.setPhotoUrl(photo_url);
						sede.setLatitude(latitude);
						sede.setLongitude(longitude);
						sede.setVenueCategoryId(venue_category_id);
						sede.setSite(website);
						sede.setAndroidApp(android_app);

						// recupero le cat delle sedi
						for (Sedi_Category c : catList) {

							// Uses whatever catList holds at this point; the category task may or
							// may not have finished yet.
							if (String.valueOf(sede.getVenueCatId()).equalsIgnoreCase(c.getId().toString())) {

								sede.setPinId(c.getPinId());
								sede.setCatIconUrl(c.getIconUrl());

							}

						}

						tmp.add(i, sede);
					}

					sedi_load_task_controller = 3;

				} else {
					// didn't receive any data from server!
					Log.d("sedi_LIST : ", "null");
					sedi_load_task_controller = 1;
				}

			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
				sedi_load_task_controller = 1;
			}

		} else {

			sedi_load_task_controller = 2;
		}

	} else {

		sedi_load_task_controller = 1;

	}
}

// ASYNC TASK CARICA SEDI
class CaricaSedi extends AsyncTask<String, String, String> {

	// BEFORE LOADING TASK
	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		// The big spinner shows only when there is nothing to list; otherwise the pull-to-refresh
		// header shows progress.
		if (adp_sedi.isEmpty())
			pb.setVisibility(View.VISIBLE);

	}

	// LOAD TASK
	@Override
	protected String doInBackground(String... args) {

		sediServerParsing();
		return null;
	}

	/**
	 * caricamento completato
	 * **/
	@Override
	protected void onPostExecute(String file_url) {

		// If the fragment is no longer attached the result is dropped and no view is touched; tmp
		// and the status stay as they are.
		if (isAdded() == true) {

			if (pb.getVisibility() == View.VISIBLE) {
				pb.setVisibility(View.GONE);

			}

			// 1 keeps the current list and shows a toast. 2 shows the empty view, stamps the time,
			// writes the empty-list marker so the next cold start shows the empty state, and
			// clears the list. 3 writes the raw JSON to the cache, swaps in tmp, resets the
			// filters and redraws the markers.
			switch (sedi_load_task_controller) {

			// 1) ERRORE
			case 1:

				list.onRefreshComplete();
				Toast.makeText(context.getApplicationContext(),
						getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();

				break;

			// 2) VUOTO
			case 2:

				if (no_elem.isShown() == false) {

					no_elem.setVisibility(View.VISIBLE);

				}

				// The time of this refresh goes under the pull-to-refresh header, in the default
				// time zone.
				dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
				dateFormatter.setLenient(false);
				dateFormatter.setTimeZone(TimeZone.getDefault());
				sub_header.setText(dateFormatter.format(new Date()));
				list.onRefreshComplete();

				fm.writeToFile("lista_vuota", context.getApplicationContext().getFilesDir() + "/"
						+ context.getApplicationContext().getPackageName() + "/sedi_cache/", "sedi.json");

				sediList.clear();
				adp_sedi.notifyDataSetChanged();

				break;

			// 3 ) PIENO
			case 3:

				if (no_elem.isShown() == true) {

					no_elem.setVisibility(View.GONE);

				}

				dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
				dateFormatter.setLenient(false);
				dateFormatter.setTimeZone(TimeZone.getDefault());
				sub_header.setText(dateFormatter.format(new Date()));
				list.onRefreshComplete();
				fm.writeToFile(sedi_json, context.getApplicationContext().getFilesDir() + "/"
						+ context.getApplicationContext().getPackageName() + "/sedi_cache/", "sedi.json");

				// Resetto Filtri e markers
				sediList.clear();
				sediList.addAll(tmp);
				// Clears the text, address, mode selection and distances, but not
				// categorie_selezionate; pull-to-refresh clears that before loading.
				resetFilter();
				adp_sedi.notifyDataSetChanged();
				// mMap stays null until onResume has run setMap. The exception from clear() is
				// then caught and printed, and the markers are drawn when the map button calls
				// setMarkers.
				try {

					mMap.clear();
					setMarkers(sediList);

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			default:

				break;

			}

		}

	}

}

// ASYNC TASK CARICA CATEGORIE
class CaricaCategorie extends AsyncTask<String, String, String> {

	// BEFORE LOADING TASK
	@SuppressWarnings("deprecation")
	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		// The popup button is hidden while categories load; onPostExecute shows it again, outside
		// the isAdded check.
		show_pop_up.setVisibility(View.INVISIBLE);
		pb_cat.setVisibility(View.VISIBLE);

	}

	// LOAD TASK
	@Override
	protected String doInBackground(String... args) {

		categorieServerParsing();
		return null;
	}

	/**
	 * caricamento completato
	 * **/
	@Override
	protected void onPostExecute(String file_url) {

		pb_cat.setVisibility(View.GONE);
		show_pop_up.setVisibility(View.VISIBLE);

		if (isAdded() == true) {

			// 1 shows a toast and keeps the popup. 2 empties the popup, sets no_cat and writes the
			// empty-list marker. 3 rebuilds the popup with "all" as id 0 and each category as
			// index + 1, then caches the raw JSON.
			switch (cat_load_task_controller) {

			// 1) ERRORE
			case 1:

				Toast.makeText(context.getApplicationContext(),
						getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();

				break;

			// 2) VUOTO
			case 2:

				pop_up_sedi.removeAll();
				no_cat = true;
				fm.writeToFile("lista_vuota", context.getApplicationContext().getFilesDir() + "/"
						+ context.getApplicationContext().getPackageName() + "/sedi_cache/", "cat.json");

				break;

			// 3 ) PIENO
			case 3:

				pop_up_sedi.removeAll();
				all = new PopupSediItem(0, getResources().getString(R.string.all_sedi_item), "", 0, "", false);
				pop_up_sedi.addItem(all);
				pop_up_sedi.setAllItem();
				for (int xx = 0; xx < catList.size(); xx++) {

					PopupSediItem pi = new PopupSediItem(xx + 1, catList.get(xx).getName(), catList.get(xx)
							.getIconUrl(), catList.get(xx).getPinId(), catList.get(xx).getId(), false);
					pop_up_sedi.addItem(pi);

				}

				no_cat = false;
				fm.writeToFile(cat_json, context.getApplicationContext().getFilesDir() + "/"
						+ context.getApplicationContext().getPackageName() + "/sedi_cache/", "cat.json");

				break;

			default:

				break;

			}

		}

	}

}

/* CLASSE SORT PER NOME */
public class NameSort implements Comparator {

	/**
	 * A raw Comparator used on Sedi lists; String.compareTo is case-sensitive, so "Zeta" sorts
	 * before "alfa".
	 */
	public int compare(Object o1, Object o2) {

		Sedi p1 = (Sedi) o1;
		Sedi p2 = (Sedi) o2;

		return p1.getName().compareTo(p2.getName());

	}
}

/* CLASSE SORT PER CAT */
public class TypeSort implements Comparator {

	/**
	 * Compares category names with the same case-sensitive String order as NameSort.
	 */
	public int compare(Object o1, Object o2) {

		Sedi p1 = (Sedi) o1;
		Sedi p2 = (Sedi) o2;

		return p1.getVenueCategoryName().compareTo(p2.getVenueCategoryName());

	}
}

/* METODI LIFE CYCLE */
@Override
public void onDestroy() {

	// Running tasks are cancelled with interruption, and a cancelled AsyncTask gets onCancelled
	// instead of onPostExecute. The MapView is destroyed before super.onDestroy.
	if (cat_load_task != null && cat_load_task.getStatus() == AsyncTask.Status.RUNNING) {
		cat_load_task.cancel(true);
	}

	if (sedi_load_task != null && sedi_load_task.getStatus() == AsyncTask.Status.RUNNING) {
		sedi_load_task.cancel(true);
	}

	mMapView.onDestroy();
	super.onDestroy();
}

@Override
public void onResume() {
	// The MapView is resumed first, then setMap creates the map on first use. Any exception,
	// including GooglePlayServicesNotAvailableException, is printed and mMap can stay null, so the
	// code that uses the map checks for null or catches the error.
	mMapView.onResume();
	super.onResume();

	try {
		// Setta la mappa
		setMap();
		// Abilita gli interventi utente
		mMap.getUiSettings().setAllGesturesEnabled(true);
		// Rimuove i pulsanti di zoom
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

// resetta tutti i filtri della listView
public void resetFilter() {
	// Returns the search bar to its starting state and closes it if it is open.
	setElementSelected(false);
	resetDistanceInList(sediList);
	text_filter.setText("");
	position_filter.setText("");
	if (search_bar.isShown()) {

		search_bar.setVisibility(View.GONE);
		show_search_bar.setSelected(false);
	}
}

/*
 * *********************************** LOCATION - MAP ************************************
 */

// Metodo per la gestione della mappa
private void setMap() throws GooglePlayServicesNotAvailableException {
	// Inizializza le mappe con il context dell'applicazione
	MapsInitializer.initialize(context.getApplicationContext());
	// The map is fetched once and reused; the listeners and the info window adapter below are set
	// again on every resume.
	if (mMap == null) {
		mMap = mMapView.getMap();
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	}

	// Listener che permette il click sul marker
	// E' necessario prima chiudere la finestra gia aperta e poi aprire
	// l'altra in modo sequenziale
	mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {

			// A tap on the marker whose window is open closes it. A tap on another marker closes
			// the old window and opens the new one. Returning true stops the map's default tap
			// handling, which would move the camera and open the window itself.
			if (lastOpened != null) {
				lastOpened.hideInfoWindow();

				if (lastOpened.equals(marker)) {
					lastOpened = null;
					// Ritorna true quando l'evento e' consumato
					return true;
				}
			}
			marker.showInfoWindow();
			lastOpened = marker;
			return true;
		}
	});
	// Listener per il layout della InfoWindow customizzata
	mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
	// Listener che permette il click e l'intent alla finestra
	mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker arg0) {
			// The marker's title carries the venue id, which setIntentAndStartFromMarker looks up
			// in sediList.
			setIntentAndStartFromMarker(context, arg0);
		}
	});

}

// Metodo che carica i markers sulla mappa leggendo l'array
private void setMarkers(List<Sedi> pFilteredList) {

	// Removes every marker and adds one per venue in the list given; with no map it does nothing.
	if (mMap != null) {

		mMap.clear();

		for (int i = 0; i < pFilteredList.size(); i++) {
			Sedi n = pFilteredList.get(i);
			creaMarker(n);
		}

	}

}

// Usato nel metodo di lettura dell'array per la messa sulla mappa dei markers
private void creaMarker(Sedi e) {

	// Pin ids 1 to 5 pick their own icon, and any other value falls back to the pin 5 icon.
	int resource = 0;
	// id del marker mappato nella categoria
	switch (e.getPinId()) {
	case 1:
		resource = R.drawable.sedi_comuni_t4_pin_1_mappa;
		break;
	case 2:
		resource = R.drawable.sedi_comuni_t4_pin_2_mappa;
		break;
	case 3:
		resource = R.drawable.sedi_comuni_t4_pin_3_mappa;
		break;
	case 4:
		resource = R.drawable.sedi_comuni_t4_pin_4_mappa;
		break;

	case 5:
		resource = R.drawable.sedi_comuni_t4_pin_5_mappa;
		break;

	default:

		resource = R.drawable.sedi_comuni_t4_pin_5_mappa;
		break;
	}

	// The anchor puts the bottom centre of the icon on the venue. The snippet joins five fields
	// with '#' in the order getInfoWindow reads them by index. A null field is written out as
	// "null", which is why getInfoWindow checks for that text.
	mMap.addMarker(new MarkerOptions().anchor(0.5f, 1.0f).position(new LatLng(e.getLatitude(), e.getLongitude()))
			.title(e.getId()) // passo al markers l'id per identificarlo
								// univocamente nel click
			.snippet(e.getName() + "#" + e.getVenueCategoryName() + "#" + e.getAddress() + "#" + e.getPhotoPreviewUrl()
					+ "#" + e.getCatIconUrl()).icon(BitmapDescriptorFactory.fromResource(resource)));
}

// classe per la customizzazione della InfoWindow
private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	/**
	 * A single inflated layout is reused for every marker, so each getInfoWindow call rewrites all
	 * of its fields.
	 */
	private View view;
	/**
	 * True while getInfoWindow fills the view. An image already in the memory cache is shown at
	 * once and its callback comes within that call, so the window needs no redraw for it.
	 */
	private boolean filling;

	/**
	 * Inflated with no parent, because the map draws the view itself.
	 */
	public CustomInfoWindowAdapter() {
		// Utilizza il service per passare dal file XML ad un oggetto layout che popoleremo
		// da codice
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.sedi_comuni_t4_custom_info_window, null);
	}

	/**
	 * The map reaches this method only when getInfoWindow returns null, which never happens here.
	 * It is called directly from the image callbacks. A shown info window is a static snapshot, so
	 * hiding and showing it again makes the map render it with the loaded picture. A callback made
	 * while getInfoWindow is still filling the view redraws nothing: the redraw would fill it again
	 * and call back again, without end.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		// Forza il ridisegno della info window gia' aperta
		if(marker != null && marker.isInfoWindowShown() && !filling){
		marker.hideInfoWindow();
		marker.showInfoWindow();
		}
		return null;
	}

	// Metodo che in base al contenuto dello snippet
	// popola i campi del layout
	@Override
	public View getInfoWindow(final Marker marker) {

		filling = true;
		lastOpened = marker;
		// Index 0 is the name, 1 the category, 2 the address, 3 the preview URL and 4 the category
		// icon URL, as packed in creaMarker.
		String[] snippet_data = lastOpened.getSnippet().split("#");

		String title_txt = snippet_data[0];
		String category_name = snippet_data[1];
		String address_txt = snippet_data[2];
		String photo_preview_url = snippet_data[3];
		String icon_category = snippet_data[4];

		// Acquisisce gli oggetti da popolare
		TextView title = (TextView) view.findViewById(R.id.txt_title);
		title.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);
		TextView category = (TextView) view.findViewById(R.id.txt_category_name);
		category.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
		TextView address = (TextView) view.findViewById(R.id.address);
		address.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);

		// Nuovi oggetti
		ImageView photo = (ImageView) view.findViewById(R.id.preview);

		// Imposta i valori nei TextView
		title.setText(title_txt);

		// Hidden when the text is empty or is the word "null" that the snippet holds for a null
		// category name.
		if (category_name != null && !category_name.equalsIgnoreCase("") && !category_name.equalsIgnoreCase("null")) {
			category.setText("(" + category_name + ")");
			category.setVisibility(View.VISIBLE);
		} else {

			category.setVisibility(View.INVISIBLE);
		}

		if (address_txt != null && !address_txt.equalsIgnoreCase("") && !address_txt.equalsIgnoreCase("null")) {
			address.setText(address_txt);
			address.setVisibility(View.VISIBLE);

		} else {

			address.setVisibility(View.INVISIBLE);
		}

		// Gestione remota imageView
		if (photo_preview_url != null && !photo_preview_url.equalsIgnoreCase("")
				&& !photo_preview_url.contains("missing.png")) {

			ImageLoader.getInstance().displayImage(photo_preview_url, photo, options, new SimpleImageLoadingListener() {
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					getInfoContents(marker);
				}
			});
		} else {

			ImageLoader.getInstance().displayImage(icon_category, photo, options, new SimpleImageLoadingListener() {
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					getInfoContents(marker);
				}
			});
		}

		// Cleared before returning, so image callbacks that arrive later redraw the open window.
		filling = false;
		return view;
	}
} // Fine GoogleMap.InfoWindowAdapter class
}
