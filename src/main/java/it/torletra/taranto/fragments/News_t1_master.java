/*
 * Shows a pull-to-refresh list of news items, filling it first from a JSON file cached in app
 * storage and then, when online, from a background download. onCreateView builds the views and
 * calls init, which parses the cache into newsList and starts a CaricaNews task. The task's worker
 * thread runs newsServerParsing to fill tmp and set a result code, and onPostExecute applies that
 * code on the UI thread. A validation value saved beside the cache is sent with each request, and
 * a 'not-modified' reply leaves the list as it is. Tapping an item opens News_t1_detail with that
 * item as an extra.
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
import it.torletra.taranto.activities.News_t1_detail;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.adapters.NewsAdapter;
import it.torletra.taranto.models.News;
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

public class News_t1_master extends Fragment{
	/**
	 * Backing list handed to the adapter; it changes only on the UI thread, and each change is
	 * followed by notifyDataSetChanged.
	 */
	private List<News> newsList = new ArrayList<News>();
	// News parsed by CaricaNews; onPostExecute moves them into newsList on the UI thread.
	private List<News> tmp = new ArrayList<News>();
	private NewsAdapter adp;
	private PullToRefreshListView lw;
	private TextView sub_header;
	private TextView no_elem;
	private ProgressBar pb;
	boolean pauseOnScroll = true;
	boolean pauseOnFling = true;
	/**
	 * Value sent with each request and saved to validation_news.bin after an empty or full reply;
	 * init reads it back, sets it to empty when that file is missing, and a server error resets it
	 * to empty.
	 */
	private String validation_value_news;
	private File news_validation_cache_file;
	private File news_cache_file;
	/**
	 * Raw text last read from the cache or downloaded; case 3 of onPostExecute writes this same
	 * string back to news.json.
	 */
	String news_json;
	//JSONParser
	JSONParser news_jsonParser = new JSONParser();
	//JSONArray
	JSONArray ris = null;
	//WorkAsync
	CaricaNews news_load_task;
	/**
	 * Result code written by newsServerParsing on the worker thread and read by onPostExecute; see
	 * newsServerParsing for the meaning of each value.
	 */
	int news_load_task_controller;
	//SimpleDateFormat
	SimpleDateFormat dateFormatter;
	Context context;
	//JSONTag
		String id;
		String title;
		String description;
		String cover_url;
		String cover_preview_url;
		String date;
		String external_link;
		
		private ConnectionChecker ck;
		private FileManager fm;
		
		/**
		 * Keeps the given context. When the system rebuilds the fragment through its no-argument
		 * constructor, this field stays null and onCreateView falls back to the container's
		 * context.
		 */
		public static News_t1_master newInstance(Context mCtx){
			News_t1_master newsMaster = new News_t1_master();
			newsMaster.context = mCtx;
			return newsMaster;
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if(context == null){
				context = container.getContext();				
			}
			ck = new ConnectionChecker(context.getApplicationContext());
			fm = new FileManager();
			View v = inflater.inflate(R.layout.news_personalizzata_t1_activity_master , container, false);
			lw = (PullToRefreshListView)v.findViewById(R.id.PullToRefreshListView_personalizzata_t1_news_master_list);
			// Image loading is paused while the list scrolls or flings, because both flags are
			// true.
			lw.setOnScrollListener(new PauseOnScrollListener(
					ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
			adp = new NewsAdapter(newsList, context.getApplicationContext());
			lw.setAdapter(adp);
			lw.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Offline, the refresh indicator is closed at once; online, it stays open
					// until onPostExecute calls onRefreshComplete.
					if(ck.isConnectingToInternet())
					caricaNews();
					else
						lw.onRefreshComplete();
			}
			});
			lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// the pull-to-refresh header takes position 0
					News e = adp.getItem(position-1);
		  			setIntentAndStart(e);  			
		  			
				}
			});
		
			sub_header = (TextView)lw.findViewById(R.id.pull_to_refresh_sub_text);
			sub_header.setTypeface(Splash_t1.HELVETICA_REGULAR);
			no_elem = (TextView) v.findViewById(R.id.TextView_personalizzata_t1_news_master_no_elem);
			no_elem.setTypeface(Splash_t1.HELVETICA_BOLD);
			no_elem.setVisibility(View.GONE);
			pb = (ProgressBar) v.findViewById(R.id.ProgressBar_personalizzata_t1_news_master_progressBar1);
			pb.setIndeterminate(true);
			pb.setVisibility(View.GONE);
			
			// init needs ck, fm, adp and no_elem set above, since it may parse the cache, notify
			// the adapter and show the no-items label.
			init();
			
			return v;
		}
		
	    private void setIntentAndStart(News pNews) {
	       	  Intent intent = new Intent(context.getApplicationContext(), News_t1_detail.class);
	          intent.putExtra("news_item", pNews);
	          startActivity(intent);
		}

		private void init(){
			
			// Both cache files live under filesDir/<package name>/news_cache, the same folder
			// onPostExecute writes to.
			news_validation_cache_file = new File(context.getApplicationContext().getFilesDir()+"/"+ context.getApplicationContext().getPackageName()+"/news_cache/validation_news.bin");
			if(!news_validation_cache_file.exists()){
				validation_value_news = "";
			}else{
				validation_value_news = fm.readJSONFromFile(news_validation_cache_file);
			}
			news_cache_file = new File(context.getApplicationContext().getFilesDir()+"/"+ context.getApplicationContext().getPackageName()+"/news_cache/news.json");			
			
			// Without a cache, nothing is shown until a download finishes; with one, cached items
			// appear first and a download then refreshes them.
			if(!news_cache_file.exists()){  
					// se non esiste il file di cache lo ricarico per forza
						if(ck.isConnectingToInternet())
						caricaNews();
			}else{
				 if (news_cache_file.exists()){
					 newsLocalParsing();
					 adp.notifyDataSetChanged();
				 	 if(ck.isConnectingToInternet())
					 caricaNews();
				 }
				
			}
			
		}
		
		/**
		 * Each call makes a new task, because an AsyncTask can be executed only once; the field
		 * keeps the latest task for onDestroy.
		 */
		private void caricaNews(){
			news_load_task = new CaricaNews();
			news_load_task.execute("");
		}
		
		  private void newsLocalParsing() {							
				news_json = fm.readJSONFromFile(news_cache_file);
				// These three words are markers, not JSON. onPostExecute writes 'lista_vuota'
				// after an empty reply, so the next start shows the no-items label without
				// parsing.
				if( news_json!=null && !news_json.equalsIgnoreCase("sezione_vuota") && !news_json.equalsIgnoreCase("lista_vuota") && !news_json.equalsIgnoreCase("errore")){
				try {
						ris = new JSONArray(news_json);
					if(ris!=null){									
						
							// A view built again for this instance reads the cache again, so the
							// list is emptied first.
							newsList.clear();
							for (int i = 0; i < ris.length(); i++) {
								JSONObject nw = ris.getJSONObject(i);
								
						        id = nw.getString("id");
						        title = nw.getString("title");
						        description = nw.getString("description");
						        cover_url = nw.getString("cover_url");
						        cover_preview_url = nw.getString("cover_preview_url");
						        date = nw.getString("date");
						        external_link = nw.getString("external_link");
						        News news = new News(id,title,description,cover_url,cover_preview_url,date,external_link);
						        newsList.add(i, news);
							}	
						}  else {
							 Log.d("gallery_list : ","null");
					 }
					} catch (JSONException e) {
						e.printStackTrace();
						}

				
				}else{
					no_elem.setVisibility(View.VISIBLE);
				}
				
				
		}
		
		  /**
		   * Runs on the CaricaNews worker thread. It only fills tmp and sets
		   * news_load_task_controller: 1 error, 2 empty list, 3 new data, 4 not modified. All view
		   * and file updates wait for onPostExecute, where the adapter is also notified.
		   */
		  public void newsServerParsing() {	
			  	news_jsonParser.resetParser();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The stored validation value goes with the request. A 'not-modified' reply sets
				// code 4 and leaves tmp untouched.
				news_json = news_jsonParser.makeHttpRequest("http://www.appserver.example/api/v1/YOUR_APP_ID/infos", "GET", params, validation_value_news /*put the validation value*/); 
				if(news_json!=null && !news_json.equalsIgnoreCase("not-modified")){
					if(news_json!=null && !news_json.equalsIgnoreCase("errore")){
						// Text of three characters or fewer counts as an empty list: an empty
						// array '[]' is two characters long and gives code 2.
						if(news_json.length() > 3){
							try {
								ris = new JSONArray(news_json);
							if(ris!=null){									
								
								// tmp is cleared first so a second download does not append to the
								// first; newsList is left alone here.
								tmp.clear();
									for (int i = 0; i < ris.length(); i++) {
										JSONObject nw = ris.getJSONObject(i);
												
								        	id = nw.getString("id");
								        	title = nw.getString("title");
									        description = nw.getString("description");
									        cover_url = nw.getString("cover_url");
									        cover_preview_url = nw.getString("cover_preview_url");
									        date = nw.getString("date");
									        external_link = nw.getString("external_link");
									        News news = new News(id,title,description,cover_url,cover_preview_url,date,external_link);
									        tmp.add(i, news);
									}   
									news_load_task_controller = 3;							
								} else {
										Log.d("gallery_LIST : ","null");
										news_load_task_controller = 1;
								}	
							} catch (JSONException e) {
								e.printStackTrace();		
								news_load_task_controller = 1;
							
							}
						}						
						else { //messaggio vuoto, pulisco l'elenco
							news_load_task_controller = 2;	
						}
						
					} else {
						news_load_task_controller = 1;	
					}	  	
				} else {
					
					news_load_task_controller = 4;	
				}	
            	
		}
		
		 @Override
			public void onDestroy() {
				// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
				// late result does not reach the views.
				if (news_load_task != null && news_load_task.getStatus() == AsyncTask.Status.RUNNING)
					news_load_task.cancel(true);
				
				// Removes FileManager's sharing folder for this package each time the fragment is
				// destroyed.
				fm.RemoveSharingDir(context.getApplicationContext().getPackageName());
				      
				super.onDestroy();
			}

	@SuppressLint("SimpleDateFormat")
	class CaricaNews extends AsyncTask<String,String,String> {

			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The spinner is shown only when the list is empty, that is, when no cached items
				// were loaded.
				if(newsList.isEmpty()){
					no_elem.setVisibility(View.GONE);
					pb.setVisibility(View.VISIBLE);
				}				
			}
			
				/**
				 * Download and parse the news list
				 * */
				
				@Override
				protected String doInBackground(String... args) {	
					newsServerParsing();
												
					return null;
				}
				
				
				@Override
				protected void onPostExecute(String file_url) {					
					// If the fragment is no longer attached, the result is dropped: no view, list
					// or cache file is updated.
					if(isAdded()){
				    	if(pb.getVisibility() == View.VISIBLE)
							pb.setVisibility(View.GONE);
					
				    	switch (news_load_task_controller) {
						// On an error, the validation value and its file are dropped, so the next
						// request goes out with the same empty value used when no file exists. The
						// list keeps its current items.
						case 1: // errore
							lw.onRefreshComplete();													
							validation_value_news = "";
							news_validation_cache_file.delete();
							Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();						    	
							break;
						case 2: // lista vuota
							if(!no_elem.isShown()){
								no_elem.setVisibility(View.VISIBLE);
							}
							// The sub-header shows when this reply arrived, using the default time
							// zone and locale.
							dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
							dateFormatter.setLenient(false);
							dateFormatter.setTimeZone(TimeZone.getDefault());
							
							sub_header.setText(dateFormatter.format(new Date())); 
							lw.onRefreshComplete();						    	
							// The 'lista_vuota' marker replaces the cache, so newsLocalParsing
							// shows the no-items label on the next start.
							fm.writeJSONToFile("lista_vuota", context.getApplicationContext().getFilesDir()+"/"+ context.getApplicationContext().getPackageName()+"/news_cache/", "news.json");																
							validation_value_news = news_jsonParser.getValidationValue();
							fm.writeJSONToFile(validation_value_news, context.getApplicationContext().getFilesDir()+"/"+ context.getApplicationContext().getPackageName()+"/news_cache/", "validation_news.bin");
							newsList.clear();
							adp.notifyDataSetChanged();	 
							break;
						case 3: // tutto apposto
							if(no_elem.isShown())
								no_elem.setVisibility(View.GONE);
							
							dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
							dateFormatter.setLenient(false);
							dateFormatter.setTimeZone(TimeZone.getDefault());
							
							sub_header.setText(dateFormatter.format(new Date())); 
							lw.onRefreshComplete();						    	
							fm.writeJSONToFile(news_json, context.getApplicationContext().getFilesDir()+"/"+ context.getApplicationContext().getPackageName()+"/news_cache/", "news.json"); 																
							// The validation value from this response is kept in memory and on
							// disk, and it is sent with the next request.
							validation_value_news = news_jsonParser.getValidationValue();
							fm.writeJSONToFile(validation_value_news, context.getApplicationContext().getFilesDir()+"/"+ context.getApplicationContext().getPackageName()+"/news_cache/", "validation_news.bin");
							newsList.clear();
							// The items in tmp are copied into newsList rather than shared, so the
							// next download can clear tmp without emptying the adapter's list.
							newsList.addAll(tmp);
							adp.notifyDataSetChanged();	 
							break;
						case 4: //not-modified
							lw.onRefreshComplete();						    	
							// With no cache and no change on the server, the list is still empty,
							// so the label is shown.
							if(newsList.isEmpty())
								no_elem.setVisibility(View.VISIBLE);
							break;
								
						default:
							break;
						}
					} 
				    
				}				
			}

		}
