/*
 * Fills a list view with RssFeed items, each row showing the feed's category, title, summary,
 * image and publication text. getView inflates a row only when no recycled view is offered, and it
 * caches the five child views in a NewsHolder tag so typefaces are applied once per row. Every
 * text field is hidden when its value is null, empty or the text "null". The image is fetched
 * asynchronously by the shared ImageLoader with the constructor's options. The publication text is
 * shown as received, while setDate turns a dash-separated date into its first part and an Italian
 * month abbreviation.
 */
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
import it.torletra.taranto.models.RssFeed;
import it.torletra.taranto.widgets.AutoScrollingTextView;

import java.util.List;

public class RssAdapter extends ArrayAdapter<RssFeed>{

	/**
	 * The list object passed to the constructor and to the super adapter; every count, item and
	 * row lookup reads it.
	 */
	private List<RssFeed> newsList;
	private Context context;
	private DisplayImageOptions options;

	public RssAdapter(List<RssFeed> pNewsList, Context ctx) {
		super(ctx,R.layout.rss_red04_t1_list_item,pNewsList);
		this.newsList=pNewsList;
		this.context=ctx;
		
		// Shared by all rows: clears the image view before each load and decodes in RGB_565, half
		// the memory per pixel of ARGB_8888. Images are cached in memory and on disk, scaled to
		// the view and faded in over 600 ms.
		options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheInMemory(true).cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .displayer(new FadeInBitmapDisplayer(600))
        .build();
	}

	@Override
	public int getCount() {
		return newsList.size();
	}

	@Override
	public RssFeed getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Derived from the item's hashCode rather than its position, so an item keeps its id if
		// the list is reordered.
		return newsList.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v=convertView;
		NewsHolder holder=new NewsHolder();
		
		// With no recycled view, the row is inflated with a null parent for the list to attach
		// itself, and its children are looked up once; later calls read the holder from the tag.
		if(convertView == null){
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.rss_red04_t1_list_item, null);
			
			AutoScrollingTextView t0=(AutoScrollingTextView)v.findViewById(R.id.feed_name);
			t0.setTypeface(Splash_t1.HELVETICA_BOLD);
			
			TextView t=(TextView)v.findViewById(R.id.txt_title);
			t.setTypeface(Splash_t1.HELVETICA_BOLD);
			TextView t2=(TextView)v.findViewById(R.id.txt_description);
			t2.setTypeface(Splash_t1.HELVETICA_REGULAR);
			ImageView i2=(ImageView)v.findViewById(R.id.preview);
			TextView t3=(TextView)v.findViewById(R.id.textView1);
			// Requests a bold style on top of the regular face, instead of using the bold face set
			// on the other headings.
			t3.setTypeface(Splash_t1.HELVETICA_REGULAR, Typeface.BOLD);
			
			holder.newsCat=t0;
			holder.newsTitle=t;
			holder.newsDescrizione=t2;
			holder.newsPreview=i2;
			holder.newsData=t3;
			
			v.setTag(holder);
		}else{
			holder=(NewsHolder)v.getTag();
		}
		
		RssFeed item = newsList.get(position);
		
		// Rows are recycled, so each field sets its visibility in both branches. INVISIBLE keeps
		// the space so the layout does not shift, and "Null" also counts as missing since the
		// check ignores case.
		if(item.getCategory() != null && !item.getCategory().equalsIgnoreCase("") && !item.getCategory().equalsIgnoreCase("null")){
			holder.newsCat.setVisibility(View.VISIBLE);
			holder.newsCat.setText(item.getCategory());
		}else{
			holder.newsCat.setVisibility(View.INVISIBLE);
		}
		
		if(item.getTitle() != null && !item.getTitle().equalsIgnoreCase("") && !item.getTitle().equalsIgnoreCase("null")){
			holder.newsTitle.setVisibility(View.VISIBLE);
			holder.newsTitle.setText(item.getTitle());
		}else{
			holder.newsTitle.setVisibility(View.INVISIBLE);
		}
		
		if(item.getSummary() != null && !item.getSummary().equalsIgnoreCase("") && !item.getSummary().equalsIgnoreCase("null")){
			holder.newsDescrizione.setVisibility(View.VISIBLE);
			holder.newsDescrizione.setText(item.getSummary());
		}else{
			holder.newsDescrizione.setVisibility(View.INVISIBLE);
		}
	
		// A URL containing "missing.png" counts as no image: no load is started for this row, and a
		// reused row drops the previous picture and any load still pending for it.
		if(item.getImage() != null && !item.getImage().equalsIgnoreCase("") && !item.getImage().contains("missing.png")){
			// Each call restarts loading for this view with the new URL.
			ImageLoader.getInstance().displayImage(item.getImage(), holder.newsPreview, options);
		}else{
			ImageLoader.getInstance().cancelDisplayTask(holder.newsPreview);
			holder.newsPreview.setImageDrawable(null);
		}
		
		if(item.getPublished() != null && !item.getPublished().equalsIgnoreCase("") && !item.getPublished().equalsIgnoreCase("null")){
			holder.newsData.setVisibility(View.VISIBLE);
			// Shown exactly as received, with no month reformatting.
			holder.newsData.setText(item.getPublished());
		}else{
			holder.newsData.setVisibility(View.INVISIBLE);
		}
		
		return v;
	}
	
	private static class NewsHolder{
		public AutoScrollingTextView newsCat;
		public TextView newsTitle;
		public TextView newsDescrizione;
		public ImageView newsPreview;
		public TextView newsData;
	}
	
	// Replaces a dash-separated date with its first part followed by the Italian month abbreviation
	public String setDate(String pData){
		
		// For "12-03-2015" the split gives ["12", "03", "2015"] and the result is "12" above
		// "Mar". A month part outside "01" to "12" returns the input unchanged, and input without
		// a dash has no second part to index.
		String[] data_divisa=pData.split("-");
		
		if(data_divisa[1].equalsIgnoreCase("01")){
			pData=data_divisa[0] + "\nGen";
		}else if(data_divisa[1].equalsIgnoreCase("02")){
			pData=data_divisa[0] + "\nFeb";
		}else if(data_divisa[1].equalsIgnoreCase("03")){
			pData=data_divisa[0] + "\nMar";
		}else if(data_divisa[1].equalsIgnoreCase("04")){
			pData=data_divisa[0] + "\nApr";
		}else if(data_divisa[1].equalsIgnoreCase("05")){
			pData=data_divisa[0] + "\nMag";
		}else if(data_divisa[1].equalsIgnoreCase("06")){
			pData=data_divisa[0] + "\nGiu";
		}else if(data_divisa[1].equalsIgnoreCase("07")){
			pData=data_divisa[0] + "\nLug";
		}else if(data_divisa[1].equalsIgnoreCase("08")){
			pData=data_divisa[0] + "\nAgo";
		}else if(data_divisa[1].equalsIgnoreCase("09")){
			pData=data_divisa[0] + "\nSet";
		}else if(data_divisa[1].equalsIgnoreCase("10")){
			pData=data_divisa[0] + "\nOtt";
		}else if(data_divisa[1].equalsIgnoreCase("11")){
			pData=data_divisa[0] + "\nNov";
		}else if(data_divisa[1].equalsIgnoreCase("12")){
			pData=data_divisa[0] + "\nDic";
		}
		
		return pData;
	}

}
