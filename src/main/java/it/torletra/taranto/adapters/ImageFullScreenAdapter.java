/*
 * Supplies ViewPager pages for full-screen photos: instantiateItem inflates one page per position,
 * starts loading that Photo's full-size URL into a zoomable view, and records the decoded bitmap
 * in _bitmap at the same index, from where getSelectedBitmapForSave returns it. A progress bar
 * follows the load callbacks, a failed load shows a toast, and the close button finishes the
 * hosting activity.
 */
package it.torletra.taranto.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.torletra.taranto.R;
import it.torletra.taranto.models.Photo;
import it.torletra.taranto.widgets.TouchImageView;

import java.util.ArrayList;

public class ImageFullScreenAdapter extends PagerAdapter 
{
	private Activity _activity;
	private ArrayList<Photo> _imagePaths;
	private LayoutInflater inflater;
	/**
	 * One slot per photo, sized at construction, so the photo list must not grow afterwards; a
	 * slot stays null until its image loads and is set back to null when loading fails.
	 */
	public Bitmap[] _bitmap;
	
	// loader variables for download support
	private DisplayImageOptions options;
	
	public ImageFullScreenAdapter(Activity pAct, ArrayList<Photo> imagePaths) 
	{
		this._activity = pAct;
		this._imagePaths = imagePaths;
		_bitmap = new Bitmap[imagePaths.size()];
		
		// Loader setting options
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(600))
		.build();
	}

	@Override
	public int getCount() 
	{
		return this._imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		// Pages are the inflated layout roots returned by instantiateItem, so the layout's root
		// must be a RelativeLayout for this cast and the one in destroyItem.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) 
	{
		final ProgressBar progressBar;
		
		/* Setting and download an image from the server with the Universal Loader library
		 * maintaining a list of URL in an appropriate adapter
		*/	
		inflater = (LayoutInflater) _activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching so the page is added to the pager once, by the explicit
		// addView below.
		View viewLayout = inflater.inflate(R.layout.gallery_personalizzata_t1_full_screen_image, container,
				false);
		
		final TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.TouchImageView_personalizzata_t1_gallery_full_screen_image_imgDisplay);
		
		ImageView btnClose = (ImageView) viewLayout.findViewById(R.id.ImageView_personalizzata_t1_gallery_full_screen_image_btnClose);
		
		progressBar = (ProgressBar) viewLayout.findViewById(R.id.ProgressBar_personalizzata_t1_gallery_full_screen_image_loading_bar);
		progressBar.setVisibility(View.GONE);
		
		ImageLoader.getInstance().displayImage(_imagePaths.get(position).getFullSize(),imgDisplay,options, new ImageLoadingListener() 
		{
			
			@Override
			public void onLoadingStarted(String imageUri, View view) 
			{
				progressBar.setVisibility(View.VISIBLE);
				
			}
		
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
			{
				progressBar.setVisibility(View.GONE);
				// Clearing the slot makes getSelectedBitmapForSave return null for a photo that
				// could not be loaded.
				_bitmap[position] = null;
				Toast.makeText(_activity.getApplicationContext(), _activity.getResources().getString(R.string.load_image_error), Toast.LENGTH_SHORT).show();
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
			{
				progressBar.setVisibility(View.GONE);
				
				//Assigning image to bitmap array  
				_bitmap[position] = loadedImage;
				
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) 
			{
				progressBar.setVisibility(View.GONE);
				
			}
			
		});
		
		// Event Close
		btnClose.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				_activity.finish();
			}
		});

		((ViewPager) container).addView(viewLayout);

		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		((ViewPager) container).removeView((RelativeLayout) object);

	}

	/**
	 * Returns null while the page's image is still loading, after a failed load, or when that page
	 * was never instantiated; destroyItem leaves a filled slot in place.
	 */
	public Bitmap getSelectedBitmapForSave(int position)
	{
		return _bitmap[position];
	}

}
