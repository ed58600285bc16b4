/*
 * Fills each row of an album list from a Gallery list. getView inflates a row only when none is
 * offered for reuse, caches its five child views in a GalleryHolder stored as the row's tag, and
 * rebinds those views for the album at the given position. Text fields with no usable value are
 * made INVISIBLE rather than GONE, so the row keeps its layout, while the title falls back to a
 * string resource. Covers go through the shared ImageLoader with options built once in the
 * constructor, and dates are reshaped by setDate into a year line over a month abbreviation.
 */
package it.torletra.taranto.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.torletra.taranto.R;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.models.Gallery;

import java.util.List;

public class GalleryAdapter extends ArrayAdapter<Gallery>
{
	private Context context;
	private List<Gallery> galleriesList;
	/**
	 * Built once and reused for every cover: the view is cleared before loading, bitmaps are
	 * cached in memory and on disc, decoded as RGB_565, scaled exactly to the view, then faded in
	 * over 600 ms.
	 */
	private DisplayImageOptions options;
	

	public GalleryAdapter(List<Gallery> pGalleriesList, Context ctx) 
	{
		super(ctx, R.layout.gallery_personalizzata_t1_list_item, pGalleriesList);
		
		// Same reference passed to super, so changes the caller makes to that list are what
		// getCount, getItem and getView read.
		this.galleriesList=pGalleriesList;
		this.context=ctx;
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(600))
		.build();
		
	}

	// Return the size of the list created
	@Override
	public int getCount() 
	{
		return galleriesList.size();
	}

	// Return the item of the list at specific position passed as parameter
	@Override
	public Gallery getItem(int position) 
	{
		return galleriesList.get(position);
	}

	// Return the item's id of the list at specific position 
	//passed as parameter
	@Override
	public long getItemId(int position) 
	{

		return galleriesList.get(position).hashCode();
	}
	
	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    View listView;
	    // A fresh holder is made on every call, but on the recycled path it is replaced by the one
	    // stored in the row's tag.
	    GalleryHolder galleryHolder = new GalleryHolder();

	    // convertView is null when there is no row to recycle; then the layout is inflated, fonts
	    // are set once and the views are looked up and kept, so setTag comes after every holder
	    // field is filled.
	    if (convertView == null) 
	    {
	        LayoutInflater galleryInflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        listView = galleryInflater.inflate(R.layout.gallery_personalizzata_t1_list_item, null);
	        
	        //assigning title to title textview
	        TextView galleryTitle = (TextView) listView.findViewById(R.id.TextView_personalizzata_t1_gallery_list_item_title);
	        galleryTitle.setTypeface(Splash_t1.HELVETICA_BOLD);
	
	        //Assigning description to description textview
	        TextView galleryDescrizione = (TextView) listView.findViewById(R.id.TextView_personalizzata_t1_gallery_list_item_description);
	        galleryDescrizione.setTypeface(Splash_t1.HELVETICA_REGULAR);
	        
	        //Assigning icona to ImageView
	        ImageView galleryPreview = (ImageView)listView.findViewById(R.id.ImageView_personalizzata_t1_gallery_list_item_preview);
	        
	        //Assigning data to data textview
	        TextView galleryData = (TextView)listView.findViewById(R.id.TextView_personalizzata_t1_gallery_list_item_data);
	        galleryData.setTypeface(Splash_t1.HELVETICA_BOLD);
	        
	        //Assigning freccia to ImageView
	        ImageView galleryFrecciaLabel = (ImageView)listView.findViewById(R.id.ImageView_personalizzata_t1_gallery_list_item_freccia);	
	        
	        galleryHolder.galleryTitle = galleryTitle;
	        galleryHolder.galleryDescrizione = galleryDescrizione;
	        galleryHolder.galleryPreview = galleryPreview;
	        galleryHolder.galleryData =galleryData;
	        galleryHolder.galleryFrecciaLabel=galleryFrecciaLabel;
	        listView.setTag(galleryHolder);
	    
	    } else 
	    {
	    	
	        listView = convertView;
	        // The cast holds because rows handed back for reuse were built by this method, which
	        // tags each one with a GalleryHolder.
	        galleryHolder = (GalleryHolder) listView.getTag();
	    }
	    
	    // Get gallery object from list using the passed integer position
	    Gallery gallery = galleriesList.get(position);
	    
	    if(gallery.getName() != null && !gallery.getName().equalsIgnoreCase(""))
	    {
	    	//set title
	    	galleryHolder.galleryTitle.setText(gallery.getName());
	    }
	    else
	    {
	    	// Unlike the other fields the title is never hidden: a null or empty name shows the
	    	// album_no_title text instead.
	    	galleryHolder.galleryTitle.setText(context.getResources().getString(R.string.album_no_title));
	    }
	    
	 // Controllo sulle foto
     if(gallery.getSize() != null && !gallery.getSize().equalsIgnoreCase("") && !gallery.getSize().equalsIgnoreCase("null"))
     {
    	 //Set descrizione
    	 galleryHolder.galleryDescrizione.setVisibility(View.VISIBLE);
    	 // The size sits between two resource strings, e.g. a size of 12 gives album_contains, a
    	 // space, 12, a space, album_photo; the literal text null also counts as missing here.
    	 galleryHolder.galleryDescrizione.setText(context.getResources().getString(R.string.album_contains) + " " + gallery.getSize() + " " + 
    		context.getResources().getString(R.string.album_photo));
     }
     else
     {
    	 // INVISIBLE keeps the space the line takes, so rows keep the same height whatever data
    	 // they carry.
    	 galleryHolder.galleryDescrizione.setVisibility(View.INVISIBLE);
     }
     
  // Controllo se l'url è un'immagine mancante o meno
     if(gallery.getCoverUrl() != null && !gallery.getCoverUrl().equalsIgnoreCase("") && !gallery.getCoverUrl().contains("missing.png"))
     {
    	// A URL containing missing.png is treated the same as no cover at all.
    	ImageLoader.getInstance().displayImage(gallery.getCoverUrl(),galleryHolder.galleryPreview,options);
     }	
     else
     {
    	// A reused row drops the previous album's cover and any load still pending for it.
    	ImageLoader.getInstance().cancelDisplayTask(galleryHolder.galleryPreview);
    	galleryHolder.galleryPreview.setImageDrawable(null);
     }
	      
	// take the holder for change value in rows
    if(gallery.getDate() != null && !gallery.getDate().equalsIgnoreCase("") && !gallery.getDate().equalsIgnoreCase("null"))
    {
    	// The date is shown only after setDate reshapes it, e.g. 2014-03-15 becomes 2014, a line
    	// break and Mar.
    	galleryHolder.galleryData.setVisibility(View.VISIBLE);
    	//set data
    	galleryHolder.galleryData.setText(setDate(gallery.getDate()));
    }
    else
    {
    	galleryHolder.galleryData.setVisibility(View.INVISIBLE);
    }
    
    // The arrow is hidden only for a size of exactly 0; because the literal is the receiver, a
    // null size gives false and the arrow stays shown, as does an empty size.
    if("0".equalsIgnoreCase(gallery.getSize()))
    {
    	galleryHolder.galleryFrecciaLabel.setVisibility(View.INVISIBLE);
    }
    else
    {
    	galleryHolder.galleryFrecciaLabel.setVisibility(View.VISIBLE);
    }
	       
	    return listView;
	}
	
	/**
	 * Splits pData on hyphens and reads the second part as the month, returning the first part, a
	 * newline and a three-letter Italian month name, with any third part dropped. The input needs
	 * at least one hyphen, and a second part outside 01 to 12, such as 3 without its leading zero,
	 * returns pData unchanged.
	 */
	public String setDate(String pData)
    {
    	String[] data_divisa = pData.split("-");
    	
    	if(data_divisa[1].equalsIgnoreCase("01"))
        {
          pData = data_divisa[0] +"\n"+"Gen";	
        }
        else if(data_divisa[1].equalsIgnoreCase("02"))
        {
          pData = data_divisa[0] +"\n"+"Feb";		
        }
        else if(data_divisa[1].equalsIgnoreCase("03"))
        {
          pData = data_divisa[0] +"\n"+"Mar";	
        }
        else if(data_divisa[1].equalsIgnoreCase("04"))
        {
          pData = data_divisa[0] +"\n"+"Apr";
        }
        else if(data_divisa[1].equalsIgnoreCase("05"))
        {
          pData = data_divisa[0] +"\n"+"Mag";
        }
        else if(data_divisa[1].equalsIgnoreCase("06"))
        {
          pData = data_divisa[0] +"\n"+"Giu";
        }
        else if(data_divisa[1].equalsIgnoreCase("07"))
        {
          pData = data_divisa[0] +"\n"+"Lug";
        }
        else if(data_divisa[1].equalsIgnoreCase("08"))
        {
          pData = data_divisa[0] +"\n"+"Ago";
        }
        else if(data_divisa[1].equalsIgnoreCase("09"))
        {
          pData = data_divisa[0] +"\n"+"Set";
        }
        else if(data_divisa[1].equalsIgnoreCase("10"))
        {
          pData = data_divisa[0] +"\n"+"Ott";
        }
        else if(data_divisa[1].equalsIgnoreCase("11"))
        {
          pData = data_divisa[0] +"\n"+"Nov";
        }
        else if(data_divisa[1].equalsIgnoreCase("12"))
        {
          pData = data_divisa[0] +"\n"+"Dic";
        }
    	
    	
    	// Restituisco la data
    	return pData;
    	
    }
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById; getView creates it and keeps
	 * it as the row's tag.
	 */
	private static class GalleryHolder {
		public TextView galleryTitle;
	    public TextView galleryDescrizione;
	    public ImageView galleryPreview;
	    public TextView galleryData;
	    public ImageView galleryFrecciaLabel; 
	  
	}
	
	}
