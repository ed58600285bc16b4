/*
 * Fills a grid with Product items, each cell showing name, price and a cover image, and lets the
 * grid be narrowed to one category through a Filter. origProductList keeps the full list given to
 * the constructor. productList is what getCount, getItem and getView read and what the filter
 * replaces. getFilter hands out one lazily built ProductFilter: its performFiltering picks
 * matching products from the full list, and its publishResults swaps them in and refreshes the
 * grid. Cells are recycled through a ProductHolder kept as each view's tag.
 */
package it.torletra.taranto.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.torletra.taranto.R;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.models.Product;
import it.torletra.taranto.widgets.AutoScrollingTextView;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends ArrayAdapter<Product>implements Filterable{

	private List<Product> productList;
	/**
	 * Starts as the same list object as productList and is never reassigned, so every filter pass
	 * and resetData return to it.
	 */
	private List<Product> origProductList;
	private Context context;
	private DisplayImageOptions options;
	private Filter productFilter;

	public ProductAdapter(List<Product> pProductList, Context ctx) {
		super(ctx,R.layout.vetrina_personalizzata_t1_grid_item,pProductList);
		this.productList=pProductList;
		this.context=ctx;
		this.origProductList=productList;
		
		// Same image settings for every cell: the view is cleared before loading, bitmaps are
		// decoded in RGB_565, cached in memory and on disk, scaled to the view and faded in over
		// 600 ms.
		options = new DisplayImageOptions.Builder()
        .resetViewBeforeLoading(true)
        .cacheInMemory(true).cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .displayer(new FadeInBitmapDisplayer(600))
        .build();
	}

	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public Product getItem(int position) {
		return productList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return productList.get(position).hashCode();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v=convertView;
		ProductHolder holder=new ProductHolder();
		
		// Only a freshly inflated cell looks up its children and sets fonts; a recycled one reuses
		// the ProductHolder from its tag.
		if(convertView == null){
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.vetrina_personalizzata_t1_grid_item, null);
			
			AutoScrollingTextView t=(AutoScrollingTextView)v.findViewById(R.id.AutoScrollingTextView_personalizzata_t1_vetrina_grid_item_titolo);
			t.setTypeface(Splash_t1.HELVETICA_BOLD);
			
			TextView t2=(TextView)v.findViewById(R.id.TextView_personalizzata_t1_vetrina_grid_item_prezzo);
			t2.setTypeface(Splash_t1.HELVETICA_BOLD);
			
			ImageView i2=(ImageView)v.findViewById(R.id.ImageView_personalizzata_t1_vetrina_grid_item_preview);
			
			holder.productTitle=t;
			holder.productPrice=t2;
			holder.productPreview=i2;
			
			v.setTag(holder);
		}else{
			holder=(ProductHolder)v.getTag();
		}
		
		Product product = productList.get(position);
		
		if(product.getName() != null && !product.getName().equalsIgnoreCase("") && !product.getName().equalsIgnoreCase("null")){
			holder.productTitle.setVisibility(View.VISIBLE);
			holder.productTitle.setText(product.getName());
			
		}else{
			holder.productTitle.setVisibility(View.INVISIBLE);
		}
		
		
		if(product.getPrice() != null && !product.getPrice().equalsIgnoreCase("") && !product.getPrice().equalsIgnoreCase("null")){
			holder.productPrice.setVisibility(View.VISIBLE);

			// Plain numeric prices get the euro sign appended; labels and already-formatted prices are shown as they are
			if(product.getPrice().contains("€") || product.getPrice().contains("%") || product.getPrice().equalsIgnoreCase("saldi") || product.getPrice().equalsIgnoreCase("gratis") || product.getPrice().equalsIgnoreCase("sconti")){
				holder.productPrice.setText(product.getPrice());
			}else{
				// Example: "12,50" is shown as "12,50€", while "Gratis" or "20%" are shown
				// unchanged; the label checks ignore case.
				holder.productPrice.setText(product.getPrice()+ "€");
			}
		}else{
			holder.productPrice.setVisibility(View.INVISIBLE);
		}
	
		// A URL containing "missing.png" counts as no image: no load is started, and a reused cell
		// drops the previous picture and any load still pending for it.
		if(product.getCoverPreview() != null && !product.getCoverPreview().equalsIgnoreCase("") && !product.getCoverPreview().contains("missing.png")){
			ImageLoader.getInstance().displayImage(product.getCoverPreview(), holder.productPreview, options);
		}else{
			ImageLoader.getInstance().cancelDisplayTask(holder.productPreview);
			holder.productPreview.setImageDrawable(null);
		}
		
		return v;
	}
	
	private static class ProductHolder{
		public AutoScrollingTextView productTitle;
		public TextView productPrice;
		public ImageView productPreview;
	}

	/**
	 * Points productList back at the full list without calling notifyDataSetChanged, so the caller
	 * must notify for the grid to redraw.
	 */
	public void resetData() {
		productList = origProductList;
	}

	public Filter getFilter() {
		// Built on the first call and reused afterwards, so nPlanetList persists across filter
		// passes.
		if (productFilter == null)
			productFilter = new ProductFilter();
	    return productFilter;
	}

	public class ProductFilter extends Filter{
		/**
		 * Holds the last filtered result; it stays null until a non-empty constraint has been
		 * filtered.
		 */
		private ArrayList<Product> nPlanetList;

		protected FilterResults performFiltering(CharSequence constraint) {
			
			FilterResults results = new FilterResults();

			// A null or empty constraint skips filtering and restores the full list.
			if (constraint != null && constraint.length() != 0) {

				nPlanetList = new ArrayList<Product>();
				// Runs over the original list, so a second filter is not limited to the result
				// of the first.
				for (Product e : origProductList) {
					// For a String constraint the match is exact and case-sensitive: "Shoes" does
					// not match a category of "shoes".
					if (constraint.equals(e.getCategory())) {
						nPlanetList.add(e);
					}
				}
				
				results.values = nPlanetList;
				results.count = nPlanetList.size();
				
			} else {
				results.values = origProductList;
				results.count = origProductList.size();
			}
			
			return results;
		}

		/**
		 * Filter runs performFiltering off the main thread and this method on it, so productList
		 * is only reassigned on the thread that draws the grid.
		 */
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			productList = (List<Product>) results.values;
			notifyDataSetChanged();
		}

		public List<Product> getFilerResult() {
			// Returns the last filtered list if it has items, otherwise the list now displayed. It
			// needs nPlanetList to exist, so it must follow a filter pass with a non-empty
			// constraint.
			return (nPlanetList.size() != 0) ? nPlanetList : productList;
		}
	}
}
