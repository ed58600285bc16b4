/*
 * Shows the documents catalog as a pull-to-refresh grid of PDF tiles, drawing first from a cached
 * JSON file and then from the server. init reads the cached validation value and doc.json, fills
 * the grid through localParsing and fillUI, then starts CaricaDocumenti, whose background
 * serverParsing refills documentList and sets load_doc_task_controller; its onPostExecute uses
 * that code to rebuild the grid, rewrite the cache files and start RemoveInvalidPdf. Tapping a
 * tile opens a stored PDF in MuPDFActivity or, when online and no download is running (the static
 * MainActivity.stiamo_scaricando flag), starts DownloadDoc. DownloadDoc writes into DocsTemp and
 * moves the file into Docs only when its length matches. documentList is written on background
 * threads and read on the UI thread.
 */
package it.torletra.taranto.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdflib.MuPDFActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.torletra.taranto.MainActivity;
import it.torletra.taranto.R;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.models.Document;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.utils.JSONParser;
import it.torletra.taranto.widgets.AutoScrollingTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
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
 * Fragment that owns the grid, its cache files under filesDir/<package>/documents_cache and the
 * three background tasks that load, clean up and download.
 */
public class Documenti_t4_master extends Fragment {

	/**
	 * Both are set only by newInstance; onCreateView reads the action bar's custom view to find
	 * the download widgets, so the fragment must be built through newInstance.
	 */
	private Context ctx;
	private ActionBar ab;

	/**
	 * Filled by localParsing or serverParsing, laid out by fillUI and used by RemoveInvalidPdf to
	 * decide which downloaded files to keep.
	 */
	private List<Document> documentList = new ArrayList<Document>();
	JSONParser jsonParser_doc = new JSONParser();
	/**
	 * Catalog endpoint queried with GET by serverParsing.
	 */
	private static final String doc_url = "http://www.platform.example/api/v1/YOUR_APP_ID/catalogs";
	/**
	 * Holds the array most recently parsed by localParsing or serverParsing.
	 */
	JSONArray ris = null;
	

	private TextView error, sub_header;
	private ProgressBar pb;
	
	/**
	 * Scratch fields overwritten for each JSON element; doc_json also keeps the raw response,
	 * which case 3 of CaricaDocumenti writes to doc.json.
	 */
	String id,name,pdf_url,cover_url,size,doc_json;
	private LinearLayout row;
	private Document d;
	private DisplayImageOptions options;
	
	private ConnectionChecker ck;
	
	/**
	 * Each field holds the most recently started task of its kind; a new start replaces the
	 * reference.
	 */
	CaricaDocumenti load_doc_task;
	RemoveInvalidPdf caching_pdf_task;
	DownloadDoc download_doc_task;
	
	private SimpleDateFormat dateFormatter;
	private PullToRefreshScrollView pp_scroll;
	
	private AutoScrollingTextView title_download;
	private LinearLayout download_area;
	private ProgressBar download_progress;
	private ImageView cancel;
	
	// result of serverParsing: 1 = error, 2 = empty list, 3 = new data, 4 = not modified
	private int load_doc_task_controller;
	
	/**
	 * The value read from validation.bin is sent with every catalog request; it is empty when the
	 * file is missing and is reset to empty, with the file deleted, after a server error.
	 */
	private File doc_caching_file;
	private File validation_caching_file;
	private String validation_value;
	private FileManager fm;
	
	/**
	 * Factory that stores the context and action bar on the new fragment.
	 */
	public static Documenti_t4_master newInstance(Context pContext, ActionBar pAbs) {
		Documenti_t4_master documenti_t4_master = new Documenti_t4_master();
		documenti_t4_master.ctx = pContext;
		documenti_t4_master.ab = pAbs;
		return documenti_t4_master;
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
			Bundle savedInstanceState) {

		// Falls back to the container's context when the factory was given none.
		if (this.ctx == null) {
			this.ctx = pContainer.getContext();
		}
		
		this.fm = new FileManager();
		
		this.ck = new ConnectionChecker(this.ctx);
		
		// Covers are cached in memory and on disk, decoded as RGB_565 (two bytes per pixel instead
		// of four) and faded in over 600 ms.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(600)).build();
		
		View view = pInflater.inflate(R.layout.documenti_personalizzata_t4_activity_master,
				pContainer, false);
		
		// The download bar lives in the action bar's custom view, not in this fragment's layout,
		// so these lookups depend on ab having that custom view.
		this.download_area=(LinearLayout)this.ab.getCustomView().findViewById(R.id.LinearLayout_personalizzata_t1_ab_download_area);
    	this.title_download=(AutoScrollingTextView)this.ab.getCustomView().findViewById(R.id.AutoScrollingTextView_personalizzata_t1_ab_download_title); 
    	this.download_progress=(ProgressBar)this.ab.getCustomView().findViewById(R.id.ProgressBar_personalizzata_t1_ab_download_progress_bar);
		this.cancel=(ImageView)this.ab.getCustomView().findViewById(R.id.ImageView_personalizzata_t1_ab_cancel_download_btn);
		
		this.pp_scroll=(PullToRefreshScrollView)view.findViewById(R.id.PullToRefreshScrollView_personalizzata_t1_documenti_master_scoll);
		
		// Offline, the refresh spinner is ended at once; online, CaricaDocumenti.onPostExecute
		// ends it in each of its result cases.
		this.pp_scroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if(ck.isConnectingToInternet()) {
					caricaDocumenti();
				}else {
					pp_scroll.onRefreshComplete();
				}
			}
		});
		
		// The pull header's sub text shows when the catalog was last received (cases 2 and 3).
		this.sub_header=(TextView)this.pp_scroll.findViewById(R.id.pull_to_refresh_sub_text);
		this.sub_header.setTypeface(Splash_t1.HELVETICA_BOLD);
		
		this.row=(LinearLayout)view.findViewById(R.id.LinearLayout_personalizzata_t1_documenti_master_scrollable_area);
		
		this.pb=(ProgressBar)view.findViewById(R.id.ProgressBar_personalizzata_t1_documenti_master_pb);
		// The centre spinner stays hidden here; CaricaDocumenti.onPreExecute shows it only while
		// the grid is empty.
		this.pb.setIndeterminate(true);
		this.pb.setVisibility(View.GONE);
		
		this.error=(TextView)view.findViewById(R.id.TextView_personalizzata_t1_documenti_master_no_elem);
		this.error.setTypeface(Splash_t1.HELVETICA_BOLD);
		this.error.setVisibility(View.GONE);
		
		// Runs after every view is found, because localParsing calls fillUI, which adds rows to
		// row and may show error.
		init();
		
		return view;
	}
	
	/**
	 * Started only after a server load has replaced documentList, so the cleanup compares files
	 * against the fresh list.
	 */
	private void cachingPdf() {
		
		this.caching_pdf_task=new RemoveInvalidPdf();
		this.caching_pdf_task.execute("");
	}
	
	@Override
	public void onDestroy() {
		
		// Only the catalog load is cancelled here; a running download or cleanup continues.
		if(this.load_doc_task!=null && this.load_doc_task.getStatus()==AsyncTask.Status.RUNNING) {
			this.load_doc_task.cancel(true);
		}
		
		super.onDestroy();
	}
	
	private void init() {
		
		// Both cache files live under filesDir/<package>/documents_cache.
		this.validation_caching_file=new File(this.ctx.getApplicationContext().getFilesDir()+"/"+this.ctx.getApplicationContext().getPackageName()+"/documents_cache/validation.bin");

		if(!this.validation_caching_file.exists()) {
			this.validation_value="";
		}else {
			this.validation_value=this.fm.readJSONFromFile(this.validation_caching_file);
		}
		
        this.doc_caching_file=new File(this.ctx.getApplicationContext().getFilesDir()+"/"+this.ctx.getApplicationContext().getPackageName()+"/documents_cache/doc.json");
		
		// Without a cache the grid stays empty until the server answers, and nothing is shown
		// offline; with a cache the stored list appears first and is then refreshed when online.
		if(!this.doc_caching_file.exists()) {
			if(this.ck.isConnectingToInternet()) {
				caricaDocumenti();
			}
		}else {
			localParsing();
			if(this.ck.isConnectingToInternet()) {
				caricaDocumenti();
			}
		}
	}
	
	/**
	 * Each call creates a new task, because an AsyncTask instance can be executed only once.
	 */
	public void caricaDocumenti() {


		this.load_doc_task = new CaricaDocumenti();

		load_doc_task.execute("");
	}
	
	/**
	 * Reads doc.json on the UI thread; the markers "sezione_vuota" and "lista_vuota" (the latter
	 * written by case 2 of CaricaDocumenti), or an unreadable file, show the empty message instead
	 * of the grid.
	 */
	public void localParsing() {
		
		this.doc_json= this.fm.readJSONFromFile(this.doc_caching_file);
		
		if(this.doc_json==null || this.doc_json.equalsIgnoreCase("sezione_vuota") || this.doc_json.equalsIgnoreCase("lista_vuota")) {
			this.error.setVisibility(View.VISIBLE);
		}else {
			
			try {
				ris = new JSONArray(this.doc_json);

				if (ris != null) {
					// A view created again keeps this list: the cache replaces what it holds.
					documentList.clear();

					for (int i = 0; i < ris.length(); i++) {
						JSONObject nw = ris.getJSONObject(i);

						id = nw.getString("id");
						name = nw.getString("name");
						pdf_url = nw.getString("pdf_url");
						cover_url = nw.getString("cover_url");
						size = nw.getString("pdf_file_size");

						this.d = new Document();
						this.d.setId(id);
						this.d.setTitle(name);
						// pdf_url is a path that is appended to the host. For example, id "7" and
						// pdf_url "/files/12/guide.pdf" give the local file name "7_guide.pdf", so
						// two documents with the same base name get different files.
						this.d.setPdfUrl("http://www.platform.example" + pdf_url);
						String[] pdfFileName = pdf_url.split("/");
						this.d.setPdfFileName(
								this.d.getId() + "_" + pdfFileName[pdfFileName.length - 1]);
						this.d.setCoverUrl("http://www.platform.example" + cover_url);
						// The size string is parsed as a number; size() later formats it as
						// kilobytes.
						this.d.setPdfSize(Double.valueOf(size));

						// Inserting at i right after clear() appends the documents in server
						// order.
						documentList.add(i, this.d);
					}

					try {
						// A failure while building the grid is only logged, so the cached list
						// stays in documentList.
						fillUI();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Log.d("NEWSLETTER_LIST : ", "null");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the CaricaDocumenti worker thread and touches no views; it reports through
	 * load_doc_task_controller: null or "not-modified" gives 4, "errore" gives 1, a parsable array
	 * longer than 3 characters gives 3, a parse failure gives 1, and anything shorter, such as
	 * "[]", gives 2 with the list cleared.
	 */
	public void serverParsing() {
		
		// The parser is reset before each request so that no state is left from the previous call.
		jsonParser_doc.resetParser();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// The stored validation value goes with the request; an answer of "not-modified" leaves
		// the current list and cache untouched.
		this.doc_json = jsonParser_doc.makeHttpRequest(doc_url, "GET", params, this.validation_value);
		
		if(this.doc_json==null || this.doc_json.equalsIgnoreCase("not-modified")) {
			this.load_doc_task_controller=4;
		}else {
			if(this.doc_json==null || this.doc_json.equalsIgnoreCase("errore")) {
				this.load_doc_task_controller=1;
			}else {
				// An empty array "[]" has length 2, so it goes to the empty-list branch below.
				if(this.doc_json.length()>3) {
					try {
						ris = new JSONArray(this.doc_json);

						if (ris != null) {
							// If an element fails to parse, the list keeps the elements read
							// before it and the result is 1.
							documentList.clear();

							for (int i = 0; i < ris.length(); i++) {
								JSONObject nw = ris.getJSONObject(i);

								id = nw.getString("id");
								name = nw.getString("name");
								pdf_url = nw.getString("pdf_url");
								cover_url = nw.getString("cover_url");
								size = nw.getString("pdf_file_size");

								this.d = new Document();
								this.d.setId(id);
								this.d.setTitle(name);
								this.d.setPdfUrl("http://www.platform.example" + pdf_url);
								String[] pdfFileName = pdf_url.split("/");
								this.d.setPdfFileName(
										this.d.getId() + "_" + pdfFileName[pdfFileName.length - 1]);
								this.d.setCoverUrl("http://www.platform.example" + cover_url);
								this.d.setPdfSize(Double.valueOf(size));

								documentList.add(i, this.d);
							}
							this.load_doc_task_controller=3;
						} else {
							Log.d("NEWSLETTER_JSON : ", "null");
							this.load_doc_task_controller=1;
						}

					} catch (JSONException e) {
						e.printStackTrace();
						this.load_doc_task_controller=1;
					}
				}else {
					this.load_doc_task_controller=2;
					this.documentList.clear();
				}
			}
		}
	}
	
	/**
	 * Appends one inflated row per chunk of documentList to row without clearing it, so callers
	 * must remove old rows first. A "default" screen_type puts 2 tiles in a row and any other
	 * value puts 3. For example, 5 documents on the default layout give rows of 2, 2 and 1, and
	 * the last row's second tile is made invisible.
	 */
	@SuppressLint({ "InflateParams", "DefaultLocale" })
	private void fillUI() {
		
		String screen=getResources().getString(R.string.screen_type);
		
		if(screen.equalsIgnoreCase("default")) {
		
			// Two documents per row on this layout.
			List<List<Document>> parts=this.chopped(documentList,2);
		
			for(int c=0;c<parts.size();c++) {
			
				// Inflated with no parent; the row is attached by row.addView at the end of the
				// loop.
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v=inflater.inflate(R.layout.documenti_personalizzata_t4_grid_item, null);
			
				RelativeLayout doc1=(RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t4_documenti_grid_item_doc1);
				RelativeLayout doc2=(RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t4_documenti_grid_item_doc2);
			
				AutoScrollingTextView doc1_title=(AutoScrollingTextView)v.findViewById(R.id.AutoScrollingTextView_personalizzata_t4_documenti_grid_item_title_doc1);
				doc1_title.setTypeface(Splash_t1.HELVETICA_BOLD);
				AutoScrollingTextView doc2_title=(AutoScrollingTextView)v.findViewById(R.id.AutoScrollingTextView_personalizzata_t4_documenti_grid_item_title_doc2);
				doc2_title.setTypeface(Splash_t1.HELVETICA_BOLD);
			
				ImageView doc_1_preview=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_preview1);
				ImageView doc_2_preview=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_preview2);
				
				final ImageView doc_1_ceck=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_check1);
				final ImageView doc_2_ceck=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_check2);
			
				TextView doc1_size=(TextView)v.findViewById(R.id.TextView_personalizzata_t4_documenti_grid_item_size_doc1);
				doc1_size.setTypeface(Splash_t1.HELVETICA_REGULAR);
				TextView doc2_size=(TextView)v.findViewById(R.id.TextView_personalizzata_t4_documenti_grid_item_size_doc2);
				doc2_size.setTypeface(Splash_t1.HELVETICA_REGULAR);
			
				// The first tile exists only if the chunk has at least one document.
				if(parts.get(c).size()>0) {
				
					final Document pdf1=parts.get(c).get(0);
				
					doc1_title.setText(pdf1.getTitle());
				
					// Without a usable cover, the image set in the layout stays in place.
					if(pdf1.getCover()!=null && !pdf1.getCover().equalsIgnoreCase("") && !pdf1.getCover().contains("missing.png")) {
						ImageLoader.getInstance().displayImage(pdf1.getCover(),doc_1_preview, options);
					}
				
					doc1_size.setText(this.size(pdf1.getSize()));
				
					// The check mark shows that a downloaded copy exists in Docs under the
					// document's file name.
					File w=new File(this.ctx.getApplicationContext().getFilesDir()+"/"+this.ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/"+pdf1.getPdfFileName());
					if(w.exists()) {
						doc_1_ceck.setVisibility(View.VISIBLE);
					}else {
						doc_1_ceck.setVisibility(View.GONE);
					}
				
					doc1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View pV) {
							// The path is checked again at click time, so a download that finished
							// after the grid was drawn opens directly.
							File pdf=new File(ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/"+pdf1.getPdfFileName());
							
							if(pdf.exists()) {
								
								Uri u = null;
								u=Uri.fromFile(pdf);
							
								if(u!=null) {
									Intent intent = new Intent(ctx.getApplicationContext(), MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(u);
									startActivity(intent);
								}
							}else {
								// A new download starts only when online and when no download is
								// flagged as running anywhere in the app; while one runs, a tap on
								// a missing file does nothing.
								if(!pdf.exists() && ck.isConnectingToInternet() && !MainActivity.stiamo_scaricando) {
				
									download_area.setVisibility(View.VISIBLE);
      
									title_download.setText("Download di "+pdf1.getTitle().toUpperCase()+".pdf");
										
									// The cancel button is rebound for each download; it cancels
									// whichever task download_doc_task refers to, clears the
									// shared flag and hides the bar.
									cancel.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											download_doc_task.cancel(true);
											MainActivity.stiamo_scaricando=false;
											download_progress.setProgress(0);
											download_area.setVisibility(View.GONE);
										}
												
									});
										
									// The tile's check icon is handed to the task so onPostExecute
									// can show it once the file is in place.
									download_doc_task=new DownloadDoc(pdf1,doc_1_ceck);
										
									// The flag is raised before execute, so a second tap cannot
									// start another download.
									MainActivity.stiamo_scaricando=true;
									download_doc_task.execute(pdf1.getPdfUrl());
								}else {
									if(!pdf.exists() && !ck.isConnectingToInternet()){
										Toast.makeText(ctx.getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
				
					});
				}else {
					// INVISIBLE rather than GONE keeps the tile's space, so a short last row keeps
					// its column alignment.
					doc1.setVisibility(View.INVISIBLE);
				}
			
				// The second tile uses the same open-or-download logic as the first.
				if(parts.get(c).size()>1) {
				
					final Document pdf2=parts.get(c).get(1);
				
					doc2_title.setText(pdf2.getTitle());
				
					if(pdf2.getCover()!=null && !pdf2.getCover().equalsIgnoreCase("") && !pdf2.getCover().contains("missing.png")) {
						ImageLoader.getInstance().displayImage(pdf2.getCover(),doc_2_preview, options);
					}
				
					doc2_size.setText(this.size(pdf2.getSize()));
				
					File w=new File(this.ctx.getApplicationContext().getFilesDir()+"/"+this.ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/"+pdf2.getPdfFileName());
					if(w.exists()) {
						doc_2_ceck.setVisibility(View.VISIBLE);
					}else {
						doc_2_ceck.setVisibility(View.GONE);
					}
				
					doc2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View pV) {
							File pdf=new File(ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/"+pdf2.getPdfFileName());
							
							if(pdf.exists()) {
								
								Uri u = null;
								u=Uri.fromFile(pdf);
							
								if(u!=null) {
									Intent intent = new Intent(ctx.getApplicationContext(), MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(u);
									startActivity(intent);
								}
							}else {
								if(!pdf.exists() && ck.isConnectingToInternet() && !MainActivity.stiamo_scaricando) {
				
									download_area.setVisibility(View.VISIBLE);
      
									title_download.setText("Download di "+pdf2.getTitle().toUpperCase()+".pdf");
										
									cancel.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											download_doc_task.cancel(true);
											MainActivity.stiamo_scaricando=false;
											download_progress.setProgress(0);
											download_area.setVisibility(View.GONE);
										}
												
									});
										
									download_doc_task=new DownloadDoc(pdf2,doc_2_ceck);
										
									MainActivity.stiamo_scaricando=true;
									download_doc_task.execute(pdf2.getPdfUrl());
								}else {
									if(!pdf.exists() && !ck.isConnectingToInternet()){
										Toast.makeText(ctx.getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
				
					});
				}else {
					// A chunk with one document leaves this slot empty but still sized.
					doc2.setVisibility(View.INVISIBLE);
				}
			
				row.addView(v);
			}
		}else {
			
			// Three documents per row on non-default layouts; the same grid item layout is
			// expected to hold a third tile.
			List<List<Document>> parts=this.chopped(documentList,3);
			
			for(int c=0;c<parts.size();c++) {
			
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v=inflater.inflate(R.layout.documenti_personalizzata_t4_grid_item, null);
			
				RelativeLayout doc1=(RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t4_documenti_grid_item_doc1);
				RelativeLayout doc2=(RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t4_documenti_grid_item_doc2);
				RelativeLayout doc3=(RelativeLayout)v.findViewById(R.id.RelativeLayout_personalizzata_t4_documenti_grid_item_doc3);
			
				AutoScrollingTextView doc1_title=(AutoScrollingTextView)v.findViewById(R.id.AutoScrollingTextView_personalizzata_t4_documenti_grid_item_title_doc1);
				doc1_title.setTypeface(Splash_t1.HELVETICA_BOLD);
				AutoScrollingTextView doc2_title=(AutoScrollingTextView)v.findViewById(R.id.AutoScrollingTextView_personalizzata_t4_documenti_grid_item_title_doc2);
				doc2_title.setTypeface(Splash_t1.HELVETICA_BOLD);
				AutoScrollingTextView doc3_title=(AutoScrollingTextView)v.findViewById(R.id.AutoScrollingTextView_personalizzata_t4_documenti_grid_item_title_doc3);
				doc3_title.setTypeface(Splash_t1.HELVETICA_BOLD);
			
				ImageView doc_1_preview=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_preview1);
				ImageView doc_2_preview=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_preview2);
				ImageView doc_3_preview=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_preview3);
				
				final ImageView doc_1_ceck=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_check1);
				final ImageView doc_2_ceck=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_check2);
				final ImageView doc_3_ceck=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t4_documenti_grid_item_check3);
			
				TextView doc1_size=(TextView)v.findViewById(R.id.TextView_personalizzata_t4_documenti_grid_item_size_doc1);
				doc1_size.setTypeface(Splash_t1.HELVETICA_REGULAR);
				TextView doc2_size=(TextView)v.findViewById(R.id.TextView_personalizzata_t4_documenti_grid_item_size_doc2);
				doc2_size.setTypeface(Splash_t1.HELVETICA_REGULAR);
				TextView doc3_size=(TextView)v.findViewById(R.id.TextView_personalizzata_t4_documenti_grid_item_size_doc3);
				doc3_size.setTypeface(Splash_t1.HELVETICA_REGULAR);
			
				// Tiles one and two repeat the two-column logic, with the third slot added below.
				if(parts.get(c).size()>0) {
				
					final Document pdf1=parts.get(c).get(0);
				
					doc1_title.setText(pdf1.getTitle());
				
					if(pdf1.getCover()!=null && !pdf1.getCover().equalsIgnoreCase("") && !pdf1.getCover().contains("missing.png")) {
						ImageLoader.getInstance().displayImage(pdf1.getCover(),doc_1_preview, options);
					}
				
					doc1_size.setText(this.size(pdf1.getSize()));
				
					File w=new File(this.ctx.getApplicationContext().getFilesDir()+"/"+this.ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/"+pdf1.getPdfFileName());
					if(w.exists()) {
						doc_1_ceck.setVisibility(View.VISIBLE);
					}else {
						doc_1_ceck.setVisibility(View.GONE);
					}
				
					doc1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View pV) {
							File pdf=new File(ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/"+pdf1.getPdfFileName());
							
							if(pdf.exists()) {
								
								Uri u = null;
								u=Uri.fromFile(pdf);
							
								if(u!=null) {
									Intent intent = new Intent(ctx.getApplicationContext(), MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(u);
									startActivity(intent);
								}
							}else {
								// Same guard as in the two-column layout: online and no download
								// running.
								if(!pdf.exists() && ck.isConnectingToInternet() && !MainActivity.stiamo_scaricando) {
				
									download_area.setVisibility(View.VISIBLE);
      
									title_download.setText("Download di "+pdf1.getTitle().toUpperCase()+".pdf");
										
									cancel.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											download_doc_task.cancel(true);
											MainActivity.stiamo_scaricando=false;
											download_progress.setProgress(0);
											download_area.setVisibility(View.GONE);
										}
												
									});
										
									download_doc_task=new DownloadDoc(pdf1,doc_1_ceck);
										
									MainActivity.stiamo_scaricando=true;
									download_doc_task.execute(pdf1.getPdfUrl());
								}else {
									if(!pdf.exists() && !ck.isConnectingToInternet()){
										Toast.makeText(ctx.getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
				
					});
				}else {
					doc1.setVisibility(View.INVISIBLE);
				}
			
				if(parts.get(c).size()>1) {
				
					final Document pdf2=parts.get(c).get(1);
				
					doc2_title.setText(pdf2.getTitle());
				
					if(pdf2.getCover()!=null && !pdf2.getCover().equalsIgnoreCase("") && !pdf2.getCover().contains("missing.png")) {
						ImageLoader.getInstance().displayImage(pdf2.getCover(),doc_2_preview, options);
					}
				
					doc2_size.setText(this.size(pdf2.getSize()));
				
					File w=new File(this.ctx.getApplicationContext().getFilesDir()+"/"+this.ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/"+pdf2.getPdfFileName());
					if(w.exists()) {
						doc_2_ceck.setVisibility(View.VISIBLE);
					}else {
						doc_2_ceck.setVisibility(View.GONE);
					}
				
					doc2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View pV) {
							File pdf=new File(ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/"+pdf2.getPdfFileName());
							
							if(pdf.exists()) {
								
								Uri u = null;
								u=Uri.fromFile(pdf);
							
								if(u!=null) {
									Intent intent = new Intent(ctx.getApplicationContext(), MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(u);
									startActivity(intent);
								}
							}else {
								if(!pdf.exists() && ck.isConnectingToInternet() && !MainActivity.stiamo_scaricando) {
				
									download_area.setVisibility(View.VISIBLE);
      
									title_download.setText("Download di "+pdf2.getTitle().toUpperCase()+".pdf");
										
									cancel.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											download_doc_task.cancel(true);
											MainActivity.stiamo_scaricando=false;
											download_progress.setProgress(0);
											download_area.setVisibility(View.GONE);
										}
												
									});
										
									download_doc_task=new DownloadDoc(pdf2,doc_2_ceck);
										
									MainActivity.stiamo_scaricando=true;
									download_doc_task.execute(pdf2.getPdfUrl());
								}else {
									if(!pdf.exists() && !ck.isConnectingToInternet()){
										Toast.makeText(ctx.getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
				
					});
				}else {
					doc2.setVisibility(View.INVISIBLE);
				}
			
				// The third tile exists only when the chunk holds all three documents.
				if(parts.get(c).size()>2) {
				
					final Document pdf3=parts.get(c).get(2);
				
					doc3_title.setText(pdf3.getTitle());
				
					if(pdf3.getCover()!=null && !pdf3.getCover().equalsIgnoreCase("") && !pdf3.getCover().contains("missing.png")) {
						ImageLoader.getInstance().displayImage(pdf3.getCover(),doc_3_preview, options);
					}
				
					doc3_size.setText(this.size(pdf3.getSize()));
				
					File w=new File(this.ctx.getApplicationContext().getFilesDir()+"/"+this.ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/"+pdf3.getPdfFileName());
					if(w.exists()) {
						doc_3_ceck.setVisibility(View.VISIBLE);
					}else {
						doc_3_ceck.setVisibility(View.GONE);
					}
				
					doc3.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View pV) {
							File pdf=new File(ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/"+pdf3.getPdfFileName());
							
							if(pdf.exists()) {
								
								Uri u = null;
								u=Uri.fromFile(pdf);
							
								if(u!=null) {
									Intent intent = new Intent(ctx.getApplicationContext(), MuPDFActivity.class);
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(u);
									startActivity(intent);
								}
							}else {
								if(!pdf.exists() && ck.isConnectingToInternet() && !MainActivity.stiamo_scaricando) {
				
									download_area.setVisibility(View.VISIBLE);
      
									title_download.setText("Download di "+pdf3.getTitle().toUpperCase()+".pdf");
										
									cancel.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											download_doc_task.cancel(true);
											MainActivity.stiamo_scaricando=false;
											download_progress.setProgress(0);
											download_area.setVisibility(View.GONE);
										}
												
									});
										
									download_doc_task=new DownloadDoc(pdf3,doc_3_ceck);
										
									MainActivity.stiamo_scaricando=true;
									download_doc_task.execute(pdf3.getPdfUrl());
								}else {
									if(!pdf.exists() && !ck.isConnectingToInternet()){
										Toast.makeText(ctx.getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
				
					});
				}else {
					// A last row with fewer than three documents hides the remaining slots but
					// keeps their space.
					doc3.setVisibility(View.INVISIBLE);
				}
			
				row.addView(v);
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test, and the
	 * trailing separator stops a sibling such as ".../Docs2" from matching ".../Docs". Throws
	 * IOException when a path cannot be resolved.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Splits the list into consecutive chunks of size L, with a shorter last chunk. For example,
	 * N=5 and L=3 give [0,3) and [3,5). Each chunk is copied out of the subList view, so it does
	 * not depend on the source list staying unchanged. L must be positive, because with 0 the
	 * index never advances; an empty list gives no chunks.
	 */
	static <T> List<List<T>> chopped(List<T> list, final int L) {
	    List<List<T>> parts = new ArrayList<List<T>>();
	    final int N = list.size();
	    
	    for (int i = 0; i < N; i += L) {
	        parts.add(new ArrayList<T>(
	            list.subList(i, Math.min(N, i + L)))
	        );
	    }
	    return parts;
	}
	
	/**
	 * Treats the value as kilobytes: m, g and t are the same amount in MB, GB and TB, and the
	 * first unit above 1 is used. For example, 2048 gives m=2.0, so "2.00 MB" is shown, while
	 * exactly 1024 gives m=1.0, which is not above 1, so "1024.00 KB" is shown. The decimal
	 * separator follows the default locale.
	 */
	private String size(Double size) {
		String hrSize = null;

	    double m = size / 1024.0;
	    double g = size / (1024.0*1024.0);
	    double t = size / (1024.0*1024.0*1024.0);

	    DecimalFormat dec = new DecimalFormat("0.00");

	    if (t>1) {
	        hrSize = dec.format(t).concat(" TB");
	    } else if (g>1) {
	        hrSize = dec.format(g).concat(" GB");
	    } else if (m>1) {
	        hrSize = dec.format(m).concat(" MB");
	    } else {
	        hrSize = dec.format(size).concat(" KB");
	    }

	    return hrSize;
	}
	
	/**
	 * Deletes every file in Docs whose name matches no document's pdf file name, ignoring case, so
	 * downloads of documents removed from the catalog disappear. It reads documentList from a
	 * worker thread.
	 */
	public class RemoveInvalidPdf extends AsyncTask<String, String, String> {

		@SuppressLint("DefaultLocale")
		@Override
		protected String doInBackground(String... params) {
		
			try {
				if(documentList!=null) {
				
					File dir=new File(ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/");
				
					// listFiles gives null when Docs does not exist yet, and then nothing is
					// deleted.
					final File[] pdfDownloaded=dir.listFiles();
				
					if(pdfDownloaded!=null) {
					
						for(int i=0;i<pdfDownloaded.length;i++) {
							File d=pdfDownloaded[i];
						
							String fileName=d.getName();
						
							boolean isValidPdf=false;
							for(int j=0;j<documentList.size();j++) {
								Document doc=documentList.get(j);
							
								if(fileName.equalsIgnoreCase(doc.getPdfFileName())) {
									isValidPdf=true;
									break;
								}
							}
						
							if(!isValidPdf) {
								d.delete();
							}
						}
					}
				}
						
					
			}catch(Exception e) {
				// Any failure during the scan only cancels this task; files already deleted stay
				// deleted.
				caching_pdf_task.cancel(true);
			}
		
			return null;
		}

		@Override
		protected void onPostExecute(String string) {
		}

	}
	
	/**
	 * Downloads one document into DocsTemp and returns its file name and expected length;
	 * onPostExecute moves the file into Docs only when the stored length matches, so a partial
	 * download never shows as available.
	 */
	class DownloadDoc extends AsyncTask<String, Integer, String[]> {

		/**
		 * Taken from the response's content length, which is -1 when the server sends none.
		 */
		int lenghtOfFile=0;
		FileOutputStream fos;
		InputStream is;
		int progress=0;
		Document dd;
		ImageView ck_icon;
		
		public DownloadDoc(Document pDoc,ImageView check) {
			this.dd=pDoc;
			this.ck_icon=check;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(String... f_url) {
			
			// Both entries stay null if the connection fails before they are set. onPostExecute
			// then builds a ".../DocsTemp/null" path, and parseInt(null) throws, which leads to
			// the error toast.
			String[] downloadedFileInfo = new String[2];
			
			int count;
			try {
				URL url = new URL(f_url[0]);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.connect();

				String PATH = ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/DocsTemp/";

				File file = new File(PATH);
				file.mkdirs();
				File outputFile = new File(file, this.dd.getPdfFileName());
				// The file name comes from server data; a name that resolves outside DocsTemp, for
				// example one with ".." segments, is rejected before anything is written.
				if (!isInsideDir(file, outputFile)) {
					throw new IOException("Invalid file name: " + this.dd.getPdfFileName());
				}
				fos = new FileOutputStream(outputFile);

				is = c.getInputStream();

				byte[] buffer = new byte[1024];
				lenghtOfFile = c.getContentLength();

				downloadedFileInfo[0] = this.dd.getPdfFileName();
				downloadedFileInfo[1] = Integer.toString(lenghtOfFile);

				long total = 0;

				// The loop checks the cancel flag of download_doc_task, the most recently started
				// download, and stops early after the cancel button is pressed.
				while ((count = is.read(buffer)) > 0 && !download_doc_task.isCancelled()) {

					total += count;
					// A server that sends no length (-1) gives no progress.
					if (lenghtOfFile > 0) {
						// total is a long, so total * 100 does not overflow on large files. For
						// example, 512000 of 1024000 bytes gives 50.
						int progress = (int) ((total * 100) / lenghtOfFile); 
						publishProgress(progress);
					}

					fos.write(buffer, 0, count);

				}
				// Without a length from the server, the file is checked against the bytes read.
				if (lenghtOfFile < 0) {
					downloadedFileInfo[1] = Long.toString(total);
				}
				fos.flush();
				fos.close();
				is.close();

			} catch (Exception e) {
				Log.e("Error Download PDF: ", e.toString());
			} finally {
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (IOException e) {
				}
			}

			return downloadedFileInfo;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread and moves the action bar progress bar.
			download_progress.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String[] downloadedFileInfo) {

			// AsyncTask calls this only for downloads that were not cancelled; the cancel button
			// resets the bar and the flag itself.
			File fileScaricato = new File(ctx.getApplicationContext().getFilesDir()
					+ "/" + ctx.getApplicationContext().getPackageName()
					+ "/documents_cache/DocsTemp/" + downloadedFileInfo[0]);
			try {
				File tempDir = new File(ctx.getApplicationContext().getFilesDir()
						+ "/" + ctx.getApplicationContext().getPackageName()
						+ "/documents_cache/DocsTemp/");
				// A length mismatch, such as a truncated transfer, leaves the file in DocsTemp,
				// the check mark hidden and no message.
				if (isInsideDir(tempDir, fileScaricato) && fileScaricato.length() == Integer.parseInt(downloadedFileInfo[1])) {
					String PATH = ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/Docs/";
					
					File file = new File(PATH);
					file.mkdirs();
					File target = new File(file, downloadedFileInfo[0]);
					if (!isInsideDir(file, target)) {
						throw new IOException("Invalid file name: " + downloadedFileInfo[0]);
					}
					// The move puts the file where fillUI and the tile click handlers look for it;
					// the delete removes the temp file if it is still there.
					fileScaricato.renameTo(target);
					fileScaricato.delete();
					
					ck_icon.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Toast.makeText(ctx.getApplicationContext(),
						getResources().getString(R.string.doc_download_error),
						Toast.LENGTH_SHORT).show();
			}

			// These resets run after success, mismatch or error alike, so another download can
			// start afterwards.
			download_progress.setProgress(0);
			MainActivity.stiamo_scaricando = false;
			download_area.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * Loads the catalog from the server off the UI thread and applies the result code from
	 * serverParsing on the UI thread.
	 */
	class CaricaDocumenti extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The centre spinner appears only when the grid is empty, so a refresh over cached
			// rows shows just the pull header.
			if(row.getChildCount()<=0) {
				error.setVisibility(View.GONE);
				pb.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(String... args) {
			
			
			serverParsing();
			
			return null;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(String file_url) {
			
			// The fragment may have been detached while the request ran; without this check
			// getResources and the views would be used on a detached fragment.
			if(isAdded()) {
			
				if(pb.getVisibility()==View.VISIBLE) {
					pb.setVisibility(View.GONE);
				}
			
				switch(load_doc_task_controller) {
			
					// Server error: the grid keeps its current rows, and clearing the validation
					// value means the next request is sent with an empty one.
					case 1:
						pp_scroll.onRefreshComplete();
				
						Toast.makeText(ctx.getApplicationContext(), getResources().getString(R.string.server_error),Toast.LENGTH_SHORT).show();

						validation_value="";
						validation_caching_file.delete();
					break;
			
					// Empty catalog: the rows are removed, the message is shown and the empty
					// state is cached so the next start shows it offline.
					case 2:
						row.removeAllViews();
					
						if(!error.isShown()) {
							error.setVisibility(View.VISIBLE);
						}
					
						// Produces text such as "Mon 3 Mar , 2014 09:15:02 AM", using the default
						// locale and time zone.
						dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
						dateFormatter.setLenient(false);
						dateFormatter.setTimeZone(TimeZone.getDefault());
						sub_header.setText(dateFormatter.format(new Date()));

						pp_scroll.onRefreshComplete();

						// Writes the "lista_vuota" marker that localParsing treats as an empty
						// list.
						fm.writeJSONToFile("lista_vuota",ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/","doc.json");
						
						// The parser's validation value from this response is kept in memory and
						// written to validation.bin for later requests.
						validation_value=jsonParser_doc.getValidationValue();
						fm.writeJSONToFile(validation_value,ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/","validation.bin");
					break;
				
					case 3:
						if(error.isShown()) {
							error.setVisibility(View.GONE);
						}
				
					
						// Old rows are removed first because fillUI only appends.
						row.removeAllViews();
					
						try {
							fillUI();
						} catch (Exception e) {
							e.printStackTrace();
						}
					
						dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
						dateFormatter.setLenient(false);
						dateFormatter.setTimeZone(TimeZone.getDefault());
						sub_header.setText(dateFormatter.format(new Date()));
					
						pp_scroll.onRefreshComplete();
					
						// The raw response is cached unchanged, so the next start's localParsing
						// reads the same JSON that serverParsing just parsed.
						fm.writeJSONToFile(doc_json,ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/","doc.json");
					
						// Cleanup starts after documentList holds the new catalog, so files of
						// documents no longer listed are deleted.
						cachingPdf();
						validation_value=jsonParser_doc.getValidationValue();
						fm.writeJSONToFile(validation_value,ctx.getApplicationContext().getFilesDir()+"/"+ctx.getApplicationContext().getPackageName()+"/documents_cache/","validation.bin");
					
					break;
				
					// Not modified, or no response at all: the cached grid stays; an empty list
					// here means no cache was shown, so the empty message appears.
					case 4:
						pp_scroll.onRefreshComplete();
				
						if(documentList.isEmpty()) {
							error.setVisibility(View.VISIBLE);
						}
					break;
				
				}
			}
		}
	}
}
