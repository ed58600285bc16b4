/*
 * Shows one photo album: a header with its name, photo count and date, then a grid of preview
 * thumbnails that open a full-screen viewer at the tapped photo. onCreate reads the album
 * descriptor from the intent and calls init. init renders any cached album JSON at once and, when
 * online, starts CaricaAlbum to fetch the album again. The background fetch fills shared fields
 * and a status code in album_load_task_controller. onPostExecute then rebuilds the grid and
 * rewrites both cache files, or reports an error. The cache paths built in init must match the
 * ones written after a fetch.
 */
package it.torletra.taranto.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.torletra.taranto.R;
import it.torletra.taranto.TackerHelper;
import it.torletra.taranto.models.Gallery;
import it.torletra.taranto.models.Photo;
import it.torletra.taranto.models.PhotoCollection;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.utils.JSONParser;
import it.torletra.taranto.widgets.AutoScrollingTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery_t1_detail extends ActionBarActivity
{
	// Aspetto ActionBar
	private TextView section_title;
	
	/**
	 * Scratch holders reused by both parsing methods; each parse overwrites them.
	 */
	private Photo foto;
	/**
	 * Album descriptor from the intent extra "album". It must be present, because init
	 * dereferences it for the cache code and inflateUI dereferences it for the date.
	 */
	private Gallery g;
	/**
	 * Holds the last album parsed, from cache or server. inflateUI and every click listener read
	 * this field rather than a local copy.
	 */
	private PhotoCollection album;
	private LinearLayout scrollable_area;
	
	// Dati dell'album in caricamento
	String id;
	/**
	 * Overwritten on every parse before the PhotoCollection is built; preview_url and fullsize_url
	 * end up holding the last photo's URLs.
	 */
	String name;
	String size;
	String preview_url;
	String fullsize_url;
	
	/**
	 * Reused across fetches. albumServerParsing resets it before each request, and onPostExecute
	 * reads its validation value after a successful fetch.
	 */
	JSONParser album_jsonParser = new JSONParser();
	/**
	 * Raw text of the last album read. After a successful fetch, onPostExecute writes this exact
	 * text to the cache file.
	 */
	String album_json;
	JSONObject ris = null;
	/**
	 * Kept so onDestroy can cancel a fetch that is still running.
	 */
	CaricaAlbum album_load_task;
	
	// Percorsi cache
	private File album_cache_file;
	/**
	 * Lives in a subfolder named after the album, while the JSON cache sits beside that folder as
	 * album<code>.json.
	 */
	private File album_validation_cache_file;
	/**
	 * Empty when no validation file exists or after a failed fetch; otherwise it is passed to
	 * makeHttpRequest with every fetch.
	 */
	private String validation_value_album;
		
	// Classi ausiliare
	private FileManager fm;
	/**
	 * Decides whether init starts a fetch at all.
	 */
	private ConnectionChecker ck;
	
	// Valori di controllo
	int album_load_task_controller;
	
	// Progress Bar
	private ProgressBar pb;
	
	//GESTIONE IMAGE LOADER
	private DisplayImageOptions options;

	
	/**
	 * Order matters here. The ActionBar custom view, scrollable_area and pb must be bound before
	 * init, because init may render the cached album at once and CaricaAlbum.onPreExecute reads
	 * scrollable_area and pb.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_personalizzata_t1_activity_detail);
		
		// Inizializzazione Classi Ausiliare
		fm = new FileManager();
		ck = new ConnectionChecker(this);
		
		//RECUPERA I DATI PASSATI DALL'INTENT
		Intent i = getIntent();
		
		// Read before init, which builds both cache paths from this descriptor's unique album
		// code.
		g = (Gallery) i.getSerializableExtra("album");
		
		//CONFIGUAZIONE DELL'IMAGELOADER PER LA CHACHE DELLE IMMAGINI
		options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .displayer(new FadeInBitmapDisplayer(600))
        .build();
		
		//ABILITO LA FRECCIETTA DELLA ACTION BAR
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// AGGIUNGO LA VISTA 'PERSONALIZZATA' ALL'ACTIONBAR
		getSupportActionBar().setCustomView(R.layout.personalizzata_t1_ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				
		// The title view lives inside the custom ActionBar layout set just above, so it can only
		// be looked up after setCustomView.
		section_title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.TextView_personalizzata_t1_ab_section_name);
		section_title.setTypeface(Splash_t1.HELVETICA_REGULAR);
		section_title.setText(getResources().getString(R.string.gallery_detail_section_label));
		
		scrollable_area = (LinearLayout)findViewById(R.id.LinearLayout_personalizzata_t1_gallery_detail_scrollable_area);
		
		// PREPARAZIONE PROGRESS BAR
	   	pb = (ProgressBar)findViewById(R.id.ProgressBar_personalizzata_t1_gallery_detail_pb);
		pb.setIndeterminate(true);
		// Stays hidden until a fetch starts while nothing is yet on screen.
		pb.setVisibility(View.GONE);
	   	
	   	// ATTIVAZIONE DEI COMPONENTI PRINCIPALI
	   	init();
	}
	
	@Override
	public void onBackPressed()
	{ 
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy()
	{
		// A cancelled AsyncTask does not run onPostExecute, so a fetch that finishes after
		// destruction neither touches views nor writes the cache.
		if(album_load_task != null && album_load_task.getStatus() == AsyncTask.Status.RUNNING)
		{
			album_load_task.cancel(true);
		}
		
		super.onDestroy();
	}
	
	// ATTIVAZIONE DEI COMPONENTI PRINCIPALI
   	private void init()
   	{
   		// Inizializzazione percorsi cache
   		album_validation_cache_file = new File(getApplicationContext().getFilesDir()+"/"+getApplicationContext().getPackageName()+"/gallery_cache/album"+g.getUniqueAlbumCode()+"/validation_album.bin");
		
   		// A missing validation file means the next request carries an empty validation value.
   		if(!album_validation_cache_file.exists())
   			validation_value_album = "";
   		else
   			validation_value_album = fm.readJSONFromFile(album_validation_cache_file);
		
   		// Same folder and name pattern that onPostExecute writes to after a successful fetch.
   		album_cache_file = new File(getApplicationContext().getFilesDir()+"/"+getApplicationContext().getPackageName()+"/gallery_cache/album"+g.getUniqueAlbumCode()+".json");
		
		// Controllo se la cache esiste
   		if(!album_cache_file.exists() && ck.isConnectingToInternet())
   		{
   			// With no cache but a connection, the code only fetches, and onPreExecute shows the
   			// progress bar because nothing is on screen. With no cache and no connection, nothing
   			// is shown at all.
   			caricaAlbum();
   		}
   		else if(album_cache_file.exists())
   		{
   			// Caricamento contenuto cache
   			albumLocalParsing();
   			
   			// The cache is shown first, then refreshed: a parsed reply replaces the grid, while a
   			// "not-modified" reply leaves the cached grid as it is.
   			if(ck.isConnectingToInternet())
   				caricaAlbum();
   		}
   	}
   	
	// CARICAMENTO ASINCRONO ALBUM
  	private void caricaAlbum()
  	{
  		// A new task is created each time, because an AsyncTask instance can be executed only
  		// once; doInBackground ignores its argument.
  		album_load_task = new CaricaAlbum();
  		album_load_task.execute(new String[] {""});
  	}
   	
   	/*PARSING RECUPERANDO I DATO DALLA CACHE*/
  	public void albumLocalParsing()
  	{
  		// Lettura testo dal file contente il json
  		album_json = fm.readJSONFromFile(album_cache_file);
  		
  		// A null read or the sentinel texts "errore" and "sezione_vuota" leave the screen empty,
  		// with no error message.
  		if(album_json != null && !album_json.equalsIgnoreCase("errore") && !album_json.equalsIgnoreCase("sezione_vuota"))
  		{
  			try
  			{
  				// Analisi contenuto
	    		   ris = new JSONObject(album_json);
	    		   
	    		   // new JSONObject either returns an object or throws, so this branch runs
	    		   // whenever parsing succeeds.
	    		   if(ris != null)
	    		   {
	    			    //$ COSI PRENDE L'HASH E LO TRASFORMA IN UN OGGETTO 
	    			    JSONObject record = ris;
	    			    
	    			    //OTTENGO I CAMPI DEL JSON
			    		id = record.getString("id");
			    		name = record.getString("name");
			    		size = record.getString("size");
			    		
			    		// Each array entry becomes a Photo built from its "preview" and "fullsize"
			    		// strings. The entries keep the array order, so list indices match the
			    		// grid positions used by the click listeners.
			    		JSONArray immagini = record.getJSONArray("image_assets_paths");
			    		ArrayList<Photo> assetts = new ArrayList<Photo>();
			    		for (int i = 0; i < immagini.length(); i++)
			    		{
			    			JSONObject nw = immagini.getJSONObject(i);
			    			
			    			preview_url = nw.getString("preview");
			    		    fullsize_url = nw.getString("fullsize");
			    		    
			    		    foto = new Photo(preview_url,fullsize_url);
			    		    assetts.add(i, foto);
						}

			    		album = new PhotoCollection(id, name, size, assetts);	
			    		
			    		try
			    		{
			    			// Any exception while building views is swallowed, which leaves
			    			// whatever views were added before it.
			    			inflateUI(album);
			    		}
			    		catch(Exception e){}
	    		    }// fine if esterno
	    		    else
	    		    {
	    			   Log.d("gallery_list : ", "null");
	    		    }
	    		
	    		}// fine try
	    		catch (JSONException e)
  				{
	    		   // A malformed cache or a missing key ends up here with nothing rendered; a
	    		   // later successful fetch still builds the grid.
	    		   e.printStackTrace();
	    		}
  				
  			}// fine if
	}
  	
	// OTTENIMENTO ALBUM
  	private void albumServerParsing()
  	{
  		// Runs on the AsyncTask worker thread, so it only fills fields and sets
  		// album_load_task_controller; views are touched later in onPostExecute.
  		album_jsonParser.resetParser();
  		List<NameValuePair> params = new ArrayList<NameValuePair>();
  	   	
  	   	// Lettura testo dal json catturato
  	   	album_json = album_jsonParser.makeHttpRequest("http://www.gallery-api.example/api/v1/YOUR_API_KEY/image_galleries/"+g.getId(), "GET", params, validation_value_album);
  	   
  	   	// Status codes read by onPostExecute: 3 means parsed, 1 means an error or an unparsable
  	   	// reply, and 4 means a null or "not-modified" reply. onPostExecute has no case for 4, so
  	   	// the current screen stays.
  	   	if(album_json != null && !album_json.equalsIgnoreCase("not-modified"))
  	   	{
  	   		if(album_json != null && !album_json.equalsIgnoreCase("errore"))
  	   		{
	  	    	Log.d("album JSON: ", "> " + album_json);
	  		   	
	  		   	try
	  		   	{
	  			   // Only fields change here; the cache file is rewritten later, on the UI thread,
	  			   // with this same text.
	  			   ris = new JSONObject(album_json);
	  			   if(ris != null)
	  			   {
		  			   //$ COSI PRENDE L'HASH E LO TRASFORMA IN UN OGGETTO 
		  			   JSONObject record = ris;
		  			   //OTTENGO I CAMPI DEL JSON
			    	   id = record.getString("id");
			    	   name = record.getString("name");
			    	   size = record.getString("size");
			    	   
			    	   JSONArray immagini = record.getJSONArray("image_assets_paths");
			    	   ArrayList<Photo> assetts = new ArrayList<Photo>();
			    	   for (int i = 0; i < immagini.length(); i++)
			    	   {
			    		   JSONObject nw = immagini.getJSONObject(i);
			    		   preview_url = nw.getString("preview");
			    		   fullsize_url = nw.getString("fullsize");
			    		   foto = new Photo(preview_url,fullsize_url);

			    		   assetts.add(i, foto);
					   }

			    	   album = new PhotoCollection(id, name, size, assetts);
			    	   album_load_task_controller = 3;
	  			   }// fine if esterno
	  			   else
	  			   {
	  				  Log.d("album : ", "null");
	  				  album_load_task_controller = 1;
	  			   }
	  		   	}// fine try
	  		   	catch (JSONException e)
	  		   	{
	  			   e.printStackTrace();
	  			   // A parse failure is handled like a server error, which also discards the
	  			   // stored validation value.
	  			   album_load_task_controller = 1;
	  		   	}
  	   		}// fine if
	    	else
	    		album_load_task_controller = 1;
  	   	}// fine if
  	   	else
  		   album_load_task_controller = 4;
  	}
  	
	// Inflatore
  	@SuppressLint("InflateParams")
	private void inflateUI(PhotoCollection pAlbum)
	{
  		// The header comes first, then one row view per group of photos. Everything is appended to
  		// scrollable_area, so a re-render must clear it first, as case 3 of onPostExecute does.
  		LayoutInflater header_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		View z = header_inflater.inflate(R.layout.gallery_personalizzata_t1_album_header_row, null);
  		
  		// Inizializzazione componenti interfaccia
  		AutoScrollingTextView title = (AutoScrollingTextView)z.findViewById(R.id.AutoScrollingTextView_personalizzata_t1_gallery_album_header_row_title);
  		title.setTypeface(Splash_t1.HELVETICA_BOLD);
  		TextView description = (TextView)z.findViewById(R.id.TextView_personalizzata_t1_gallery_album_header_row_description);
  		description.setTypeface(Splash_t1.HELVETICA_REGULAR);
  		TextView data = (TextView)z.findViewById(R.id.TextView_personalizzata_t1_gallery_album_header_row_data);
  		data.setTypeface(Splash_t1.HELVETICA_BOLD);
  		
  		// ATTRIBUZIONE VALORI AI COMPONENTI LAYOUT
  		if(!album.getName().equalsIgnoreCase(""))
  			title.setText(album.getName());
  		else
  			title.setVisibility(View.INVISIBLE);
  		// Example: size "12" shows the album_contains text, then 12, then the album_photo text,
  		// while "" or "0" shows album_no_photo. The count comes from the JSON size field, not from
  		// the number of assets.
  		if(album.getSize().equalsIgnoreCase("") || album.getSize().equalsIgnoreCase("0"))
  			description.setText(getResources().getString(R.string.album_no_photo));
  		else
  			description.setText(getResources().getString(R.string.album_contains)+" "+album.getSize()+" "+getResources().getString(R.string.album_photo));
  		
  		// The date comes from the intent's descriptor, not from the fetched JSON. setDate needs a
  		// value that contains at least one "-".
  		if(!g.getDate().equalsIgnoreCase(""))
  			data.setText(setDate(g.getDate()));
  		else
  			data.setVisibility(View.INVISIBLE);
  		
  		scrollable_area.addView(z);
  		
  		// screen_type is a resource, so its value can change with the device configuration:
  		// "default" gives three thumbnails per row, anything else gives four.
  		String screen = getResources().getString(R.string.screen_type);
  		
    		// CASE NORMALE
	    	if(screen.equalsIgnoreCase("default"))
	    	{
	    		// Example: 7 photos give rows of 3, 3 and 1. In the last row box2 and box3 are
	    		// made INVISIBLE, so they still take up their space in the row.
	    		ArrayList<ArrayList<Photo>> parts = chopped(album.getAssets(), 3);
	    		for (int c = 0; c < parts.size(); c++)
	    		{
	    			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			View v = inflater.inflate(R.layout.gallery_personalizzata_t1_detail_grid_item, null);
	    			
	    			RelativeLayout box1 = (RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t1_gallery_detail_grid_item_photo_box1);
	    			RelativeLayout box2 = (RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t1_gallery_detail_grid_item_photo_box2);
	    			RelativeLayout box3 = (RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t1_gallery_detail_grid_item_photo_box3);
	    			
	    			ImageView preview1 = (ImageView)v.findViewById(R.id.ImageView_personalizzata_t1_gallery_detail_grid_item_photo1);
	    			ImageView preview2 = (ImageView)v.findViewById(R.id.ImageView_personalizzata_t1_gallery_detail_grid_item_photo2);
	    			ImageView preview3 = (ImageView)v.findViewById(R.id.ImageView_personalizzata_t1_gallery_detail_grid_item_photo3);
	    		    
	    		    if(parts.get(c).size() > 0)
	    		    {
	    		    	// URLs that are null, empty or contain "missing.png" are not loaded, but
	    		    	// the box still opens the viewer when tapped.
	    		    	if(parts.get(c).get(0).getPreviewUrl() != null && !parts.get(c).get(0).getPreviewUrl().equalsIgnoreCase("") && !parts.get(c).get(0).getPreviewUrl().contains("missing.png"))
	    		    	{
	    		    		// The shared options cache thumbnails in memory and on disk, decode
	    		    		// them as RGB_565 and fade them in over 600 ms.
	    		    		ImageLoader.getInstance().displayImage(parts.get(c).get(0).getPreviewUrl(), preview1, options);
	    		    	}
	    		    	
	    		    	// Captured as final for the listener. indexOf maps the photo back to its
	    		    	// place in the full list; for example, row 2, slot 1 with three per row is
	    		    	// index 7.
	    		    	final Photo f = parts.get(c).get(0);
		    		    
		    		    box1.setOnClickListener(new OnClickListener()
		    			{
		    				@Override
		    				public void onClick(View v)
		    				{
		    					setIntentAndStart(album, album.getAssets().indexOf(f));
		    				}
		    		    });
		        	}
			        else
			        	box1.setVisibility(View.INVISIBLE);
	    		    
	    		    if(parts.get(c).size() > 1)
	    		    {
	    		    	if(parts.get(c).get(1).getPreviewUrl() != null && !parts.get(c).get(1).getPreviewUrl().equalsIgnoreCase("") && !parts.get(c).get(1).getPreviewUrl().contains("missing.png"))
	    		    	{
	    		    		ImageLoader.getInstance().displayImage(parts.get(c).get(1).getPreviewUrl(), preview2, options);
	    		    	}
	    		    	
	    		    	final Photo f = parts.get(c).get(1);
		    		    
		    		    box2.setOnClickListener(new OnClickListener()
		    			{
		    				@Override
		    				public void onClick(View v)
		    				{
		    					setIntentAndStart(album, album.getAssets().indexOf(f));
		    				}
		    		    });
		        	}
			        else
			        	box2.setVisibility(View.INVISIBLE);
	    		    
	    		    if(parts.get(c).size() > 2)
	    		    {
	    		    	if(parts.get(c).get(2).getPreviewUrl() != null && !parts.get(c).get(2).getPreviewUrl().equalsIgnoreCase("") && !parts.get(c).get(2).getPreviewUrl().contains("missing.png"))
	    		    	{
	    		    		ImageLoader.getInstance().displayImage(parts.get(c).get(2).getPreviewUrl(), preview3, options);
	    		    	}
	    		    	
	    		    	final Photo f = parts.get(c).get(2);
		    		    
		    		    box3.setOnClickListener(new OnClickListener()
		    			{
		    				@Override
		    				public void onClick(View v)
		    				{
		    					setIntentAndStart(album, album.getAssets().indexOf(f));
		    				}
		    		    });
		        	}
			        else
			        	box3.setVisibility(View.INVISIBLE);
				    
				    // Each row is a separately inflated grid item, appended below the previous
				    // one.
				    scrollable_area.addView(v);
				}
	    	}
	    	
	    	// ALTRI SCHERMI: quattro foto per riga
	    	else
	    	{
	    		// Works like the three-column branch with a fourth box. For example, 10 photos
	    		// give rows of 4, 4 and 2, and box3 and box4 are hidden in the last row.
	    		ArrayList<ArrayList<Photo>> parts = chopped(album.getAssets(), 4);
	    		for (int c = 0; c < parts.size(); c++)
	    		{
	    			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			View v = inflater.inflate(R.layout.gallery_personalizzata_t1_detail_grid_item, null);
	    			
	    			RelativeLayout box1 = (RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t1_gallery_detail_grid_item_photo_box1);
	    			RelativeLayout box2 = (RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t1_gallery_detail_grid_item_photo_box2);
	    			RelativeLayout box3 = (RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t1_gallery_detail_grid_item_photo_box3);
	    			RelativeLayout box4 = (RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t1_gallery_detail_grid_item_photo_box4);
	    			
	    			ImageView preview1 = (ImageView)v.findViewById(R.id.ImageView_personalizzata_t1_gallery_detail_grid_item_photo1);
	    			ImageView preview2 = (ImageView)v.findViewById(R.id.ImageView_personalizzata_t1_gallery_detail_grid_item_photo2);
	    			ImageView preview3 = (ImageView)v.findViewById(R.id.ImageView_personalizzata_t1_gallery_detail_grid_item_photo3);
	    			ImageView preview4 = (ImageView)v.findViewById(R.id.ImageView_personalizzata_t1_gallery_detail_grid_item_photo4);
	    		    
	    		    if(parts.get(c).size() > 0)
	    		    {
	    		    	if(parts.get(c).get(0).getPreviewUrl() != null && !parts.get(c).get(0).getPreviewUrl().equalsIgnoreCase("") && !parts.get(c).get(0).getPreviewUrl().contains("missing.png"))
	    		    	{
	    		    		ImageLoader.getInstance().displayImage(parts.get(c).get(0).getPreviewUrl(), preview1, options);
	    		    	}
	    		    	
	    		    	final Photo f = parts.get(c).get(0);
		    		    
		    		    box1.setOnClickListener(new OnClickListener()
		    			{
		    				@Override
		    				public void onClick(View v)
		    				{
		    					setIntentAndStart(album, album.getAssets().indexOf(f));
		    				}
		    		    });
		        	}
			        else
			        	box1.setVisibility(View.INVISIBLE);
	    		    
	    		    if(parts.get(c).size() > 1)
	    		    {
	    		    	if(parts.get(c).get(1).getPreviewUrl() != null && !parts.get(c).get(1).getPreviewUrl().equalsIgnoreCase("") && !parts.get(c).get(1).getPreviewUrl().contains("missing.png"))
	    		    	{
	    		    		ImageLoader.getInstance().displayImage(parts.get(c).get(1).getPreviewUrl(), preview2, options);
	    		    	}
	    		    	
	    		    	final Photo f = parts.get(c).get(1);
		    		    
		    		    box2.setOnClickListener(new OnClickListener()
		    			{
		    				@Override
		    				public void onClick(View v)
		    				{
		    					setIntentAndStart(album, album.getAssets().indexOf(f));
		    				}
		    		    });
		        	}
			        else
			        	box2.setVisibility(View.INVISIBLE);
	    		    
	    		    if(parts.get(c).size() > 2)
	    		    {
	    		    	if(parts.get(c).get(2).getPreviewUrl() != null && !parts.get(c).get(2).getPreviewUrl().equalsIgnoreCase("") && !parts.get(c).get(2).getPreviewUrl().contains("missing.png"))
	    		    	{
	    		    		ImageLoader.getInstance().displayImage(parts.get(c).get(2).getPreviewUrl(), preview3, options);
	    		    	}
	    		    	
	    		    	final Photo f = parts.get(c).get(2);
		    		    
		    		    box3.setOnClickListener(new OnClickListener()
		    			{
		    				@Override
		    				public void onClick(View v)
		    				{
		    					setIntentAndStart(album, album.getAssets().indexOf(f));
		    				}
		    		    });
		        	}
			        else
			        	box3.setVisibility(View.INVISIBLE);
	    		    
	    		    if(parts.get(c).size() > 3)
	    		    {
	    		    	if(parts.get(c).get(3).getPreviewUrl() != null && !parts.get(c).get(3).getPreviewUrl().equalsIgnoreCase("") && !parts.get(c).get(3).getPreviewUrl().contains("missing.png"))
	    		    	{
	    		    		ImageLoader.getInstance().displayImage(parts.get(c).get(3).getPreviewUrl(), preview4, options);
	    		    	}
	    		    	
	    		    	// The fourth slot exists only in this branch; with three per row, box4 is
	    		    	// never looked up.
	    		    	final Photo f = parts.get(c).get(3);
		    		    
		    		    box4.setOnClickListener(new OnClickListener()
		    			{
		    				@Override
		    				public void onClick(View v)
		    				{
		    					setIntentAndStart(album, album.getAssets().indexOf(f));
		    				}
		    		    });
		        	}
			        else
			        	box4.setVisibility(View.INVISIBLE);
				    
				    scrollable_area.addView(v);
				}
	    	}
	}
  	
  	/**
  	 * The whole collection and the start index go to the viewer, so it can page through every
  	 * photo starting from the tapped one. PhotoCollection must therefore be storable as an Intent
  	 * extra.
  	 */
  	private void setIntentAndStart(PhotoCollection pAlbum, int pPosition)
  	{
  		// Intent
  		Intent intent = new Intent(this, Gallery_t1_FullScreenViewerActivity.class);
  		
  		intent.putExtra("foto", pAlbum);
  		intent.putExtra("position", pPosition);

  		startActivity(intent);
  	}
  	
	// Dividimo le immagini in gruppi da L
  	static <T> ArrayList<ArrayList<T>> chopped(ArrayList<T> list, final int L)
  	{
		// Each subList is copied into its own ArrayList, so no row depends on the source list. L
		// must be positive; an empty list gives no rows, and the last row holds the remainder. For
		// example, N=7 and L=3 give [0,3), [3,6) and [6,7).
		ArrayList<ArrayList<T>> parts = new ArrayList<ArrayList<T>>();
		final int N = list.size();
		for (int i = 0; i < N; i += L)
		{
			parts.add(new ArrayList<T>(list.subList(i, Math.min(N, i + L))));
		}
		
		return parts;
  	}
  	
  	private String setDate(String pData)
  	{
  		// Example: "abc-07-zz" splits into abc, 07 and zz and returns "abc\nLug", the first part
  		// over an Italian month abbreviation. A month outside 01 to 12 returns the input
  		// unchanged; a value with no "-" makes index 1 throw.
  		String[] data_divisa = pData.split("-");
  		
  		if(data_divisa[1].equalsIgnoreCase("01"))
  			pData = data_divisa[0]+"\nGen";
  		else if(data_divisa[1].equalsIgnoreCase("02"))
  			pData = data_divisa[0]+"\nFeb";
  		else if(data_divisa[1].equalsIgnoreCase("03"))
  			pData = data_divisa[0]+"\nMar";
  		else if(data_divisa[1].equalsIgnoreCase("04"))
  			pData = data_divisa[0]+"\nApr";
  		else if(data_divisa[1].equalsIgnoreCase("05"))
  			pData = data_divisa[0]+"\nMag";
  		else if(data_divisa[1].equalsIgnoreCase("06"))
  			pData = data_divisa[0]+"\nGiu";
  		else if(data_divisa[1].equalsIgnoreCase("07"))
  			pData = data_divisa[0]+"\nLug";
  		else if(data_divisa[1].equalsIgnoreCase("08"))
  			pData = data_divisa[0]+"\nAgo";
  		else if(data_divisa[1].equalsIgnoreCase("09"))
  			pData = data_divisa[0]+"\nSet";
  		else if(data_divisa[1].equalsIgnoreCase("10"))
  			pData = data_divisa[0]+"\nOtt";
  		else if(data_divisa[1].equalsIgnoreCase("11"))
  			pData = data_divisa[0]+"\nNov";
  		else if(data_divisa[1].equalsIgnoreCase("12"))
  			pData = data_divisa[0]+"\nDic";
  		
  		return pData;
  	}
	
	// Gestione ActionBar
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// The Up arrow closes this screen rather than opening a parent activity; super is still
		// called for every item.
		switch (menuItem.getItemId())
		{
			case android.R.id.home :
				// Interrompimento catena
				finish();
				break;
		}
		
		return super.onOptionsItemSelected(menuItem);
	}
	
  	// CARICAMENTO ASINCRONO ALBUM CON PROGRESS BAR
  	class CaricaAlbum extends AsyncTask<String, String, String>
  	{
	   	@Override
	    protected void onPreExecute()
  		{
	   		super.onPreExecute();
	   		
	   		// The progress bar appears only when no cached album is already displayed.
	   		if(scrollable_area.getChildCount() == 0)
	   			pb.setVisibility(View.VISIBLE);
	   	}
	   	
	   	@Override
	   	protected String doInBackground(String... args)
	   	{
	   		// getting JSON string from URL
	   		albumServerParsing();
	   		
	   		return null;
	    }
	   	
	   	@Override
	   	protected void onPostExecute(String file_url)
	   	{
	   		// Skips all view and cache work if the activity is closing.
	   		if(!isFinishing())
	   		{
		   		if(pb.getVisibility() == View.VISIBLE)
	    			pb.setVisibility(View.GONE);
	   			
	   			switch (album_load_task_controller)
		   		{
			   		case 1 :
			   			// Dropping the validation value and its file makes the next request carry
			   			// an empty value. The cached JSON file is kept, and its grid stays on
			   			// screen.
			   			validation_value_album = "";
			   			album_validation_cache_file.delete();
	    			   
			   			Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			   			
			   			break;
			   		case 3 :
			   			// Clears the cached render so the header and rows are not added twice.
			   			scrollable_area.removeAllViews();
			    			  
			   			try
			   			{
			   				inflateUI(album);
			   			}
			   			catch(Exception e){}
			    			  
			   			// Scrittura dei dati nella cache
			   			fm.writeJSONToFile(album_json, getApplicationContext().getFilesDir()+"/"+getApplicationContext().getPackageName()+"/gallery_cache/", "album"+g.getUniqueAlbumCode()+".json");
			   			// Scrittura del valore di validazione
			   			validation_value_album = album_jsonParser.getValidationValue();
			   			// Both writes follow a successful parse, so the stored validation value
			   			// comes from the same request as the JSON cached just before it.
			   			fm.writeJSONToFile(validation_value_album, getApplicationContext().getFilesDir()+"/"+getApplicationContext().getPackageName()+"/gallery_cache/album"+g.getUniqueAlbumCode()+"/", "validation_album.bin");
			   			
			   			break;
		   		}
	   		}
	   	}
   }//fine classe download
  	
  	@Override 
	protected void onStart()
  	{
	   super.onStart();

	   // Paired with activityStop in onStop for analytics screen tracking; the pushed event text
	   // includes the section label in upper case.
	   EasyTracker.getInstance(this).activityStart(this);
		
	   TackerHelper.pushOpenScreenEvent(this, "La sezione "+getResources().getString(R.string.gallery_detail_section_label).toUpperCase()+" è stata appena aperta!");
  	}
	
	@Override
	protected void onStop()
	{
	   super.onStop();
	   
	   EasyTracker.getInstance(this).activityStop(this);
	   
	   // Mirrors the open event sent in onStart, with the same upper-cased section label.
	   TackerHelper.pushCloseScreenEvent(this, "La sezione "+getResources().getString(R.string.gallery_detail_section_label).toUpperCase()+" è stata appena chiusa!");
	}
}
