package it.torletra.taranto.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import it.torletra.taranto.R;
import it.torletra.taranto.activities.Eventi_t1_detail;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.adapters.EventiAdapter;
import it.torletra.taranto.models.Event;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.utils.JSONParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe <code>Eventi_t1_master</code>
 */
public class Eventi_t1_master extends Fragment {

	private SimpleDateFormat dateFormatter;
	
	/** Puntatore all'{@link Context} generico */
	Context context;
	
	/** Task per il caricamento in background della lista di eventi */
	private CaricaEventi eventi_load_task;
	
	/** Controller per il caricamento della lista di eventi */
	private int eventi_load_task_controller;
	
	/** JSONParser */
	JSONParser eventi_jsonParser = new JSONParser();
	
	/** JSONArray */
	JSONArray ris = null;
	
	/** Elementi che compongono un evento */
	String id;
	String name;
	String address;
	String region;
	String description;
	String cover_url;
	String cover_preview_url;
	Float latitude;
	Float longitude;
	String date;
	String external_link;
	
	/** Json ottenuto dal server */
	String event_json;
	
	/** Lista di eventi */
	private List<Event> eventList = new ArrayList<Event>();
	// Events parsed by CaricaEventi; onPostExecute moves them into eventList on the UI thread.
	private List<Event> tmp = new ArrayList<Event>();
	
	/** Griglia degli eventi */
	private PullToRefreshGridView grid;
	
	/** 
	 * Token di validazione cache. 
	 * Per il caricamento dei dati la prima volta non ci sará nessun token
	 * di validazione.
	 */
	private String validation_value_eventi;
	
	/** File della cache per memorizzare il token di validazione */
	private File eventi_validation_cache_file;
	
	/** File della cache per memorizzare la risposta del server */
	private File eventi_cache_file;
	
	/** Adapter per la lista degli eventi */
	private EventiAdapter adp;
	
	/** Puntatore a PULL TO REFRESH */
	private TextView sub_header;
	
	/** ProgressBar */
	private ProgressBar pb;
	
	/** Messaggio di errore */
	private TextView error;
	
	/** ConnectionChecker */
	private ConnectionChecker ck;
	
	/** Oggetto per le operazioni sui File */
	private FileManager fm;
	
	/** Per Performance */
	private boolean pauseOnScroll = true;
	private boolean pauseOnFling = true;
	

	/**
	 * Ritorna una nuova istanza di <code>Eventi_t1_master</code>.
	 * 
	 * @param ctx puntatore all'{@link Context} generico
	 * 
	 * @return eventi_master_fragment nuova istanza di <code>Eventi_t1_master</code>
	 */
	public static Eventi_t1_master newInstance(Context ctx) {

		Eventi_t1_master eventi_master_fragment = new Eventi_t1_master();
		// The context is kept only on this path. A fragment recreated by the system has a null
		// context, which onCreateView takes from the container.
		eventi_master_fragment.context = ctx;
		return eventi_master_fragment;
	}
	
	/**
	 * Metodo standard per l'instanziamento del layout del Fragment.
	 * 
	 * @param inflater				inflater del Layout
	 * @param container				contenitore padre
	 * @param savedInstanceState 	stato del Fragment quando ricreato
	 * 
	 * @return v 					view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(context == null)
    		context = container.getContext();
		
		ck = new ConnectionChecker(context.getApplicationContext());
		
		fm = new FileManager();
		
		View v = inflater.inflate(R.layout.eventi_personalizzata_t1_activity_master, container, false);
				
		// Grid
		grid = (PullToRefreshGridView) v.findViewById(R.id.PullToRefreshGridView_personalizzata_t1_eventi_master_grid);
		// Image loading pauses while the grid scrolls or flings.
		grid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
				pauseOnScroll, pauseOnFling));
		
		grid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		
				// When offline, the refresh indicator is closed at once because no task will do
				// it.
				if(ck.isConnectingToInternet())
					caricaEventi();
				else
					grid.onRefreshComplete();
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Event e = adp.getItem(position);

				setIntentAndStart(e);
			}
		});
		
		// The adapter shares eventList, so each change to it in onPostExecute is followed by
		// notifyDataSetChanged.
		adp = new EventiAdapter(eventList, context.getApplicationContext());
		grid.setAdapter(adp);
		
		sub_header = (TextView) grid.findViewById(R.id.pull_to_refresh_sub_text);
		sub_header.setTypeface(Splash_t1.HELVETICA_REGULAR);
		
		error = (TextView) v.findViewById(R.id.TextView_personalizzata_t1_eventi_master_no_elem);
		error.setTypeface(Splash_t1.HELVETICA_BOLD);
		error.setVisibility(View.GONE);
		
		pb = (ProgressBar) v.findViewById(R.id.ProgressBar_personalizzata_t1_eventi_master_progressBar1);
		pb.setIndeterminate(true);
		pb.setVisibility(View.GONE);

		init();
		
		return v;
	}
	
	/**
	 * Metodo utilizzato per l'inizializzazione.
	 */
	private void init(){
		
		//prendo il file con il token di validazione della cache
		eventi_validation_cache_file = new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/eventi_cache/" + "validation_eventi.bin");
		// With no stored token the first request is unconditional.
		if(!eventi_validation_cache_file.exists())
			// prima connessione
			validation_value_eventi = "";
		else
			validation_value_eventi = fm.readJSONFromFile(eventi_validation_cache_file);
		
		eventi_cache_file = new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/eventi_cache/" + "eventi.json");
		
		// Cached data is shown at once, then refreshed if online. With no cache and no connection,
		// nothing loads and the error text stays hidden.
		if(!eventi_cache_file.exists()){
			//controllo e passo da network
			if(ck.isConnectingToInternet()){
				caricaEventi();
			}
			
		}else{
			//se sono presenti dati dalla cache vanno mostrati.. se c'é connessione aggiornati
			if(eventi_cache_file.exists()){
				
				eventiLocalParsing();
				adp.notifyDataSetChanged();

				if(ck.isConnectingToInternet())
					caricaEventi();

			}
		}
	}
	
	/**
	 * Metodo che serve per prendere/refreshare gli eventi utente dal server.
	 */
	private void caricaEventi(){
		 
		 // istanzio il caricamento eventi
	 	 eventi_load_task = new CaricaEventi();
		 eventi_load_task.execute("");
	}
	
	/**
	 * Parsing dati dei dal formato JSON in un oggetto JSONArray.
	 * Il formato dei dati é quello in cache, quindi dovrebbe esserci da utilizzare
	 * soltanto per la modalitá offline.
	 */
	private void eventiLocalParsing(){
		
		event_json = fm.readJSONFromFile(eventi_cache_file);
		
		// "sezione_vuota" and "lista_vuota" are markers stored instead of JSON, meaning there is
		// nothing to show.
		if((event_json == null) || (event_json.equalsIgnoreCase("sezione_vuota")) || (event_json.equalsIgnoreCase("lista_vuota") )){
			error.setVisibility(View.VISIBLE);
		}
		else{
			try {
				
				ris = new JSONArray(event_json);
				
				if(ris != null){
					
					// A view built again for this instance reads the cache again, so the list is
					// emptied first.
					eventList.clear();
					
					for(int i=0; i<ris.length(); i++){
						
						JSONObject nw = ris.getJSONObject(i);
						
						id = nw.getString("id");
						name = nw.getString("name");
						address = nw.getString("address");
						region = nw.getString("region");
						description = nw.getString("description");
						cover_url = nw.getString("cover_url");
						cover_preview_url = nw.getString("cover_preview_url");
						// Coordinates arrive as strings. Text that is not a number throws
						// NumberFormatException, which the JSONException handler does not catch.
						latitude = Float.parseFloat(nw.getString("latitude"));
						longitude = Float.parseFloat(nw.getString("longitude"));
						date = nw.getString("date");
						external_link = nw.getString("external_link");
						
						Event evento = new Event(id, name, address, region, description, cover_url, cover_preview_url, latitude, longitude, date, external_link);
						
						// Adding at index i in increasing order is the same as appending, since
						// the list was emptied above.
						eventList.add(i,evento);
					}
					
				}else
					Log.d("EVENTI LIST : ", "null");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
	
	/** 
	 * Metodo di parsing per leggere eventi dal server.
	 */
	private void eventiServerParsing(){
		
		// Runs on the background thread from doInBackground. The UI is updated only in
		// onPostExecute.
		eventi_jsonParser.resetParser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// The cached token is sent with the request. Results are passed to onPostExecute through
		// eventi_load_task_controller: 1 = error, 2 = no events, 3 = new data, 4 = not modified.
		event_json = eventi_jsonParser.makeHttpRequest("https://www.platform.example/api/v1/YOUR_APP_CODE/events", "GET", params, validation_value_eventi);
		
		// "not-modified" is checked before the error tests, so an unchanged list keeps the stored
		// token and the cached list.
		if((event_json != null) && (event_json.equalsIgnoreCase("not-modified"))){
			eventi_load_task_controller= 4;
		}
		else{

			if(((event_json == null) || (event_json.equalsIgnoreCase("errore")))){
				
				//errore dal server
				eventi_load_task_controller= 1;
			}
			else{
						
				// A body of three characters or fewer, such as "[]", counts as zero events.
				if(event_json.length()>3){
					
					try {
						
						ris = new JSONArray(event_json);
						
						if(ris != null){
							
							tmp.clear();
							
							for(int i=0; i<ris.length(); i++){

								JSONObject nw = ris.getJSONObject(i);
								
								id = nw.getString("id");
								name = nw.getString("name");
								address = nw.getString("address");
								region = nw.getString("region");
								description = nw.getString("description");
								cover_url = nw.getString("cover_url");
								cover_preview_url = nw.getString("cover_preview_url");
								latitude = Float.parseFloat(nw.getString("latitude"));
								longitude = Float.parseFloat(nw.getString("longitude"));
								date = nw.getString("date");
								external_link = nw.getString("external_link");
								
								Event evento = new Event(id, name, address, region, description, cover_url, cover_preview_url, latitude, longitude, date, external_link);
								
								tmp.add(i,evento);
							}

							//nuovi dati
							eventi_load_task_controller = 3; 
						}else{
							Log.d("SEMINARI LIST : ", "null");
							eventi_load_task_controller= 1;
						}
					
					} catch (JSONException | NumberFormatException e) {
						// A coordinate that is empty or not a number fails the load like any
						// other malformed body.
						e.printStackTrace();
						eventi_load_task_controller= 1;
					}
					
				}else{
					//0 eventi
					eventi_load_task_controller= 2; //no dati
				}
			}
		}
	}
	
	/**
	 * Il metodo setIntentAndStart é richiamato dal listener che avvisa che è stato selezionato 
	 * un elemento nella lista di eventi. Una nuova activity <code>Eventi_t1_detail</code> viene
	 * instanziata e mandata in esecuzione con i dati selezionati.
	 * 
	 * @param e evento selezionato
	 */
	private void setIntentAndStart(Event e){
		
		Intent intent = new Intent(context.getApplicationContext(), Eventi_t1_detail.class);
		intent.putExtra("event_item", e);
		startActivity(intent);
	}
	
	/**
	 * Metodo shutdown del Fragment.
	 * Vengono cancellati i collegamenti alla cache, task in esecuzione,
	 * etc .. .
	 */
	@Override
	public void onDestroy() {
		
		// A cancelled task never calls onPostExecute, so it will not touch views after
		// destruction.
		if(eventi_load_task != null && eventi_load_task.getStatus() == AsyncTask.Status.RUNNING)
			eventi_load_task.cancel(true);
		
		fm.RemoveSharingDir(context.getApplicationContext().getPackageName());
		
		super.onDestroy();
	}
	
	/**
	 * Task che permette di caricare gli eventi e leggerli da server.
	 */
	class CaricaEventi extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The full-screen spinner appears only when nothing is shown yet. Otherwise the
			// pull-to-refresh header shows progress.
			if(eventList.isEmpty()){
				
				// inizio
				error.setVisibility(View.GONE);
				pb.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected String doInBackground(String... args) {
			
			eventiServerParsing();
			return null;
		}
		
	    @SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(String file_url) {
			
	    	// After the fragment is detached, getResources and the views are no longer usable, so
	    	// all UI work is skipped.
	    	if(isAdded()){
		    	if(pb.getVisibility() == View.VISIBLE)
		    		pb.setVisibility(View.GONE);
		    	
		    	switch (eventi_load_task_controller) {
				// The token is dropped so the next request downloads everything instead of asking
				// only for changes.
				case 1:
				
					//server error
					grid.onRefreshComplete();
					
					// reset validation token
					validation_value_eventi = "";
					eventi_validation_cache_file.delete();
					
					Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					
					//nessun dato
					if(!error.isShown())
						error.setVisibility(View.VISIBLE);
					
					dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
					dateFormatter.setLenient(false);
					dateFormatter.setTimeZone(TimeZone.getDefault());
					sub_header.setText(dateFormatter.format(new Date()));
					
					grid.onRefreshComplete(); //refreshComplete
					
					// The marker "lista_vuota" is stored in place of JSON, so an offline start
					// later shows the empty message.
					fm.writeJSONToFile("lista_vuota", context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/eventi_cache/", "eventi.json");
					
					// write validation token
					validation_value_eventi = eventi_jsonParser.getValidationValue();
					fm.writeJSONToFile(validation_value_eventi, context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/eventi_cache/", "validation_eventi.bin");
					
					eventList.clear(); //cancello la lista
					adp.notifyDataSetChanged();

					break;
				case 3:
				
					if(error.isShown())
						error.setVisibility(View.GONE);
					
					// elimino il solito messaggio
					
					dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
					dateFormatter.setLenient(false);
					dateFormatter.setTimeZone(TimeZone.getDefault());
					sub_header.setText(dateFormatter.format(new Date()));
					
					// refresh complete
					grid.onRefreshComplete();
					
					// Write event_json
					fm.writeJSONToFile(event_json, context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/eventi_cache/", "eventi.json");

					// write validation token
					validation_value_eventi = eventi_jsonParser.getValidationValue();
					// The body is written before the token, so a stored token always pairs with
					// the cached list it describes.
					fm.writeJSONToFile(validation_value_eventi, context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/eventi_cache/", "validation_eventi.bin");
					
					// rimuovo gli elementi presenti nella lista
					eventList.clear();
					eventList.addAll(tmp);
					adp.notifyDataSetChanged();
					
					break;
				case 4: //not modified
					
					//no new data
					grid.onRefreshComplete();
					
					// A not-modified reply with an empty list still shows the empty message, for
					// example when the cache held a marker.
					if(eventList.isEmpty())
						//se è vuota la lista (ed è not modified bisogna mostrare comunque
						// l'errore)
						error.setVisibility(View.VISIBLE);
					
					break;
				default:
					break;
				}
	    	}
	    }
	}
}
