package it.torletra.taranto.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import it.torletra.taranto.models.Lawyer;
import it.torletra.taranto.widgets.RoundedImageView;

import java.util.List;

/**
 * List adapter for staff entries. Rows show name, role, first email with a mail icon, and a
 * rounded photo.
 */
public class LawyerAdapter extends ArrayAdapter<Lawyer>
{
	private Context context;
	private List<Lawyer> lawList;
	private DisplayImageOptions options;
	

	public LawyerAdapter(List<Lawyer> pLawList, Context ctx) 
	{
		super(ctx, R.layout.staff_comuni_t1_list_item, pLawList);
		
		this.lawList=pLawList;
		this.context=ctx;
		
		// Loader setting options
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(600))
		.build();
		
	}
	
	// Return the size of the list created
	@Override
	public int getCount() 
	{
		return lawList.size();
	}

	// Return the item of the list at specific position passed as parameter
	@Override
	public Lawyer getItem(int position) 
	{
		return lawList.get(position);
	}

	// Return the item's id of the list at specific position 
	//passed as parameter
	@Override
	public long getItemId(int position) 
	{

		// Ids come from Lawyer.hashCode, so they are only as distinct as that hash.
		return lawList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    View listView;
	    LawyerHolder lawHolder = new LawyerHolder();

	    if (convertView == null) 
	    {
	        LayoutInflater lawInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        listView = lawInflater.inflate(R.layout.staff_comuni_t1_list_item, null);
	        
	        //assigning name to name textview
	        TextView dipName = (TextView) listView.findViewById(R.id.txt_name_dipendente);
	        // The typeface is combined with an explicit style, bold for the name and email and
	        // normal for the role.
	        dipName.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);
	
	        //Assigning role to role textview
	        TextView dipRule = (TextView) listView.findViewById(R.id.txt_rule_dipendente);
	        dipRule.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
	        
	        //Assigning contact to mail textview
	        TextView dipContact = (TextView) listView.findViewById(R.id.txt_mail_dipendente);
	        dipContact.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);
	        
	        // Find the photo preview view
	        RoundedImageView dipPreview = (RoundedImageView) listView.findViewById(R.id.img_photo_dipendente);
	        
	        //Assigning email icon 
	        ImageView mail = (ImageView) listView.findViewById(R.id.mail_icon);
	        
	
	   
	        lawHolder.dipName = dipName;
	        lawHolder.dipRule = dipRule;
	        lawHolder.dipContact = dipContact;
	        
	        // shows the image
	        lawHolder.dipPreview = dipPreview;
	        lawHolder.mail = mail;
	        // The reuse branch reads this tag back, so every convertView must come from this
	        // method.
	        listView.setTag(lawHolder);
	        
	    
	    } else 
	    {
	    	
	        listView = convertView;
	        lawHolder = (LawyerHolder) listView.getTag();
	        
	    }
	    
	    // Get person object from list using the passed integer position
	    Lawyer lawyer = lawList.get(position);
	   
	    // take the holder for change value in rows
	    if(lawyer.getName() != null && !lawyer.getName().equalsIgnoreCase("") && !lawyer.getName().equalsIgnoreCase("null"))
	    {
	    	lawHolder.dipName.setVisibility(View.VISIBLE);
	    	//set name
	    	lawHolder.dipName.setText(lawyer.getName());
	    }
	    else
	    {
	    	lawHolder.dipName.setVisibility(View.INVISIBLE);
	    }
	    
	    // take the holder for change value in rows
	    if(lawyer.getRole() != null && !lawyer.getRole().equalsIgnoreCase("") && !lawyer.getRole().equalsIgnoreCase("null"))
	    {
	    	lawHolder.dipRule.setVisibility(View.VISIBLE);
	    	//set role
	    	lawHolder.dipRule.setText(lawyer.getRole());
	    }
	    else
	    {
	    	lawHolder.dipRule.setVisibility(View.INVISIBLE);
	    }
	    
	 // take the holder for change value in rows
	    if(lawyer.getEmails().size()!=0)
	    {
	    	// The mail icon shows and hides together with the address.
	    	lawHolder.dipContact.setVisibility(View.VISIBLE);
	    	lawHolder.mail.setVisibility(View.VISIBLE);
	    	//set first email
	    	lawHolder.dipContact.setText(lawyer.getEmails().get(0));
	    }
	    else
	    {
	    	lawHolder.dipContact.setVisibility(View.INVISIBLE);
	    	lawHolder.mail.setVisibility(View.INVISIBLE);
	    }
	    
	    // take the holder for change value in rows
	    if(lawyer.getPhotoPreviewUrl() != null && !lawyer.getPhotoPreviewUrl().equalsIgnoreCase("") && !lawyer.getPhotoPreviewUrl().contains("missing.png"))
	    {
	    	/*Setting and download an image from the server with the Universal Loader library
	    	* maintaining a list of URL in an appropriate adapter
	    	*/	
	    	ImageLoader.getInstance().displayImage(lawyer.getPhotoPreviewUrl(),lawHolder.dipPreview,options);
	    }
	    else
	    {
	    	// A reused row drops the previous entry's photo and any load still pending for it, and
	    	// shows the layout's default picture as a new row does.
	    	ImageLoader.getInstance().cancelDisplayTask(lawHolder.dipPreview);
	    	lawHolder.dipPreview.setImageResource(R.drawable.ic_launcher);
	    }

	    return listView;
	}
	
	private static class LawyerHolder {
		public TextView dipName;
	    public TextView dipRule;
	    public TextView dipContact;
	    public ImageView dipPreview;
	    public ImageView mail;
	  
	}
	
}
