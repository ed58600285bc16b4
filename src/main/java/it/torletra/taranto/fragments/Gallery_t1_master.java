/*
 * Shows a pull-to-refresh list of image galleries, filled first from a cached JSON file in app
 * storage and then refreshed from a remote API when a connection is available. onCreateView wires
 * the list, adapter and labels, then init reads the cached validation value and gallery JSON into
 * galleriesList and starts a CaricaGallerie task. The task's background step fetches and parses
 * the server response into tmp and records an outcome code in gallery_load_task_controller.
 * onPostExecute, on the UI thread, reads that code to update the list, the empty-state label, the
 * refresh header and the two cache files. Tapping a gallery whose size is not "0" opens the detail
 * activity with that gallery as an extra.
 */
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import it.torletra.taranto.R;
import it.torletra.taranto.activities.Gallery_t1_detail;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.adapters.GalleryAdapter;
import it.torletra.taranto.models.Gallery;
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

public class Gallery_t1_master extends Fragment {

	
	/** variabili di supporto **/
	private Context context;
	/**
	 * Empty-state label, shown for cached markers, an empty server list, or a not-modified reply
	 * while nothing is listed.
	 */
	private TextView no_elem;
	private TextView sub_header;
	private SimpleDateFormat dateFormatter;
	
	private File gallery_cache_file;
	private File gallery_validation_cache_file;
	/**
	 * Passed as the last argument of every server request; it is "" when no cache file exists or
	 * after a server error, and is replaced by the parser's value after cases 2 and 3.
	 */
	private String validation_value_gallery;
	private ConnectionChecker ck;
	private FileManager fm;
	private ProgressBar pb;
	
	/** variabili del parsing **/
	List<Gallery> galleriesList = new ArrayList<Gallery>();
	// Galleries parsed by CaricaGallerie; onPostExecute moves them into galleriesList on the UI thread.
	List<Gallery> tmp = new ArrayList<Gallery>();
	CaricaGallerie gallery_load_task;
	/**
	 * Outcome code written by gallerieServerParsing and read by onPostExecute: 1 error, 2 empty
	 * list, 3 new galleries in tmp, 4 not-modified or null reply.
	 */
	int gallery_load_task_controller;
	JSONParser gallery_jsonParser = new JSONParser();
	JSONArray ris=null;
	/**
	 * Scratch fields overwritten for every element by both the cache parser and the server parser.
	 */
	String id, cover_preview_url, name, size, date,galleries_json;
	
	/** variabili della lista **/
	private PullToRefreshListView lw;
	private GalleryAdapter adp;
	private boolean pauseOnScroll = true;
	/**
	 * Both flags go to PauseOnScrollListener, so ImageLoader pauses loading while the list scrolls
	 * or flings.
	 */
	private boolean pauseOnFling = true;
	
	
	public Gallery_t1_master(){
		/**
		 * Required Public Fragment Constructor
		 * (questo costruttore vuoto e' usato per ricreare il fragment dopo ogni rotazione
		 * dello schermo)
		 */	    
	}

	public static Gallery_t1_master newInstance(Context ctx){
		Gallery_t1_master f = new Gallery_t1_master();
		// The context is stored only here; a fragment recreated through the empty constructor gets
		// it from the container in onCreateView instead.
		f.context=ctx;
		return f;
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (context==null){
			context = container.getContext(); 
		}
		ck = new ConnectionChecker(context.getApplicationContext());
		fm = new FileManager();
        View v = inflater.inflate(R.layout.gallery_personalizzata_t1_activity_master,container,false); 
       
        lw = (PullToRefreshListView) v.findViewById(R.id.PullToRefreshListView_personalizzata_t1_gallery_master_list);
        
        lw.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
        
        lw.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// When offline, a pull only ends the refresh animation and the list keeps its
				// current items.
				if (ck.isConnectingToInternet()){
					caricaGallerie();
				}
				else lw.onRefreshComplete();
			}
		});
        
        lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				
				
				// Position 0 belongs to the pull-to-refresh header, so row 1 maps to adapter item
				// 0.
				Gallery e = adp.getItem(position-1);
				
				// Galleries whose size is "0" ignore taps.
				if (!e.getSize().equalsIgnoreCase("0")){
					setIntentAndStart(e);
				}
				
			}
		});
        
		// The adapter is built on galleriesList itself, so later clear/addAll calls followed by
		// notifyDataSetChanged redraw the rows.
		adp = new GalleryAdapter(galleriesList,context.getApplicationContext()); 
        lw.setAdapter(adp);
 
        // Header sub-text where cases 2 and 3 write the time of the last successful refresh.
        sub_header = (TextView) lw.findViewById(R.id.pull_to_refresh_sub_text);
        sub_header.setTypeface(Splash_t1.HELVETICA_REGULAR);

        no_elem = (TextView) v.findViewById(R.id.TextView_personalizzata_t1_gallery_master_no_elem);
        no_elem.setTypeface(Splash_t1.HELVETICA_BOLD);
        no_elem.setVisibility(View.GONE);

        pb = (ProgressBar)  v.findViewById(R.id.ProgressBar_personalizzata_t1_gallery_master_progressBar1);        
        pb.setIndeterminate(true);
		pb.setVisibility(View.GONE);
        
		// init must run after adp, no_elem and pb exist, because cache parsing and the task touch
		// all three.
		init();
        
        return v;
    }
	
	@Override
	public void onDestroy() {
		// Cancels an in-flight load; onPostExecute also checks isAdded before touching views.
		if ((gallery_load_task!=null) && (gallery_load_task.getStatus() == AsyncTask.Status.RUNNING)) {
			gallery_load_task.cancel(true);
		}
		fm.RemoveSharingDir(context.getApplicationContext().getPackageName());
		super.onDestroy();
	}
	
	/** 
	 * FUNZIONE CHE PREPARA E LANCIA L INTENT PER L ALBUM DETAIL ACTIVITY
	 **/
	
	private void setIntentAndStart(Gallery pAlbum){
		Intent intent = new Intent(context.getApplicationContext(),Gallery_t1_detail.class);
		// The putExtra overload used here requires Gallery to be Serializable or Parcelable.
		intent.putExtra("album", pAlbum);
		startActivity(intent);
	}
	
	/** 
	 * FUNZIONE CHE CARICA IL VALORE DI VALIDAZIONE E LA LISTA GALLERIE DALLA CACHE, POI AGGIORNA DAL SERVER
	 **/
	private void init(){
		// Both cache files live under filesDir/<package>/gallery_cache/, the same directory
		// onPostExecute writes to.
		gallery_validation_cache_file = new File(context.getApplicationContext().getFilesDir()+"/"+context.getApplicationContext().getPackageName()+"/gallery_cache/validation_galleries.bin");
		
		if (!gallery_validation_cache_file.exists()){
			this.validation_value_gallery = "";
		}
		else {
			this.validation_value_gallery = fm.readJSONFromFile(gallery_validation_cache_file);
		}	
		gallery_cache_file = new File(context.getApplicationContext().getFilesDir()+"/"+context.getApplicationContext().getPackageName()+"/gallery_cache/galleries.json");
         
		// No cache and no connection: nothing is loaded, the list stays empty and no_elem stays
		// hidden.
		if (!gallery_cache_file.exists()){
			if (ck.isConnectingToInternet()){
				//prelevo solo se c'e' la connessione...
				caricaGallerie();
			}
			
		}
		else if (gallery_cache_file.exists()){
			//prima prelevo da cache e poi parso da server!
			gallerieLocalParsing();
			// Shows the cached galleries at once, before the server reply arrives.
			adp.notifyDataSetChanged();
			if (ck.isConnectingToInternet()){
				caricaGallerie();
			}
			
		}
	}
	
	/** 
	 * FUNZIONE CHE CHIAMA L ASYNC TASK DELLE GALLERIE
	 **/
	private void caricaGallerie(){
		    
		    // A fresh task is created per call, since an AsyncTask instance can execute only once.
		    gallery_load_task = new CaricaGallerie();
	        gallery_load_task.execute("");
	        
	}
	
	
	/** 
	 * FUNZIONE CHE CHIAMA IL METODO PER IL PARSING JSON DEL DOCUMENTO GALLERIE DALLA CACHE
	 **/
	public void gallerieLocalParsing(){
    	
		galleries_json = fm.readJSONFromFile(gallery_cache_file);
        
		// Besides null, the cache may hold the markers "sezione_vuota", "lista_vuota" or "errore" instead of a
		// JSON array.
		if ((galleries_json==null)||(galleries_json.equalsIgnoreCase("sezione_vuota"))||(galleries_json.equalsIgnoreCase("lista_vuota"))||(galleries_json.equalsIgnoreCase("errore"))){
			// Markers and an unreadable file leave the list empty and show the label instead of
			// parsing.
			no_elem.setVisibility(View.VISIBLE);
		}
		
		else {
			
	        try {
	        	ris = new JSONArray(galleries_json);
	            if (ris != null) { 
	            	for (int i=0;i<ris.length();i++) {
	            		JSONObject nw = ris.getJSONObject(i);
	            		id = nw.getString("id");
	            		cover_preview_url = nw.getString("cover_preview_url");
	            		name = nw.getString("name");
	            		size = nw.getString("size");
	            		date = nw.getString("date");
	            		
	            		Gallery galleria = new Gallery(id, name, size, date, cover_preview_url);
	            		// Inserting at i keeps the JSON order; if parsing throws midway, the items
	            		// added before the failure stay in the list.
	            		galleriesList.add(i, galleria);
	        		}    
            } else {
                Log.d("gallery_list : ", "null");
            	
            }
	        } catch (JSONException e) {
	            // A malformed cache only logs the stack trace; the server refresh still runs
	            // afterwards when online.
	            e.printStackTrace();
	        }
		}
	}
	
	
	/** 
	 * MUST BE CALLED IN BACKGROUND 
	 * FUNZIONE CHE CHIAMA IL METODO PER IL PARSING JSON DEL DOCUMENTO GALLERIE DAL SERVER
	 **/
	public void gallerieServerParsing(){
		
		// Clears parser state so the validation value read later belongs to this request.
		gallery_jsonParser.resetParser();
		
		 // Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        // getting JSON string from URL
		 galleries_json = gallery_jsonParser.makeHttpRequest("http://api.example/api/v1/APP_ID_PLACEHOLDER/image_galleries", "GET", params,validation_value_gallery);
		 

		 
		 	// A null reply is grouped with "not-modified": the UI keeps what the cache provided.
		 	if ((galleries_json==null) || (galleries_json.equalsIgnoreCase("not-modified"))){
		 		 
		 		gallery_load_task_controller=4; 
		 		
		 	}else {
		 		if ((galleries_json==null) || (galleries_json.equalsIgnoreCase("errore"))) {   
		 			// no data found
		 			gallery_load_task_controller=1;
		        } else {
		        	
		        	// Replies of three characters or fewer, such as "[]" (2), count as an empty
		        	// gallery list and give case 2.
		        	if (galleries_json.length()>3){
		        	     Log.d("gallerie_list JSON: ", "> " + galleries_json);
			           
			            try {
			            	ris = new JSONArray(galleries_json);
				            if (ris != null) { 
				            	// tmp, not galleriesList, is filled here, because this runs off
				            	// the UI thread while the adapter reads galleriesList; tmp is
				            	// cleared so repeated refreshes do not pile up.
				            	tmp.clear();
				            	for (int i=0;i<ris.length();i++) {
				            		JSONObject nw = ris.getJSONObject(i);
				            		id = nw.getString("id");
				            		cover_preview_url = nw.getString("cover_preview_url");
				            		name = nw.getString("name");
				            		size = nw.getString("size");
				            		date = nw.getString("date");
				            		
				            		Gallery galleria = new Gallery(id, name, size,date,cover_preview_url);
				            		tmp.add(i, galleria);
		        				}    
		        			// Set only after every element parsed; a JSONException midway gives
		        			// code 1, and the partial tmp is never copied.
		        			gallery_load_task_controller=3;
				            } 
				            
				            else {
				            	// no data found
		                        Log.d("gallery_LIST : ", "null");
		                        gallery_load_task_controller=1;
		                    }
			            } catch (JSONException e) {
			                e.printStackTrace();
			                gallery_load_task_controller=1;
			            }
		            }
		            // Lista vuota!
		            else {
		            	gallery_load_task_controller=2;
		            }	            
		        }
		 		
		 	}
	}
	
	 class CaricaGallerie extends AsyncTask<String, String, String> {
	        /**
	         * Before starting background thread
	         * Show progress bar
	         * */
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            // The spinner appears only while the list is empty; with items shown, the pull
	            // header alone indicates progress.
	            if (galleriesList.isEmpty()){
	            	pb.setVisibility(View.VISIBLE);
	            	no_elem.setVisibility(View.GONE);
	            }
	        }
	 
	        /**
	         * getting All gallery from url
	         * */
	        @Override
	        protected String doInBackground(String... args) {
	        	gallerieServerParsing();
	            // The return value is unused; the outcome travels through
	            // gallery_load_task_controller.
	            return null;
	        }
	 
	        /**
	         * After completing background task
	         * Updating parsed JSON data into ListView
	         * */
	        @SuppressLint("SimpleDateFormat")
			@Override
	        protected void onPostExecute(String result) {
	        	// Skips all UI work once the fragment is detached, where getResources would throw.
	        	if (isAdded()){
	        		if (pb.getVisibility()==View.VISIBLE){
	        			pb.setVisibility(View.GONE);
	        		}
			     	switch (gallery_load_task_controller){
			     	case 1: //Server error
			     		lw.onRefreshComplete();
			  			// The validation value is cleared and its file deleted so the next request
			  			// sends ""; galleries.json and the shown list stay unchanged.
			  			validation_value_gallery = "";
			  			gallery_validation_cache_file.delete();
			     		Toast.makeText(context.getApplicationContext(),getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			     		break;
			     	case 2: //CASO LISTA VUOTA - SIGNIFICA CHE NON CI SONO GALLERIE
			     		if (!no_elem.isShown()){
			     			no_elem.setVisibility(View.VISIBLE);
			     		}
			     		//aggiorno sub header
			     		dateFormatter = new SimpleDateFormat( "EEE d MMM , yyyy hh:mm:ss a");
			     		// Pattern gives weekday, day, month, year and 12-hour time with AM/PM in
			     		// the device time zone.
			     		dateFormatter.setLenient(false);
			     		dateFormatter.setTimeZone(TimeZone.getDefault());
			     		sub_header.setText(dateFormatter.format(new Date()));
			     		lw.onRefreshComplete();
			     		// Caching the "lista_vuota" marker makes the next cold start show the
			     		// empty label without parsing.
			     		fm.writeJSONToFile("lista_vuota",context.getApplicationContext().getFilesDir()+"/"+context.getApplicationContext().getPackageName()+"/gallery_cache/","galleries.json");
			     		// Stores the value from this reply for both the next request and the next
			     		// start.
			     		validation_value_gallery = gallery_jsonParser.getValidationValue();
			     		fm.writeJSONToFile(validation_value_gallery,context.getApplicationContext().getFilesDir()+"/"+context.getApplicationContext().getPackageName()+"/gallery_cache/","validation_galleries.bin");
				     	
			     		// Removes galleries that came from the cache, since the server now reports
			     		// none.
			     		galleriesList.clear();
			     		adp.notifyDataSetChanged();
			     		break;
			     	case 3://LA LISTA HA COSE AL SUO INTERNO E NON E VUOTA
			     		if (no_elem.isShown()){
			     			no_elem.setVisibility(View.GONE);
			     		}
			     		//aggiorno sub header
			     		dateFormatter = new SimpleDateFormat( "EEE d MMM , yyyy hh:mm:ss a");
			     		dateFormatter.setLenient(false);
			     		dateFormatter.setTimeZone(TimeZone.getDefault());
			     		sub_header.setText(dateFormatter.format(new Date()));
			     		lw.onRefreshComplete();
			     		// The raw reply is cached verbatim, so gallerieLocalParsing later parses
			     		// exactly this text.
			     		fm.writeJSONToFile(galleries_json,context.getApplicationContext().getFilesDir()+"/"+context.getApplicationContext().getPackageName()+"/gallery_cache/","galleries.json");
				     	validation_value_gallery = gallery_jsonParser.getValidationValue();
			     		fm.writeJSONToFile(validation_value_gallery,context.getApplicationContext().getFilesDir()+"/"+context.getApplicationContext().getPackageName()+"/gallery_cache/","validation_galleries.bin");
				     	
				     	galleriesList.clear();
				     	// Swaps the background-parsed items into the adapter's list on the UI
				     	// thread.
				     	galleriesList.addAll(tmp);
				     	adp.notifyDataSetChanged();
			     		break;
			     	case 4://NON CI SONO NOVITA LATO SERVER (not-modified o risposta nulla)
			     		// Nothing changed on the server, so the galleries parsed from the cache
			     		// remain as they are.
			     		lw.onRefreshComplete();
			     		//visualizzo solo quello che e' stato parsato dalla cache; se la lista e' vuota mostro che non ci sono gallerie
			     		if (galleriesList.isEmpty()){
			     			no_elem.setVisibility(View.VISIBLE);
			     		}
			     		break;
			     	}
	        	}
	        }
	    }
}
