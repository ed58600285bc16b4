/*
 * Shows one News item passed in the launching Intent and lets the user share it. onCreate sets up
 * the custom action bar buttons and loads the full image through Universal Image Loader. It then
 * fills the title, description, date and site link, hiding each view whose value is empty. The
 * first time the image finishes loading, it is written as a JPEG to the app's picture directory;
 * the saved file and the saved_complete flag are the state the share button depends on. Facebook
 * sharing goes through SimpleFacebook: a click either logs in first, with onLoginListener then
 * publishing, or publishes the feed from createShareFeed directly.
 */
package it.torletra.taranto.activities;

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
import android.widget.LinearLayout;
import android.widget.TextView;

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

import it.torletra.taranto.MainActivity;
import it.torletra.taranto.R;
import it.torletra.taranto.TackerHelper;
import it.torletra.taranto.fragments.Info_t1_master;
import it.torletra.taranto.models.News;
import it.torletra.taranto.utils.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class News_t1_detail extends ActionBarActivity {

	/**
	 * fb_btn and btn_share live in the custom action bar view, not in the content layout.
	 */
	private ImageView image_full, fb_btn, btn_share;
	private TextView title, description, date, section_title, sito;
	private LinearLayout imageArea;
	private DisplayImageOptions options;
	/**
	 * The news being shown, read from the "news_item" extra; every view and both share paths read
	 * from it.
	 */
	private News n;
	/**
	 * Assigned in onResume and onActivityResult, so it is set before any button click or login
	 * result uses it.
	 */
	private SimpleFacebook mSimpleFacebook;
	private FileManager fm;
	/**
	 * The JPEG written by saveInPicture; it is only meaningful once saved_complete is true.
	 */
	private File sh_file;
	/**
	 * True only after saveInPicture has written the image and stored sh_file; the share button
	 * does nothing while it is false.
	 */
	private boolean saved_complete;
	private Animation slide_down;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_personalizzata_t1_activity_detail);

		/**
		 * INIZIALIZZANO IL FILEMANAGER
		 */
		fm = new FileManager();
		// Starts false so the share button stays inert until an image has actually been saved.
		saved_complete = false;

		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha; the loaded bitmap is both
		// displayed and later compressed to JPEG, which has no alpha anyway.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(600)).build();

		slide_down = AnimationUtils.loadAnimation(News_t1_detail.this,
				R.anim.slide_down);
		// Making the container visible when the animation starts keeps it visible even if the
		// animation is started while the container is hidden.
		slide_down.setAnimationListener(new Animation.AnimationListener() {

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

		/**
		 * SETTA LA CUSTOM ACTION BAR
		 * */
		// enabling action bar app icon and behaving it as toggle button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setCustomView(
				R.layout.personalizzata_t1_ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		/** ACTION BAR ITEM FACEBOOK */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		section_title = (TextView) getSupportActionBar().getCustomView()
				.findViewById(
						R.id.TextView_personalizzata_t1_ab_section_name);
		section_title.setTypeface(Splash_t1.HELVETICA_REGULAR);
		section_title.setText(getResources().getString(
				R.string.news_detail_section_label));

		fb_btn = (ImageView) getSupportActionBar().getCustomView().findViewById(
				R.id.ImageView_personalizzata_t1_ab_facebook_btn);
		fb_btn.setVisibility(View.VISIBLE);
		// Not logged in: log in first, and onLoginListener.onLogin publishes afterwards. Already
		// logged in: publish straight away.
		fb_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mSimpleFacebook.isLogin()) {
					mSimpleFacebook.login(onLoginListener);
				} else {
					mSimpleFacebook.publish(createShareFeed(), true,
							onPublishListener);
				}
			}
		});

		/** ACTION BAR ITEM SHARE */
		btn_share = (ImageView) getSupportActionBar().getCustomView()
				.findViewById(
						R.id.ImageView_personalizzata_t1_ab_share_btn);
		btn_share.setVisibility(View.VISIBLE);
		btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a saved file there is nothing to attach as EXTRA_STREAM, so the click is
				// ignored until the image has been saved.
				if (saved_complete) {
					Intent targetedShare = new Intent(
							android.content.Intent.ACTION_SEND);
					targetedShare.setType("image/*");
					targetedShare.putExtra(Intent.EXTRA_TEXT, 
							getResources().getString(R.string.fb_share_news)
							+getResources().getString(R.string.app_name)
							+"\n\n"
							+ n.getDescription());
					targetedShare.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(sh_file)); // file dell'immagine salvata
					startActivity(Intent.createChooser(targetedShare, 
							getResources().getString(R.string.app_share_chooser)));
				}
			}
		});

		/**
		 * RILEVA TUTTI GLI ELEMENTI DEL LAYOUT
		 */
		imageArea = (LinearLayout) findViewById(R.id.ImageView_personalizzata_t1_news_detail_image_container);

		image_full = (ImageView) findViewById(R.id.ImageView_personalizzata_t1_news_detail_image);
		// The height keeps a 1.53 width-to-height ratio at full display width; for example,
		// display_x 1080 gives 1080 / 1.53 = 705.88, truncated to 705 pixels.
		image_full.setLayoutParams(new LinearLayout.LayoutParams(
				MainActivity.display_x, (int) (((float) MainActivity.display_x) / 1.53f)));

		title = (TextView) findViewById(R.id.TextView_personalizzata_t1_news_detail_title);
		title.setTypeface(Splash_t1.HELVETICA_BOLD);

		description = (TextView) findViewById(R.id.TextView_personalizzata_t1_news_detail_descrption);
		description.setTypeface(Splash_t1.HELVETICA_REGULAR);

		date = (TextView) findViewById(R.id.TextView_personalizzata_t1_news_detail_data);
		date.setTypeface(Splash_t1.HELVETICA_BOLD);

		sito = (TextView) findViewById(R.id.TextView_personalizzata_t1_news_detail_site);
		sito.setTypeface(Splash_t1.HELVETICA_BOLD);
		sito.setEnabled(false);

		/**
		 * RECUPERA LA NEWS PASSATA NELL'INTENT
		 */
		n = (News) getIntent().getSerializableExtra("news_item");

		// SE IL TITOLO NON E' PRESENTE LO NASCONDE
		if (!n.getTitle().equalsIgnoreCase(""))
			title.setText(n.getTitle());
		else
			title.setVisibility(View.GONE);

		// SE NON E' PRESENTE L'IMMAGINE NASCONDE L'AREA DELL'IMMAGINE
		if (n.getFullImage() != null
				&& !n.getFullImage().equalsIgnoreCase("")
				&& !n.getFullImage().contains("missing.png")) {
			// Images that are null, empty or whose URL contains "missing.png" are treated as
			// absent, and the whole image area is hidden instead.
			ImageLoader.getInstance().displayImage(n.getFullImage(),
					image_full, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							// A failed load leaves nothing to share, so the flag is kept false and
							// the empty area is hidden.
							saved_complete = false;
							imageArea.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap loadedImage) {
							// SOLO LA PRIMA VOLTA SALVO L'IMMAGINE CARICATA
							if (!saved_complete)
								saveInPicture(loadedImage);

							imageArea.setVisibility(View.VISIBLE);
							imageArea.startAnimation(slide_down);
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							saved_complete = false;
						}
					});
		} else {
			imageArea.setVisibility(View.GONE);
		}

		// SE NON E' PRESENTE LA DESCRIZIONE LA NASCONDE
		if (!n.getDescription().equalsIgnoreCase(""))
			description.setText(n.getDescription());
		else
			description.setVisibility(View.INVISIBLE);

		// The date is shown through setDate; the Facebook caption uses the raw value instead.
		if (!n.getData().equalsIgnoreCase(""))
			date.setText(setDate(n.getData()));
		else
			date.setVisibility(View.GONE);

		// SE NON E' PRESENTE IL LINK ESTERNO NASCONDE IL SITO
		if (n.getExternalLink() != null
				&& !n.getExternalLink().equalsIgnoreCase("")
				&& !n.getExternalLink().equalsIgnoreCase("null")) {
			sito.setEnabled(true);
			sito.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = n.getExternalLink();
					if (!url.startsWith("https://")
							&& !url.startsWith("http://")) {
						url = "http://" + url;
					}

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
			});
		} else {
			// The site view keeps its space but stays disabled and hidden, so it cannot be
			// clicked.
			sito.setVisibility(View.INVISIBLE);
		}

	}

	/*-----------------------------FACEBOOK------------------------------*/

	private Feed createShareFeed() {
		// The link is chosen in order: the news link, then Info_t1_master.site, then the Facebook
		// home page. Only null, empty and "null" values fall through to the next choice.
		String ext_link = n.getExternalLink();

		// IL PRIMO TENTATIVO E' QUELLO DI ESTRARRE IL SITO EVENTUALMENTE
		// PRESENTE NELLE INFORMAZIONI 'SOCIAL' DEL MENU
		if (ext_link == null || ext_link.equalsIgnoreCase("") || ext_link.equalsIgnoreCase("null")) {
			if (Info_t1_master.site != null
					&& !Info_t1_master.site.equalsIgnoreCase(""))
				ext_link = Info_t1_master.site;
			else
				ext_link = "https://www.facebook.com";
		}

		// The caption carries the unformatted date string, and the picture is the full image URL
		// as stored in the news.
		Feed feed = new Feed.Builder().setName(n.getTitle())
				.setCaption("in data " + n.getData()).setDescription(
						n.getDescription()).setPicture(n.getFullImage())
				.setLink(ext_link).build();

		return feed;
	}

	/**
	 * Recupera l'istanza di SimpleFacebook legata a questa activity
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Taken again on every resume so the instance is bound to the current activity before any
		// Facebook button click.
		mSimpleFacebook = SimpleFacebook.getInstance(this);
	}

	/**
	 * This is necessary for callbacks
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook login result arrives here and must be forwarded, or onLoginListener is
		// never called. It arrives before onResume, so the instance is taken here too.
		mSimpleFacebook = SimpleFacebook.getInstance(this);
		// The instance is taken first because the result can arrive before onResume has run again.
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Login listener
	OnLoginListener onLoginListener = new OnLoginListener() {

		@Override
		public void onFail(String reason) {
			
		}

		@Override
		public void onException(Throwable throwable) {
			
		}

		@Override
		public void onThinking() {
			
		}

		@Override
		public void onLogin() {
			// dopo il login pubblica subito la news
			mSimpleFacebook.publish(createShareFeed(), true, onPublishListener);
		}

		@Override
		public void onNotAcceptingPermissions(Permission.Type type) {
			
		}
	};

	/*-----------------------------FACEBOOK------------------------------*/

	private void saveInPicture(Bitmap save) {
		File destination;
		try {
			// The file name is the current time in whole seconds; two saves within the same second
			// would use the same name.
			destination = new File(
					fm.getOrCreatePictureDirectory(getApplicationContext()
							.getPackageName()),
					(new Date().getTime() / 1000) + ".jpeg");
			destination.createNewFile();
			FileOutputStream fo = new FileOutputStream(destination);
			// Quality 90 on the 0 to 100 JPEG scale.
			save.compress(Bitmap.CompressFormat.JPEG, 90, fo);
			fo.close();

			String[] files_to_scan = { destination.toString() };
			// Scanning the file adds it to the media store, so gallery apps list it.
			MediaScannerConnection.scanFile(News_t1_detail.this,
					files_to_scan, null, null);

			// These two assignments run only after the write and close succeed; an IOException
			// skips them, leaving sharing disabled.
			sh_file = destination;
			saved_complete = true;
		} catch (IOException e) {
		}
	}

	/*-----------------------------FACEBOOK------------------------------*/

	/**
	 * Listener called on publish operation over feed
	 */
	OnPublishListener onPublishListener = new OnPublishListener() {

		// Nothing is done after a successful post.
		@Override
		public void onComplete(String postId) {
			
		}
	};

	/*-----------------------------------------------------------------*/

	private String setDate(String d) {
		String data_divisa[] = d.split("-");

		if (data_divisa[1].equalsIgnoreCase("01"))
			return d = data_divisa[0] + " Gennaio " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("02"))
			return d = data_divisa[0] + " Febbraio " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("03"))
			return d = data_divisa[0] + " Marzo " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("04"))
			return d = data_divisa[0] + " Aprile " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("05"))
			return d = data_divisa[0] + " Maggio " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("06"))
			return d = data_divisa[0] + " Giugno " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("07"))
			return d = data_divisa[0] + " Luglio " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("08"))
			return d = data_divisa[0] + " Agosto " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("09"))
			return d = data_divisa[0] + " Settembre " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("10"))
			return d = data_divisa[0] + " Ottobre " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("11"))
			return d = data_divisa[0] + " Novembre " + data_divisa[2];
		else if (data_divisa[1].equalsIgnoreCase("12"))
			return d = data_divisa[0] + " Dicembre " + data_divisa[2];
		else
			return d;
	}

	@Override
	public void onBackPressed() {
		// finish() is called before super, which finishes the activity as well.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar up icon closes this screen rather than navigating to a parent.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking starts here and is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		// The open event text names the section label in upper case, matching the close event sent
		// from onStop.
		TackerHelper.pushOpenScreenEvent(News_t1_detail.this, "La sezione "
				+ getResources().getString(R.string.news_detail_section_label)
						.toUpperCase() + " è stata appena aperta!");
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		TackerHelper.pushCloseScreenEvent(News_t1_detail.this, "La sezione "
				+ getResources().getString(R.string.news_detail_section_label)
						.toUpperCase() + " è stata appena chiusa!");
	}

}
