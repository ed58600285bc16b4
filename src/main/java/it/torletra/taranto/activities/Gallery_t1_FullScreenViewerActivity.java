/*
 * Shows a photo collection passed in the launching intent as a full-screen swipeable pager, with
 * back and forward arrows and a "photo N of M" label. The field position tracks the selected page;
 * both share buttons use it to fetch that page's bitmap from the adapter. saveInPicture writes the
 * bitmap to a JPEG and sets sh_file and saved_complete, which the callers check right after. The
 * generic share opens a chooser with that file. The Facebook button publishes it through
 * SimpleFacebook, logging in first if needed, with the publish listener driving a progress dialog
 * and toasts.
 */
package it.torletra.taranto.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import it.torletra.taranto.R;
import it.torletra.taranto.adapters.ImageFullScreenAdapter;
import it.torletra.taranto.models.PhotoCollection;
import it.torletra.taranto.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class Gallery_t1_FullScreenViewerActivity extends ActionBarActivity {

	// BUILT-IN OBJECTS
	private ViewPager viewPager;
	/**
	 * Supplies the pages and, through getSelectedBitmapForSave, the bitmap of a given page index
	 * for sharing.
	 */
	private ImageFullScreenAdapter adapter;
	
	// DATA SOURCE
	private PhotoCollection photoCollection;
	
	// CORE FLOW MANAGEMENT
	private int position = 0;
	
	// AB COMPONENTS
	private TextView section_title;
	
	// INTERFACE COMPONENTS
	private ImageView forward;
	private ImageView back;
	private ImageView share;
	/**
	 * Label text and arrow visibility are set in two places, once in onCreate for the starting
	 * page and again in onPageSelected.
	 */
	private TextView label; 
	
	// FACEBOOK LOGIN + SHARE *************************************************************
	private ImageView fb_btn;
	
	// SHARE OBJECTS
	private ProgressDialog mProgressDialog;
	/**
	 * Null until onResume or onActivityResult assigns it.
	 */
	private SimpleFacebook mSimpleFacebook;
	private FileManager fm;
	/**
	 * Written by saveInPicture and read by the share handlers right after that call, so it
	 * reflects only the latest save attempt.
	 */
	private boolean saved_complete;
	/**
	 * The most recently saved JPEG; both share paths and onLogin read it.
	 */
	private File sh_file; 
	
	// SHARE LISTENERS 
	OnLoginListener onLoginListener = new OnLoginListener() {
		@Override
		public void onFail(String reason){}
		@Override
		public void onException(Throwable throwable){}
		@Override
		public void onThinking(){}
		@Override
		public void onLogin(){
			// Publishes sh_file, which still holds the file saved by the click that started the
			// login. The other login callbacks are empty, so a failed or refused login shows no
			// message.
			mSimpleFacebook.publish(createSharePhoto(sh_file), onPublishListener);
		}
		@Override
		public void onNotAcceptingPermissions(Permission.Type type){}
	};
	
	/**
	 * onThinking shows the progress dialog, and each of the three outcomes hides it before showing
	 * its toast.
	 */
	OnPublishListener onPublishListener = new OnPublishListener() {
		@Override
		public void onFail(String reason){
			hideDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.fb_share_error), Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onException(Throwable throwable){
			hideDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.fb_share_error), Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onThinking(){
			showDialog();
		}
		@Override
		public void onComplete(String postId){
			hideDialog();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.fb_share_gallery_success), Toast.LENGTH_SHORT).show();
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// SET VIEW --------------------------------------------------------------------------------------------------------------------------------
		setContentView(R.layout.gallery_personalizzata_t1_full_screen_slider);
		
		// INIT SHARE OBJECTS
		fm = new FileManager();
		
		// RETRIEVE DATA SOURCE --------------------------------------------------------------------------------------------------------------------
		position = getIntent().getIntExtra("position",0);
		// Both extras are read without checks. The collection must be present, because its assets
		// are used immediately below.
		photoCollection = (PhotoCollection) getIntent().getSerializableExtra("foto");
		
		// SET ACTION BAR --------------------------------------------------------------------------------------------------------------------------
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(R.layout.personalizzata_t1_ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// SET TITLE ACTION BAR --------------------------------------------------------------------------------------------------------------------
		section_title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.TextView_personalizzata_t1_ab_section_name);
		section_title.setTypeface(Splash_t1.HELVETICA_REGULAR);
		section_title.setText(getResources().getString(R.string.gallery_detail_section_label));
		
		// SET ADAPTER TO SLIDER + SET OPTIMIZED SLIDE WITH PHOTO OFFSCREEN LIMIT ------------------------------------------------------------------
		viewPager = (ViewPager) findViewById(R.id.ViewPager_personalizzata_t1_gallery_fullscreen_slider_pager);
		adapter = new ImageFullScreenAdapter(Gallery_t1_FullScreenViewerActivity.this, photoCollection.getAssets());
		viewPager.setAdapter(adapter);
		// Makes the offscreen limit equal to the collection size, so every page stays loaded and
		// any page's bitmap can be fetched for saving. getSize returns a string, which must parse
		// as a decimal integer or onCreate throws NumberFormatException.
		viewPager.setOffscreenPageLimit(Integer.parseInt(photoCollection.getSize()));
		// The page change listener is registered after this call, so the starting page gets its
		// label and arrows from the block further down, not from onPageSelected.
		viewPager.setCurrentItem(position, true);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0){}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2){}

			@Override
			public void onPageSelected(int i){
				   // Keeps position in step with the pager so the share handlers act on the
				   // visible photo.
				   position = i;
				   label.setText(getResources().getString(R.string.fsw_photo)+" "+(i+1)+" "+getResources().getString(R.string.fsw_of)+" "+photoCollection.getAssets().size());
				   // Worked case with 5 assets: at i=4, i+1 equals 5 and forward is hidden; at
				   // i=0, back is hidden; a middle page shows both arrows.
				   if((i+1)==photoCollection.getAssets().size()) forward.setVisibility(View.INVISIBLE); else forward.setVisibility(View.VISIBLE);
				   if(i==0) back.setVisibility(View.INVISIBLE); else back.setVisibility(View.VISIBLE);
			}
		});
		
		// NAVIGATION -> BACK ----------------------------------------------------------------------------------------------------------------------
		back = (ImageView) findViewById(R.id.ImageView_personalizzata_t1_gallery_fullscreen_slider_back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				// ViewPager clamps an index below zero; the arrow is hidden on the first page in
				// any case.
				viewPager.setCurrentItem(viewPager.getCurrentItem()-1,true);
			}
		});
		
		// NAVIGATION -> FORWARD -------------------------------------------------------------------------------------------------------------------
		forward = (ImageView) findViewById(R.id.ImageView_personalizzata_t1_gallery_fullscreen_slider_forward);
		forward.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1,true);
			}
		});
		
		// SHARE --------------------------------------------------------------------------------------------------------------------------------------
		share = (ImageView) findViewById(R.id.ImageView_personalizzata_t1_gallery_fullscreen_slider_btn_share);
		share.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					// An exception in either fetching or compressing a bitmap, such as the one for
					// a page not loaded yet, lands in the catch below and shows the error toast.
					Bitmap b = adapter.getSelectedBitmapForSave(position);
					saveInPicture(b);
					if(saved_complete){
						Intent targetedShare = new Intent(Intent.ACTION_SEND);
						targetedShare.setType("image/*");  
						// The message text is the share string followed by the app name and two
						// newlines.
						targetedShare.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.fb_share_gallery)+getResources().getString(R.string.app_name)+" \n\n");									
						// Shares the saved file by a file URI, so the receiving app must be able
						// to read that path.
						targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sh_file)); 
						startActivity(Intent.createChooser(targetedShare, getResources().getString(R.string.fb_share_gallery))); 			
					}
				}catch(Exception e){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.fb_share_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// SET LABEL TEXT --------------------------------------------------------------------------------------------------------------------------
		label = (TextView) findViewById(R.id.TextView_personalizzata_t1_gallery_fullscreen_slider_position);
		label.setTypeface(Splash_t1.HELVETICA_BOLD);
		// For a starting position of 2 in 5 assets, this reads fsw_photo, then 3, then fsw_of,
		// then 5, with both arrows visible.
		label.setText(getResources().getString(R.string.fsw_photo)+" "+(position+1)+" "+getResources().getString(R.string.fsw_of)+" "+photoCollection.getAssets().size());
		if((position+1)==photoCollection.getAssets().size()) forward.setVisibility(View.INVISIBLE); else forward.setVisibility(View.VISIBLE);
		if(position==0) back.setVisibility(View.INVISIBLE); else back.setVisibility(View.VISIBLE);
		
		// FACEBOOK SHARE --------------------------------------------------------------------------------------------------------------------------
		fb_btn = (ImageView) findViewById(R.id.ImageView_personalizzata_t1_gallery_fullscreen_slider_fb_share);
		fb_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try{
					Bitmap b = adapter.getSelectedBitmapForSave(position);					
					saveInPicture(b);
					if(saved_complete){
						// If not logged in, publishing is deferred to onLoginListener.onLogin,
						// which uses the same sh_file.
						if(!mSimpleFacebook.isLogin()) mSimpleFacebook.login(onLoginListener);
						else mSimpleFacebook.publish(createSharePhoto(sh_file), onPublishListener);
					}
				}catch(Exception e){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.fb_share_error), Toast.LENGTH_SHORT).show();
				}				
			}
		});
	}
	
	
	/**
	 * Builds the dialog lazily on first use and reuses it afterwards.
	 */
	protected void showDialog() {
		if (mProgressDialog == null)
			setProgressDialog();
		mProgressDialog.show();
	}

	protected void hideDialog() {
		// Guards against dismissing a dialog never created or already hidden, since onFail and
		// onException may come without a prior onThinking.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	private void setProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getResources().getString(R.string.fb_share_gallery_dialog_title));
		mProgressDialog.setMessage(getResources().getString(R.string.fb_share_gallery_dialog_title));
	}
	
	private Photo createSharePhoto(File file){
		Photo photo = new Photo.Builder().setImage(file).build();
		return photo;
	}
	
	private void saveInPicture(Bitmap b){		
		File temp;
		try{
			// The name is the current time in whole seconds. For example, getTime() of 12345678 ms
			// gives 12345.jpeg, so two saves within the same second target the same file.
			temp = new File (fm.getOrCreatePictureDirectory(getApplicationContext().getPackageName()),(new Date().getTime()/1000)+".jpeg");
			// The result is ignored. FileOutputStream creates the file or truncates an existing
			// one either way.
			temp.createNewFile();
			FileOutputStream fos = new FileOutputStream(temp);
			try{
				// A bitmap not loaded yet (null) throws here; the stream is closed all the same.
				b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			}finally{
				fos.close();
			}
			String imageUriString = temp.toString();
			String[] list_path = {imageUriString};
			// Asks the media scanner to index the new file so gallery apps list it. No completion
			// callback is used, so sharing proceeds without waiting for the scan.
			MediaScannerConnection.scanFile(this, list_path, null, null);
			sh_file = temp; 
			// Reached only after the write and scan request succeed.
			saved_complete = true; 
		}catch(IOException e){
			// Only IOException is caught here. Other exceptions, such as from a null bitmap, skip
			// both assignments and propagate to the click handler's catch.
			saved_complete = false; 
		}
	}

	
	@Override
	public void onResume(){
		super.onResume();
		// The instance is fetched here, so it stays null until the first onResume. Clicks come
		// after it; a login result, which can come before it, takes the instance itself.
		mSimpleFacebook = SimpleFacebook.getInstance(this);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data){
		// Login results must be forwarded to SimpleFacebook, or the login flow never reaches
		// onLogin. It arrives before onResume, so the instance is taken here too.
		mSimpleFacebook = SimpleFacebook.getInstance(this);
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onBackPressed(){
		// Finishes the activity explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the home (up) item is handled. It closes the activity, returning to the previous
		// screen, and the call still falls through to super.
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
