/*
 * Fills a list view with News items, one row per item showing title, description, thumbnail and a
 * short date. getView reuses recycled rows through a NewsHolder kept as the row's tag, so the
 * child lookups and typeface setup happen only when a row is first inflated. Each text field is
 * hidden when its value is null, empty or the text "null". The thumbnail is loaded asynchronously
 * by the shared ImageLoader with the options built in the constructor, and the date is reshaped by
 * setDate before display.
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
import it.torletra.taranto.models.News;

import java.util.List;

public class NewsAdapter extends ArrayAdapter<News>{

	/**
	 * The list passed to the constructor, not a copy; getCount, getItem, getItemId and getView all
	 * read it.
	 */
	private List<News> newsList;
	private Context context;
	private DisplayImageOptions options;

	public NewsAdapter(List<News> pNewsList, Context ctx) {
		super(ctx,R.layout.news_personalizzata_t1_list_item,pNewsList);
		this.newsList=pNewsList;
		this.context=ctx;
		
		// Shared by every row: the view is cleared before each load, and bitmaps are decoded in
		// RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888). They are cached in memory and on
		// disk, scaled to the target view and faded in over 600 ms.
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
	public News getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return newsList.get(position).hashCode();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v=convertView;
		NewsHolder holder=new NewsHolder();
		
		// A null convertView means no recycled row is available, so one is inflated and its
		// children are looked up once; otherwise the holder saved in the tag is reused.
		if(convertView == null){
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null parent leaves the row unattached for the list to add, and the root's own
			// layout params are ignored; the InflateParams lint warning is suppressed for this.
			v = vi.inflate(R.layout.news_personalizzata_t1_list_item, null);
			
			TextView t=(TextView)v.findViewById(R.id.TextView_personalizzata_t1_news_list_item_title);
			t.setTypeface(Splash_t1.HELVETICA_BOLD);
			TextView t2=(TextView)v.findViewById(R.id.TextView_personalizzata_t1_news_list_item_description);
			t2.setTypeface(Splash_t1.HELVETICA_REGULAR);
			ImageView i2=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t1_news_list_item_preview);
			TextView t3=(TextView)v.findViewById(R.id.TextView_personalizzata_t1_news_list_item_data);
			t3.setTypeface(Splash_t1.HELVETICA_BOLD);
			
			holder.newsTitle=t;
			holder.newsDescrizione=t2;
			holder.newsPreview=i2;
			holder.newsData=t3;
			
			v.setTag(holder);
		}else{
			holder=(NewsHolder)v.getTag();
		}
		
		News news = newsList.get(position);
		
		// Rows are recycled, so both branches must set visibility. INVISIBLE keeps the field's
		// space so the layout does not shift, and "NULL" also counts as missing because the check
		// ignores case.
		if(news.getTitle() != null && !news.getTitle().equalsIgnoreCase("") && !news.getTitle().equalsIgnoreCase("null")){
			holder.newsTitle.setVisibility(View.VISIBLE);
			holder.newsTitle.setText(news.getTitle());
		}else{
			holder.newsTitle.setVisibility(View.INVISIBLE);
		}
		
		if(news.getDescription() != null && !news.getDescription().equalsIgnoreCase("") && !news.getDescription().equalsIgnoreCase("null")){
			holder.newsDescrizione.setVisibility(View.VISIBLE);
			holder.newsDescrizione.setText(news.getDescription());
		}else{
			holder.newsDescrizione.setVisibility(View.INVISIBLE);
		}
	
		// A URL containing "missing.png" counts as no image: no load is started for this row, and a
		// reused row drops the previous picture and any load still pending for it.
		if(news.getThumbnail() != null && !news.getThumbnail().equalsIgnoreCase("") && !news.getThumbnail().contains("missing.png")){
			ImageLoader.getInstance().displayImage(news.getThumbnail(), holder.newsPreview, options);
		}else{
			ImageLoader.getInstance().cancelDisplayTask(holder.newsPreview);
			holder.newsPreview.setImageDrawable(null);
		}
		
		if(news.getData() != null && !news.getData().equalsIgnoreCase("") && !news.getData().equalsIgnoreCase("null")){
			holder.newsData.setVisibility(View.VISIBLE);
			// Example: "12-03-2015" is shown as "12" above "Mar".
			holder.newsData.setText(setDate(news.getData()));
		}else{
			holder.newsData.setVisibility(View.INVISIBLE);
		}
		
		return v;
	}
	
	private static class NewsHolder{
		public TextView newsTitle;
		public TextView newsDescrizione;
		public ImageView newsPreview;
		public TextView newsData;
	}
	
	// Replaces a dash-separated date with its first part followed by the Italian month abbreviation
	public String setDate(String pData){
		
		// "12-03-2015" splits into ["12", "03", "2015"] and only the first two parts are used. The
		// input must contain a dash, and a month part outside "01" to "12", such as "3", returns
		// the input unchanged.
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
