package it.torletra.taranto.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.torletra.taranto.R;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.models.Event;
import it.torletra.taranto.widgets.AutoScrollingTextView;

import java.util.List;

/**
 * Grid adapter for events. Rows show a title, a date and a cover preview, and rows are reused
 * through an EventHolder stored as the view tag.
 */
public class EventiAdapter extends ArrayAdapter<Event> implements Filterable
{
	private Context context;
	private List<Event> eventList,origEventList;
	private DisplayImageOptions options;
	

	public EventiAdapter(List<Event> pEventList, Context ctx) 
	{
		super(ctx, R.layout.eventi_personalizzata_t1_grid_item, pEventList);
		
		this.eventList=pEventList;
		this.context=ctx;
		// This is the same list object as eventList, so resetData only undoes a reassignment of
		// eventList, not changes made inside the list.
		this.origEventList=pEventList;
		// resetViewBeforeLoading clears a reused ImageView before the new load starts. RGB_565
		// stores 2 bytes per pixel instead of 4, and the fade lasts 600 ms.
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
		return eventList.size();
	}

	// Return the item of the list at specific position passed as parameter
	@Override
	public Event getItem(int position) 
	{
		return eventList.get(position);
	}

	// Return the item's id of the list at specific position 
	//passed as parameter
	@Override
	public long getItemId(int position) 
	{

		// Ids come from Event.hashCode, so they are only as distinct as that hash.
		return eventList.get(position).hashCode();
	}
	
	/**
	 * The lint suppression covers inflating the row with a null root below.
	 */
	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    View listView;
	    EventHolder eventHolder = new EventHolder();

	    if (convertView == null) 
	    {
	    	
	   
	        LayoutInflater eventInflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        listView = eventInflater.inflate(R.layout.eventi_personalizzata_t1_grid_item, null);
	        
	        //assigning titolo to title textview
	        AutoScrollingTextView eventTitle = (AutoScrollingTextView) listView.findViewById(R.id.AutoScrollingTextView_personalizzata_t1_eventi_grid_item_title);
	        eventTitle.setTypeface(Splash_t1.HELVETICA_BOLD);
	
	        //Assigning data to data textview
	        TextView eventData = (TextView) listView.findViewById(R.id.TextView_personalizzata_t1_eventi_grid_item_data);
	        eventData.setTypeface(Splash_t1.HELVETICA_REGULAR);
	        
	        //Assigning preview to ImageView
	        ImageView eventPreview = (ImageView)listView.findViewById(R.id.ImageView_personalizzata_t1_eventi_grid_item_preview);
	
	       
	        
	        eventHolder.eventTitle = eventTitle;
	        eventHolder.eventData = eventData;
	        eventHolder.eventPreview = eventPreview;
	        // The reuse branch reads this tag back, so every convertView must come from this
	        // method.
	        listView.setTag(eventHolder);
	        
	    
	    } else 
	    {
	    	
	        listView = convertView;
	        eventHolder = (EventHolder) listView.getTag();
	        
	        
	    }
	    
	    // Get event object from list using the passed integer position
	    Event event = eventList.get(position);
	    
	    // take the holder for change value in rows
	    if(event.getName() != null && !event.getName().equalsIgnoreCase("") && !event.getName().equalsIgnoreCase("null"))
	    {
	    	// Invisible keeps the row height, so rows stay aligned when a field is missing.
	    	eventHolder.eventTitle.setVisibility(View.VISIBLE);
	    	//set title
	    	eventHolder.eventTitle.setText(event.getName());
	    }
	    else
	    {
	    	eventHolder.eventTitle.setVisibility(View.INVISIBLE);
	    }
	    
	    // take the holder for change value in rows
	    if(event.getDate() != null && !event.getDate().equalsIgnoreCase("") && !event.getDate().equalsIgnoreCase("null"))
	    {
	    	eventHolder.eventData.setVisibility(View.VISIBLE);
	    	//set data
	    	eventHolder.eventData.setText(event.getDate());
	    	
	    }
	    else
	    {
	    	eventHolder.eventData.setVisibility(View.INVISIBLE);
	    }
	    
	    // take the holder for change value in rows
	    if(event.getCoverPreviewUrl() != null && !event.getCoverPreviewUrl().equalsIgnoreCase("") && !event.getCoverPreviewUrl().contains("missing.png"))
	    {
	    	// URLs containing missing.png count as absent, and no load starts for them.
	    	ImageLoader.getInstance().displayImage(event.getCoverPreviewUrl(), eventHolder.eventPreview ,options);
	    }
	    else
	    {
	    	// A reused row drops the previous event's cover and any load still pending for it.
	    	ImageLoader.getInstance().cancelDisplayTask(eventHolder.eventPreview);
	    	eventHolder.eventPreview.setImageDrawable(null);
	    }
	    
	   
	  
	       
	    return listView;
	}
	
	private static class EventHolder {
		public AutoScrollingTextView eventTitle;
	    public TextView eventData;
	    public ImageView eventPreview;
	  
	}
	
	/**
	 * Points eventList back at the list given to the constructor.
	 */
	public void resetData() 
	{
		eventList = origEventList;
	}
		
	}
