/*
 * Shows one place, passed in the launching Intent as a name, an address and coordinates, on a map
 * next to an origin point, and draws a driving route between them on request. onCreate reads the
 * extras, takes a first fix from MyLocationListener and wires the address bar and the buttons.
 * onResume builds the map once through setMap, which adds the place's marker, places the origin
 * and frames both with setBounds. setMyLocationMap feeds the origin to the map as its my-location,
 * and urlCompose and setBounds read it back through getMyLocation. CalcolaPercorso downloads the
 * Directions JSON off the UI thread, and graficaRisulato draws it. The address bar, the locate
 * button and setMap all rewrite lat, lng and myAddress.
 */
package it.torletra.taranto.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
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

import it.torletra.taranto.R;
import it.torletra.taranto.TackerHelper;
import it.torletra.taranto.mapUtils.JSONParserMap;
import it.torletra.taranto.mapUtils.ManagerMyAddress;
import it.torletra.taranto.mapUtils.MyLocationListener;
import it.torletra.taranto.utils.ConnectionChecker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Info_t1_detail extends ActionBarActivity {
	private JSONParserMap resultJSON;
	private GoogleMap mMap;
	private Marker markerAzienda;
	/**
	 * Origin of the route. It is set from the GPS listener, from a geocoded typed address or by
	 * the locate button, and setMap compares it with MyLocationListener.NO_FIX to tell whether a
	 * fix exists.
	 */
	private double lat,lng;
	private MapView mMapView;
	/**
	 * Marker whose info window is open, so that a second tap on the same marker closes the window
	 * instead of reopening it.
	 */
	private Marker lastOpened=null;
	/**
	 * Route currently drawn. It is removed before a new one is added and whenever the origin
	 * moves, so a line never stays attached to an old origin.
	 */
	private Polyline polylinePercorso;
	/**
	 * myAddress is the text put back into the address bar when the map is built; null means the
	 * bar shows the "current position" label.
	 */
	private String azienda_name,azienda_addres,myAddress;
	/**
	 * Destination coordinates. The value -999.99f means the extra was missing, and setMap then
	 * adds no place marker.
	 */
	private Float latitude,longitude;
	private MyLocationListener mLocationListener;
	private EditText address_bar;
	private InputMethodManager imm;
	
	private TextView section_title;
	private ConnectionChecker ck;
	private ImageView collapse,reset,route,localizza;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_personalizzata_t1_activity_detail);
		ck=new ConnectionChecker(this);
		//gestione intent
		Intent i=getIntent();
		azienda_name=i.getStringExtra("azienda_name");
		azienda_addres=i.getStringExtra("azienda_address");
		// The -999.99f default is the missing-coordinates marker tested in setMap; without a
		// marker the route button and setBounds do nothing useful.
		latitude=i.getFloatExtra("azienda_lat", -999.99f);
		longitude=i.getFloatExtra("azienda_lng", -999.99f);
		
		/** *** MAP *** **/
		mMapView = (MapView) findViewById(R.id.MapView_personalizzata_t1_info_detail_map);
		// MapView needs the activity lifecycle forwarded to it: onCreate here, and onResume,
		// onPause, onDestroy and onLowMemory below.
		mMapView.onCreate(savedInstanceState);

		/** GPS MANAGER **/
		mLocationListener=new MyLocationListener(this);
		// First fix, possibly MyLocationListener.NO_FIX when none is available yet; setMap decides
		// what to show from it.
		lat=mLocationListener.getLatitude();
		lng=mLocationListener.getLongitude();
		myAddress=getResources().getString(R.string.current_position);
		

		/** *** Personalizzo l'actionBar  con elementi specifici alla parte grafica della mia pagina*** **/
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.personalizzata_t1_ab_download_form);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// ******* TITOLO ActionBar ***********
		section_title=(TextView)getSupportActionBar().getCustomView().findViewById(R.id.TextView_personalizzata_t1_ab_section_name);
		section_title.setTypeface(Splash_t1.HELVETICA_REGULAR);	
		section_title.setText(getResources().getString(R.string.info_detail_section_label));
	
		
		//FORM per recuperare l'indirizzo da text
		address_bar=(EditText)findViewById(R.id.EditText_personalizzata_t1_info_detail_address_bar);
		address_bar.setTypeface(Splash_t1.HELVETICA_REGULAR);
		// Enter geocodes the typed text. The first result becomes the new origin, the old route is
		// removed, the map recentres and the bar shows the formatted address. With no results
		// nothing changes. Every Enter event is consumed, so the key never reaches the EditText's
		// own handling.
		address_bar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean my_flag=false;
				if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
					my_flag=true;
					if(ck.isConnectingToInternet()){
						List<Address> myAddressList= ManagerMyAddress.getInstance().getLocationFromAddress(address_bar.getText().toString(),getApplicationContext());
						if(myAddressList.size()>0){
							lat= myAddressList.get(0).getLatitude();
							lng= myAddressList.get(0).getLongitude();
							List<String> listStringMyAddress= ManagerMyAddress.getInstance().getAddresses(myAddressList,getApplicationContext());
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
							if(listStringMyAddress.size()>0){	
								if(polylinePercorso!=null){
									polylinePercorso.remove();
								}
								setMyLocationMap(lat,lng);
								myAddress=listStringMyAddress.get(0);
								address_bar.setText(listStringMyAddress.get(0));
								address_bar.clearFocus();
							}
							
						}	
					}else{
						// Offline, the bar shows a "no address" message; the click listener below
						// clears that text on the next tap.
						address_bar.setText(getResources().getString(R.string.no_address_avaible));
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}
				}

				return my_flag;
			}
		});
		// Tapping the bar clears either placeholder text, so the user types into an empty field
		// instead of appending to a label.
		address_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(address_bar.getText().toString().contains(getResources().getString(R.string.current_position)) || address_bar.getText().toString().contains(getResources().getString(R.string.no_address_avaible))){
					address_bar.setText("");}
			}
		});
		address_bar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The reset button appears only when the bar holds something other than the
				// "current position" label. reset is assigned further down, and no text is set on
				// the bar in between.
				if(address_bar.getText().length()>0 && !address_bar.getText().toString().equals(getResources().getString(R.string.current_position))){
				reset.setVisibility(View.VISIBLE);
				}else{
					reset.setVisibility(View.GONE);
				}
			}
		});
		reset=(ImageView)findViewById(R.id.ImageView_personalizzata_t1_info_detail_reset_form);
		reset.setVisibility(View.GONE);
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				address_bar.setText("");
			}
		});
		
		// INIZIO BUTTON
		route=(ImageView)findViewById(R.id.ImageView_personalizzata_t1_info_detail_map_route);
		route.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);}catch(Exception e){}
				// Without the place's coordinates there is no marker and no destination.
				if(ck.isConnectingToInternet() && markerAzienda!=null){
					try {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_start),
								Toast.LENGTH_SHORT).show();
						CalcolaPercorso task = new CalcolaPercorso();
						task.execute(new String[] { urlCompose() });
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_not_avaible),
								Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.calcolo_percorso_not_avaible),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		localizza=(ImageView)findViewById(R.id.ImageView_personalizzata_t1_info_detail_map_localizza);
		localizza.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View vLocal) {
				try{
					address_bar.clearFocus();
					try{imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);}catch(Exception e){}
					if(polylinePercorso!=null){polylinePercorso.remove();}
					// A last known location moves the origin at once. Otherwise only a new fix is
					// requested, and the map stays as it is until the user taps again.
					if(mLocationListener.getLastLocation()!=null){
						lat=mLocationListener.getLastLocation().getLatitude();
						lng=mLocationListener.getLastLocation().getLongitude();
						setMyLocationMap(lat,lng);
						// null puts the screen in the "current position" state, which setMap
						// restores into the bar.
						myAddress=null;
						address_bar.setText(getResources().getString(R.string.current_position));
					}else{
						mLocationListener.getLocation();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		collapse=(ImageView)findViewById(R.id.ImageView_personalizzata_t1_info_detail_map_collapse);
		collapse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	
	@Override
	public void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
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
	public void onResume() {
		// The MapView is resumed before setMap. setMap runs on every resume but builds the map
		// only the first time, and exceptions such as missing Play services are only logged.
		mMapView.onResume();
		super.onResume();
		try {
			setMap();
			mMap.getUiSettings().setAllGesturesEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Funzione richiamata al caricamento della pagina che mi permette di
	 * caricare e impostare la mappa di google iniziale
	 * 
	 * @throws GooglePlayServicesNotAvailableException
	 * 
	 */
	private void setMap() throws GooglePlayServicesNotAvailableException {
		// Initialization has to come before BitmapDescriptorFactory is used for the marker icon.
		MapsInitializer.initialize(this);
		// mMap is null only on the first resume, so the marker and the origin are added once; the
		// click listener below is reattached every time.
		if (mMap == null) {
			mMap = mMapView.getMap();
			
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// IMPOSTO LA MAPPA CON I PARAMETRI DEL LUOGHO
			if(latitude!=-999.99f && longitude!=-999.99f){
			markerAzienda=mMap.addMarker(new MarkerOptions()
							.position(new LatLng(latitude,longitude))
							.title(azienda_name)
							.snippet(azienda_addres)
							.anchor(0.5f, 1.0f)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_personalizzata_t1_bandiera)));
			}
			
			// There are three cases: a stored fix is shown; else a last known location is used;
			// else a new fix is requested and the camera zooms to 8.5 on the destination.
			if (lat!=MyLocationListener.NO_FIX && lng!=MyLocationListener.NO_FIX){
				setMyLocationMap(lat,lng);
				if(myAddress==null){
					address_bar.setText(getResources().getString(R.string.current_position));
				}else{
					address_bar.setText(myAddress);
				}
				setBounds();
			} else {
				if (mLocationListener.getLastLocation() != null) {
					lat = mLocationListener.getLatitude();
					lng = mLocationListener.getLongitude();
					setMyLocationMap(lat,lng);
					address_bar.setText(getResources().getString(R.string.current_position));
					setBounds();
				} else {
					mLocationListener.getLocation();
					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), 8.5f));
				}
			}
			
		}
		// SETTO I LISTNER CHE MI PERMETTONO DI FARE AZIONI
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				try{imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);}catch(Exception e){}
				// Tapping A opens A; tapping A again hides it and clears lastOpened; tapping B
				// while A is open hides A and opens B. Returning true stops the map's default tap
				// handling.
				if (lastOpened != null) {
					lastOpened.hideInfoWindow();
					if (lastOpened.equals(marker)) {
						// Il click successivo su Marker gia aperto serve per
						// nascondere la window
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

	/*
	 * IMPOSTO la mia position su ma mappa con l'individuazione della mia
	 * posizione
	 */
	private void setMyLocationMap(final Double pLat, final Double pLng) {
		if(mMap!=null){
			// Replaces GPS with a source that pushes one fixed Location when activated, so the
			// map's my-location dot sits at pLat/pLng. The accuracy of 100 draws a 100 m circle
			// around it.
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
						location.setAccuracy(100);
						mListener.onLocationChanged(location);
					}
				}
			});
			mMap.setMyLocationEnabled(true);
			// The built-in button is hidden because the localizza button does the same job through
			// the listener.
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			setBounds();
		}
	}
	/** NAVIGATION 2  GRAFICALO il percorso sulla mia MAPPA position **/
	private void graficaRisulato(){
		if (polylinePercorso != null) {
			polylinePercorso.remove();
		}
		// The marker moves to the end point that the Directions response reports, which can differ
		// from the coordinates passed in the Intent.
		markerAzienda.setPosition(resultJSON.getLatLngEnd());
		polylinePercorso = mMap.addPolyline(resultJSON.getOverviewPolyline().color(getResources().getColor(R.color.personalizzata_polyline)));
		LatLngBounds llb = resultJSON.getLatLngBounds();		
		// The camera animates over 3000 ms to the route's bounds, with the padding taken from
		// resources.
		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)), 3000, null);
	
	}	
	/** NAVIGATION 2 **/
	private class CalcolaPercorso extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String data = "";
			for (String url : urls) {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse response = httpclient.execute(httpGet);
					InputStream in = response.getEntity().getContent();
					BufferedReader r = new BufferedReader(new InputStreamReader(
							in));
					String line = "";
					while ((line = r.readLine()) != null) {
						data = data + line;
					}
				} catch (Exception e) {
					data = "";
					Log.d("Parse", "ERRORE");
					e.printStackTrace();
				} finally {
					// Closes the connection and with it the response stream.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return data;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			// Loading su mappa render your result
			if(!isFinishing()){
				if (result != null && !result.equalsIgnoreCase("")) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.calcolo_percorso_end),
							Toast.LENGTH_SHORT).show();
					resultJSON = new JSONParserMap(result);
					// Only a response that JSONParserMap accepts is drawn; anything else gets the
					// same error toast as an empty body.
					if (resultJSON.isRisultatoCorretto()) {
						graficaRisulato();
						
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.calcolo_percorso_error),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.calcolo_percorso_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/** URL direction Google **/
	private String urlCompose(){
			// The origin is the map's my-location, which is the point given to setMyLocationMap,
			// and the destination is the Intent's coordinates. For example, origin 40.47,17.24 and
			// destination 40.46,17.27 give
			// "...origin=40.47,17.24&destination=40.46,17.27&mode=driving&language=it&sensor=false".
			double oriLat = mMap.getMyLocation().getLatitude();
			double oriLng = mMap.getMyLocation().getLongitude();
			String url = "https://maps.googleapis.com/maps/api/directions/json?origin=";
			url += oriLat + "," + oriLng;
			url += "&destination=";
			url += latitude+ "," + longitude;
			url += "&mode=driving";
			url+="&language=it";
			url += "&sensor=false";
			Log.d("URL", url);
			return url;
	}
	/*** IMPOSTO il livello di zoom per contenere su di uno schermo la mia postion e il marker **/
	private void setBounds(){
		// Without the place's marker there is only the user's position, and nothing to frame.
		if (markerAzienda == null) return;
		// LatLngBounds needs a south-west and a north-east corner, so each axis is sorted. For
		// example, origin (40.50, 17.20) and marker (40.45, 17.30) give corners (40.45, 17.20) and
		// (40.50, 17.30).
		double latMin;
		double latMax;
		double lngMin;
		double lngMax;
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
		final LatLngBounds llb = new LatLngBounds(
				new LatLng(latMin, lngMin), new LatLng(latMax, lngMax));
		try {
			// The retry listener clears itself after its first call, so the framing is retried
			// once and later camera moves are left alone.
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)),3000, null);
		} catch (IllegalStateException e1) {
			// la mappa non ha ancora dimensioni: riprovo al primo cambio di camera
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition arg0) {
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, getResources().getInteger(R.integer.map_padding)),3000, null);
					mMap.setOnCameraChangeListener(null);

				}
			});
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    // The action bar's home arrow closes the screen like the collapse button.
	    switch (menuItem.getItemId()) {
	    case android.R.id.home:
	        finish();
	        break;
	    }
	    return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop, and each sends an event
		// naming the section in upper case.
		EasyTracker.getInstance(this).activityStart(this);
		TackerHelper.pushOpenScreenEvent(this, "La sezione "+ getResources().getString(R.string.info_detail_section_label).toUpperCase() +" è stata appena aperta!");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		TackerHelper.pushCloseScreenEvent(this, "La sezione "+ getResources().getString(R.string.info_detail_section_label).toUpperCase() +" è stata appena chiusa!");
	}

}
