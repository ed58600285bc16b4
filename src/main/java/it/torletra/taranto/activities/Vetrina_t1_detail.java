/*
 * Shows one Product taken from the launching Intent's "product_item" extra, filling the title,
 * price, description, cover image and website and mail buttons, and hiding each part whose value
 * is null, empty or the text "null". When the cover loads, the bitmap is saved once as a JPEG in a
 * picture directory and passed to the media scanner. The share button only acts after that save,
 * sending the file with text built from the product. The Facebook button logs in first if needed
 * and then publishes the feed from createShareFeed, with onLoginListener chaining login to
 * publishing. Screen open and close events go to analytics in onStart and onStop.
 */
package it.torletra.taranto.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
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
import it.torletra.taranto.TackerHelper;
import it.torletra.taranto.fragments.Info_t1_master;
import it.torletra.taranto.models.Product;
import it.torletra.taranto.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class Vetrina_t1_detail extends ActionBarActivity {
	
	
	private TextView section_title;
	private ImageView btn_share, fb_btn;
	private Product product;
	private RelativeLayout imageArea;
	private TextView title, price, description, site_btn, mail_btn;
	private ImageView image_full;
	private Animation fade_in;
	private DisplayImageOptions options;
	private FileManager fm;
	/**
	 * JPEG written by saveInPicture; the share button attaches it, so it is only read once
	 * saved_complete is true.
	 */
	private File sh_file;
	/**
	 * Set true only at the end of a successful saveInPicture. Failed or cancelled loads reset it.
	 * It both gates sharing and stops a later load completion from writing a second file.
	 */
	private boolean saved_complete;
	
	//Facebook
	private SimpleFacebook mSimpleFacebook;
	
	/**
	 * Only onLogin acts: it publishes right after a successful login, so one Facebook tap covers
	 * both logging in and posting. Failures, exceptions and refused permissions are ignored
	 * without telling the user.
	 */
	OnLoginListener onLoginListener = new OnLoginListener()
	{
	  @Override
	  public void onFail(String reason)
	  {
	  }
	  @Override
	  public void onException(Throwable throwable)
	  {
	  }
	  @Override
	  public void onThinking()
	  {
	  }
	  @Override
	  public void onLogin()
	  {
	   	mSimpleFacebook.publish(createShareFeed(), true, onPublishListener);
	  }
	  @Override
	  public void onNotAcceptingPermissions(Permission.Type type)
	  {
	  }
	};
	
	/**
	 * The publish response is not used, so nothing is shown on success.
	 */
	OnPublishListener onPublishListener = new OnPublishListener()
	{
	    @Override
	    public void onComplete(String response)
	    {
	    }
	};		
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vetrina_personalizzata_t1_activity_detail);
		
		fm = new FileManager();
		saved_complete = false;
		// Every later step reads this object's fields without a null check, so the launching
		// Intent must carry a Product under this key.
		product = (Product)(getIntent().getSerializableExtra("product_item"));
		
		// Images are cached in memory and on disc. RGB_565 takes 2 bytes per pixel instead of 4
		// for ARGB_8888. The bitmap fades in over 600 ms.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(600))
		.build();
		
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_in.setDuration(800L);
		// Making the area visible when the animation starts keeps the 800 ms fade from running on
		// a hidden view.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				imageArea.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(R.layout.personalizzata_t1_ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		/*
		 * Set custom actionbar title
		 */
		section_title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.TextView_personalizzata_t1_ab_section_name);
		section_title.setTypeface(Splash_t1.HELVETICA_REGULAR);
		section_title.setText(getResources().getString(R.string.vetrina_detail_section_label));
		fb_btn = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ImageView_personalizzata_t1_ab_facebook_btn);
		fb_btn.setVisibility(View.VISIBLE);
		fb_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mSimpleFacebook is set in onResume, which runs before any tap can reach this
				// listener.
				if(!mSimpleFacebook.isLogin()) mSimpleFacebook.login(onLoginListener);
				else mSimpleFacebook.publish(createShareFeed(), true, onPublishListener);
			}
		});
		
		btn_share = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ImageView_personalizzata_t1_ab_share_btn);
		btn_share.setVisibility(View.VISIBLE);
		btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap before the cover has been saved, or after its load failed, does nothing.
				if(saved_complete) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					targetedShare.setType("image/*");
					// The text is the share prefix and app name, then name, description and price
					// label with price, each block separated by a blank line.
					targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, 
										   getResources().getString(R.string.fb_share_vetrina) + 
										   getResources().getString(R.string.app_name) + "\n\n" +
										   product.getName() + "\n\n" +
										   product.getDescription() + "\n\n" +
										   getResources().getString(R.string.fb_share_price_vetrina) + 
										   product.getPrice() + " €" );
					targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sh_file));
					startActivity(Intent.createChooser(targetedShare, getResources().getString(R.string.app_share_chooser)));
				}
			}
		});
		
		imageArea = (RelativeLayout)findViewById(R.id.RelativeLayout_personalizzata_t1_vetrina_detail_image_shadow);
		mail_btn = (TextView)findViewById(R.id.TextView_personalizzata_t1_vetrina_detail_mail);
		mail_btn.setTypeface(Splash_t1.HELVETICA_BOLD);
		// Both buttons start disabled and are enabled below only when matching data exists.
		mail_btn.setEnabled(false);
		site_btn = (TextView)findViewById(R.id.TextView_personalizzata_t1_vetrina_detail_site);
		site_btn.setEnabled(false);
		site_btn.setTypeface(Splash_t1.HELVETICA_BOLD);
		title = (TextView)findViewById(R.id.TextView_personalizzata_t1_vetrina_detail_title);
		title.setTypeface(Splash_t1.HELVETICA_BOLD);
		description = (TextView)findViewById(R.id.TextView_personalizzata_t1_vetrina_detail_description);
		description.setTypeface(Splash_t1.HELVETICA_REGULAR);
		price = (TextView)findViewById(R.id.TextView_personalizzata_t1_vetrina_detail_price);
		price.setTypeface(Splash_t1.HELVETICA_BOLD);
		image_full = (ImageView)findViewById(R.id.ImageView_personalizzata_t1_vetrina_detail_image);
		
		// A missing name uses GONE, so the layout closes the gap.
		if(product.getName()!=null && !product.getName().equalsIgnoreCase("") && !product.getName().equalsIgnoreCase("null")) title.setText(product.getName());
		else title.setVisibility(View.GONE);
		// A cover that is empty or points at "missing.png" is not loaded, and the whole image area
		// is hidden instead.
		if(product.getCover()!=null && !product.getCover().equalsIgnoreCase("") && !product.getCover().contains("missing.png")) 
			ImageLoader.getInstance().displayImage(product.getCover(), image_full, options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String uri, View view) {
					
				}
				@Override
				public void onLoadingFailed(String uri, View view, FailReason reason) {
					// Hiding the area and clearing the flag keeps the share button inert for a
					// failed image.
					saved_complete = false;
					imageArea.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
					// Saving only while the flag is false means at most one saved file per
					// successful load sequence.
					if(!saved_complete) saveInPicture(bitmap);
					imageArea.setVisibility(View.VISIBLE);
					imageArea.startAnimation(fade_in);
				}
				@Override
				public void onLoadingCancelled(String uri, View view) {
					saved_complete = false;
				}
			});
		else imageArea.setVisibility(View.GONE);
		
		if(product.getPrice()!=null && !product.getPrice().equalsIgnoreCase("") && !product.getPrice().equalsIgnoreCase("null"))
			price.setText((!product.getPrice().contains("€") && !product.getPrice().contains("%") && !product.getPrice().equalsIgnoreCase("saldi") && !product.getPrice().equalsIgnoreCase("gratis") && !product.getPrice().equalsIgnoreCase("sconti"))? product.getPrice()+"€" : product.getPrice());
		else price.setVisibility(View.GONE);
		if(product.getDescription()!=null && !product.getDescription().equalsIgnoreCase("") && !product.getDescription().equalsIgnoreCase("null"))
			description.setText(product.getDescription());
		else description.setVisibility(View.INVISIBLE);
		if(product.getExternalLink()!=null && !product.getExternalLink().equalsIgnoreCase("") && !product.getExternalLink().equalsIgnoreCase("null")) {
			site_btn.setEnabled(true);
			site_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = product.getExternalLink();
					if(!url.startsWith("https://") && !url.startsWith("http://")) url = "http://" + url;
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(openUrlIntent);
				}
			});
		}
		else site_btn.setVisibility(View.INVISIBLE);
		
		// The button appears only when the static Info_t1_master.mail holds text. The recipient,
		// however, is the def_contact_email resource, not that value.
		if(Info_t1_master.mail!=null && !Info_t1_master.mail.equalsIgnoreCase("")) {
			mail_btn.setVisibility(View.VISIBLE);
			mail_btn.setEnabled(true);
			mail_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String em  = getResources().getString(R.string.def_contact_email);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {em});
					try {
						startActivity(Intent.createChooser(intent, getResources().getString(R.string.app_mail_chooser)));
					}
					catch(ActivityNotFoundException ex) {
					    Toast.makeText(getApplicationContext(), 
					    		getResources().getString(R.string.no_mail_app_supported), 
					    		Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		else mail_btn.setVisibility(View.INVISIBLE);
		
	}
	
	// ##### FACEBOOK #####
	private Feed createShareFeed() {
		String ext_link = product.getExternalLink();
		// Fall back to the shop site (or Facebook) when the product has no link
		if(ext_link==null || ext_link.equalsIgnoreCase("") || ext_link.equalsIgnoreCase("null")) 
			if(Info_t1_master.site!=null && !Info_t1_master.site.equalsIgnoreCase("")) 
				ext_link = Info_t1_master.site;
			else ext_link = "https://www.facebook.com";
		// The caption always adds " €" after the price. The picture is the cover URL, not the
		// saved local file.
		Feed feed = new Feed.Builder()
			    .setName(product.getName())
			    .setCaption("al prezzo di " + product.getPrice() + " €")
			    .setDescription(product.getDescription())
			    .setPicture(product.getCover())
			    .setLink(ext_link)
			    .build();
		return feed;
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 90, named by whole seconds since the epoch. For
	 * example 1234567 ms gives "1234.jpeg", so two saves in the same second share one name. An
	 * IOException is swallowed and leaves saved_complete false.
	 */
	private void saveInPicture(Bitmap bmp) {
		FileOutputStream out = null;
		try {
			File destination = new File(fm.getOrCreatePictureDirectory(getApplicationContext().getPackageName()), (new Date().getTime()/1000)+".jpeg");
			// createNewFile returns false for an existing file, but the stream below truncates and
			// overwrites it anyway.
			destination.createNewFile();
			out = new FileOutputStream(destination);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The stream is closed before scanning so the media scanner sees the finished file.
			out.close();
			String[] paths = { destination.toString()};
			// Scanning lists the image in the device gallery. No completion callback is used.
			MediaScannerConnection.scanFile(this, paths, null, null);
			sh_file = destination;
			// The flag is set last, so sharing is enabled only after sh_file points at a complete
			// file.
			saved_complete = true;
		}
	   catch (IOException i) {
	   }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	    // The Facebook instance is taken on every resume. Button taps arrive after this, when the
	    // field is already set; a login result can come before it and takes the instance itself.
	    mSimpleFacebook = SimpleFacebook.getInstance(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result is forwarded so the Facebook login can finish and onLoginListener.onLogin
		// runs. It arrives before onResume, so the instance is taken here too.
		mSimpleFacebook = SimpleFacebook.getInstance(this);
		// The result goes to SimpleFacebook before the superclass so the login flow can finish.
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// finish() is called explicitly before the default back handling.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// Home/up closes this activity instead of navigating to a declared parent.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The EasyTracker start pairs with activityStop in onStop. The custom event message
		// includes the section label in upper case.
		EasyTracker.getInstance(this).activityStart(this);
		TackerHelper.pushOpenScreenEvent(this, "La sezione " + getResources().getString(R.string.vetrina_detail_section_label).toUpperCase() + " è stata appena aperta!");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); 
		// Mirrors onStart, closing the tracked session and sending the matching close event.
		TackerHelper.pushCloseScreenEvent(this, "La sezione " + getResources().getString(R.string.vetrina_detail_section_label).toUpperCase() + " è stata appena chiusa!");
	}
	
}
