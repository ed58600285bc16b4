/*
 * Shows one RSS item passed in the intent under "feed_item": title, category, author, date, an
 * HTML body in a WebView, a header image and a button that opens the item's link. Universal Image
 * Loader loads the header image. After its first successful load the bitmap is written to a JPEG
 * file, and the share button only acts once that file and the saved_complete flag are set. The
 * Facebook button logs in through SimpleFacebook if needed and then publishes the feed built by
 * createShareFeed. The SimpleFacebook instance comes from onResume and onActivityResult, which
 * both run before the screen takes taps.
 */
package it.torletra.taranto.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import it.torletra.taranto.R;
import it.torletra.taranto.fragments.Info_t1_master;
import it.torletra.taranto.models.RssFeed;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class Rss_t1_detail extends ActionBarActivity {
	ImageView image, fb_btn, btn_share;
	RssFeed feed;
	DisplayImageOptions options;
	Animation slide_down;
	public int display_x, display_y;
	ConnectionChecker connectionChecker;
	TextView title, category, date, author, ic_title, title_section;
	WebView content;
	FileManager fileManager;
	/**
	 * Last JPEG written by saveInPicture; it stays null until a save succeeds and is the file
	 * attached by the share button.
	 */
	File sh_file;
	/**
	 * Becomes true only after saveInPicture finishes every step; it gates the share button and
	 * stops the image from being saved a second time.
	 */
	boolean saved_complete;
	RelativeLayout sitoBtn;
	RelativeLayout image_area; 
	SimpleFacebook mSimpleFacebook;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_red04_t1_activity_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(R.layout.personalizzata_t1_ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		connectionChecker=new ConnectionChecker(this);
		fileManager=new FileManager();
		saved_complete=false;
		
		slide_down = AnimationUtils.loadAnimation(this,R.anim.slide_down); 
		slide_down.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
				
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				image.setVisibility(View.VISIBLE);
			}    	
		} );
		int scr_width=0;
				
        // Screen width comes from getSize on API 13 and later, with the older getWidth call as the
        // fallback, and it sizes the header image below.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();        
        Point size = new Point();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	display.getSize(size);
            scr_width = size.x;  
        } else {
        	scr_width = display.getWidth();  
        }
    	
        // Images are cached in memory and on disk. RGB_565 stores 2 bytes per pixel instead of the
        // 4 of ARGB_8888, and each image fades in over 600 ms.
        options= new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)  
		.cacheInMemory(true)  
		.cacheOnDisc(true)  
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(600))
		.build(); 
        
        title = (TextView) findViewById(R.id.txt_title);
        title.setTypeface(Splash_t1.HELVETICA_BOLD);
        
        category = (TextView) findViewById(R.id.txt_category);
        category.setTypeface(Splash_t1.HELVETICA_REGULAR);
        
        author = (TextView) findViewById(R.id.txt_autore);
        author.setTypeface(Splash_t1.HELVETICA_REGULAR);
        
        image = (ImageView) findViewById(R.id.servizi_detail_image_full);
        image_area = (RelativeLayout) image.getParent();
        
        date = (TextView) findViewById(R.id.textView1);
        date.setTypeface(Splash_t1.HELVETICA_REGULAR,Typeface.BOLD);
        
        fb_btn=(ImageView)getSupportActionBar().getCustomView().findViewById(R.id.ImageView_personalizzata_t1_ab_facebook_btn);
        btn_share=(ImageView)getSupportActionBar().getCustomView().findViewById(R.id.ImageView_personalizzata_t1_ab_share_btn);
        
        ic_title=(TextView)getSupportActionBar().getCustomView().findViewById(R.id.TextView_personalizzata_t1_ab_section_name);
        ic_title.setText(R.string.rss_detail_section_label);
        
        sitoBtn = (RelativeLayout) findViewById(R.id.site_area);
        sitoBtn.setEnabled(false);

        content = (WebView) findViewById(R.id.content);
        
		// The header keeps a fixed 1.57 width-to-height ratio, so a 1080 px wide screen gives a
		// height of (int)(1080/1.57) = 687 px.
		image.setLayoutParams(new RelativeLayout.LayoutParams(scr_width, (int) (scr_width/1.57f)));
	
		fb_btn.setVisibility(View.VISIBLE);
		btn_share.setVisibility(View.VISIBLE);
		
		// The caller must put an RssFeed under "feed_item", because every line below dereferences
		// it.
		feed=(RssFeed)getIntent().getSerializableExtra("feed_item");
		
		// Each text field is shown only if its value is non-null, non-empty and not the literal
		// text "null" in any case. The date is made INVISIBLE, so it keeps its space, while the
		// other fields use GONE and collapse.
		if(feed.getPublished()!=null && !feed.getPublished().equalsIgnoreCase("") && !feed.getPublished().equalsIgnoreCase("null")){
			date.setText(feed.getPublished());
		}
		else{
			date.setVisibility(View.INVISIBLE);
		}
		
		if(feed.getAuthor()!=null && !feed.getAuthor().equalsIgnoreCase("") && !feed.getAuthor().equalsIgnoreCase("null")){
			author.setText(feed.getAuthor());
		}
		else{
			author.setVisibility(View.GONE);
		}
		
		if(feed.getTitle()!=null && !feed.getTitle().equalsIgnoreCase("") && !feed.getTitle().equalsIgnoreCase("null")){
			title.setText(feed.getTitle());
		}
		else{
			title.setVisibility(View.GONE);
		}
		
		if(feed.getCategory()!=null && !feed.getCategory().equalsIgnoreCase("") && !feed.getCategory().equalsIgnoreCase("null")){
			category.setText(feed.getCategory());
		}
		else{
			category.setVisibility(View.GONE);
		}
		
		// The body is the full content, or the summary when that is missing. The item url is the
		// base URL, so relative links and images in the HTML resolve against it.
		if(feed.getContent()!=null && !feed.getContent().equalsIgnoreCase("") && !feed.getContent().equalsIgnoreCase("null")){
			content.loadDataWithBaseURL(feed.getUrl(), feed.getContent(),"text/html", "US-ASCII", null);
		}
		else if(feed.getSummary() != null && !feed.getSummary().equalsIgnoreCase("") && !feed.getSummary().equalsIgnoreCase("null")){
			content.loadDataWithBaseURL(feed.getUrl(), feed.getSummary(),"text/html", "US-ASCII", null);
		}
		else{
			content.setVisibility(View.INVISIBLE);
		}
		
		// getImage is not null-checked here. An empty value or "missing.png" hides the whole image
		// area instead of only the ImageView.
		if(!feed.getImage().equalsIgnoreCase("") && !feed.getImage().equalsIgnoreCase("missing.png")){
				ImageLoader.getInstance().displayImage(feed.getImage(), image, options, new ImageLoadingListener(){
		            public void onLoadingStarted(String arg0, View arg1) {
		            }
		            // On failure or cancel the ImageView is hidden and the flag stays false, so
		            // sharing stays disabled.
		            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
		            	saved_complete=false;
		              arg1.setVisibility(View.GONE);
		            }
		            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {    	
		            		// Only the first completed load writes a file. After saveInPicture
		            		// sets the flag, later completions just display the image.
		            		if(saved_complete==false){
		            			 saveInPicture(arg2);
		            		}
		             arg1.setVisibility(View.VISIBLE);
		             arg1.startAnimation(slide_down);
		            }
		            @Override
		            public void onLoadingCancelled(String arg0, View arg1) {
		            	saved_complete=false;
		            	arg1.setVisibility(View.GONE);	
		            }
		        });	
		}
		else{
			image_area.setVisibility(View.GONE);
		}
		
		btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(saved_complete){
					 Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					 targetedShare.setType("image/*");
			         targetedShare.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.fb_share_news)+getResources().getString(R.string.app_name)+"\n\n" +feed.getTitle());
			         targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sh_file));
			         startActivity(Intent.createChooser(targetedShare,getResources().getString(R.string.app_share_chooser)));				
				}				
			}
		});
		
		fb_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// If the user is not logged in, the login listener publishes once login succeeds.
				// If already logged in, the feed is published at once.
				if(!mSimpleFacebook.isLogin()) {  
		            mSimpleFacebook.login(onLoginListener); 
		        } else {
		            mSimpleFacebook.publish(createShareFeed(), true, onPublishListener);
		        }
			}
		});
		
		
		
		// The link button starts disabled. It is hidden when the url is missing and enabled with a
		// click handler otherwise.
		if(feed.getUrl()==null || feed.getUrl().equalsIgnoreCase("") || feed.getUrl().equalsIgnoreCase("null")){
			sitoBtn.setVisibility(View.INVISIBLE);
		}
		else{
			sitoBtn.setEnabled(true);
			sitoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 String url = feed.getUrl();
				      if (!url.startsWith("https://") && !url.startsWith("http://")){
				           url = "http://" + url;
				      }
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					startActivity(openUrlIntent);
				}
			});
		}
    }
	
    /**
     * Only a successful login does anything: it publishes the share feed. The permission,
     * progress, exception and failure callbacks are left empty.
     */
    OnLoginListener onLoginListener = new OnLoginListener() {
        @Override
        public void onLogin() {
            mSimpleFacebook.publish(createShareFeed(), true, onPublishListener);
        }
        
        @Override
        public void onNotAcceptingPermissions(Permission.Type type) {}

        @Override
		public void onThinking() {			
		}

		@Override
		public void onException(Throwable throwable) {
		}

		@Override
		public void onFail(String reason) {
		}
    };

    OnPublishListener onPublishListener = new OnPublishListener() {
		@Override
		public void onComplete(String pId) {
		}
    };

    
    /**
     * The link is the item url. When that url is an empty string, the shared site from
     * Info_t1_master is used instead, or the Facebook home page when that is null or empty. A null
     * url is passed through as null. The caption concatenates the published value, so a null date
     * reads "in data null".
     */
    public Feed createShareFeed(){ 	 	
    	String ext_link=feed.getUrl();
        if(ext_link!=null && ext_link.equalsIgnoreCase("")){
        	if(Info_t1_master.site==null || Info_t1_master.site.equalsIgnoreCase("")){
        		ext_link="https://www.facebook.com";       	
        	}
        	else{
        		ext_link=Info_t1_master.site;
        	}
        }
    	                                                                                   
    	Feed imageFeed = new Feed.Builder()
    	.setName(feed.getTitle())
    	.setCaption("in data "+feed.getPublished())
    	.setPicture(feed.getImage())
    	.setLink(ext_link)
    	.build();
    	
    	return imageFeed;
    }
    
	private void saveInPicture(Bitmap bitmap)
	{
		try
		{
		  // The file name is the current time in whole seconds, for example 1400000000123 ms gives
		  // "1400000000.jpeg", inside a pictures directory named after the package.
		  File destination = new File(fileManager.getOrCreatePictureDirectory(getApplicationContext().getPackageName()), (new Date().getTime()/1000) + ".jpeg");
		  destination.createNewFile();
		  FileOutputStream out = new FileOutputStream(destination);
		  // JPEG quality is 90 of 100. The stream is closed before the scan so the scanner reads a
		  // complete file.
		  bitmap.compress(Bitmap.CompressFormat.JPEG,90, out);
		  out.close();
		  String[] paths = new String[1];
		  paths[0] = destination.toString();
		  // A media scan makes the new picture show in gallery apps.
		  MediaScannerConnection.scanFile(this, paths, null, null);
		  // sh_file and the flag are set only after every step above succeeded. An IOException at
		  // any step is swallowed and leaves both unchanged.
		  sh_file=destination;
		  saved_complete=true;
		}
		catch (IOException e){
		}
	}
	
	/**
	 * Turns "day-month-year" text into an Italian month name, for example "05-03-2014" becomes "05
	 * Marzo 2014". A month part other than "01" to "12" returns the input unchanged. The input
	 * needs at least three dash-separated parts when the month matches, and at least two in any
	 * case.
	 */
	public String setDate(String pData){
		String[] data_divisa = pData.split("-");
	
		if(data_divisa[1].equalsIgnoreCase("01")){
			pData=data_divisa[0]+" Gennaio "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("02")){
			pData=data_divisa[0]+" Febbraio "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("03")){
			pData=data_divisa[0]+" Marzo "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("04")){
			pData=data_divisa[0]+" Aprile "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("05")){
			pData=data_divisa[0]+" Maggio "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("06")){
			pData=data_divisa[0]+" Giugno "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("07")){
			pData=data_divisa[0]+" Luglio "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("08")){
			pData=data_divisa[0]+" Agosto "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("09")){
			pData=data_divisa[0]+" Settembre "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("10")){
			pData=data_divisa[0]+" Ottobre "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("11")){
			pData=data_divisa[0]+" Novembre "+data_divisa[2];	
		}
		else if(data_divisa[1].equalsIgnoreCase("12")){
			pData=data_divisa[0]+" Dicembre "+data_divisa[2];	
		}
		
		return pData;
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // The instance is fetched on every resume, so it is set before any button tap needs it.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result must be forwarded so SimpleFacebook can finish a login started from this
        // activity. It arrives before onResume, so the instance is taken here too.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void onBackPressed() {
			finish();
		super.onBackPressed();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen the same way Back does.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
