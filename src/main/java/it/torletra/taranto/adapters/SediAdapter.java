package it.torletra.taranto.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import it.torletra.taranto.models.Sedi;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter Personalizzato.
 */
public class SediAdapter extends ArrayAdapter<Sedi> implements Filterable {

	/** Lista relativa alle sedi */
	private List<Sedi> sediList;
	
	/** Copia della lista globale relativa alle Sedi */
	private List<Sedi> origSediList;
	
	/** Lista filtrata per categoria */
	private List<Sedi> filteredList = new ArrayList<Sedi>();
	
	/** The list the text filter searches: the full list, or the one filtered by category */
	private List<Sedi> searchList;
	
	/** Filtro */
	private Filter sediFilter;
	
	/** Options Universal Image Loader */
	private DisplayImageOptions options;
	
	/** Puntatore all'  {@link "Android Context"} generico */
	private Context context;
	
	/**
	 * Costruttore della classe <code>SediAdapter</code>.
	 * Questo costruttore permette di instanziare l'Adapter.
	 * 
	 * @param pSediList			lista relativa alle sedi
	 * @param ctx				puntatore all' {@link "Android Context"} generico
	 */
	public SediAdapter(List<Sedi> pSediList, Context ctx) {
		// The list is also handed to ArrayAdapter, but getCount, getItem and getView read
		// sediList. Filters swap sediList for other lists, and the list given to super is not
		// changed.
		super(ctx, R.layout.sedi_comuni_t4_list_item, pSediList);
		
		this.sediList = pSediList;
		this.context = ctx;
		
		// origSediList is the same list object as pSediList, not a copy. resetData and the
		// searches rely on it staying unchanged, so every filter builds a new list instead of
		// removing items from this one.
		this.origSediList = pSediList;
		this.searchList = pSediList;
		
		// resetViewBeforeLoading clears a recycled row's old picture before the new one loads.
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY) // EXACTLY
		.displayer(new FadeInBitmapDisplayer(600))
		.build();
	}
	
	@Override
	public int getCount() {
		return sediList.size(); 
	}
	
	@Override
	public Sedi getItem(int position) {
		return sediList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the item's hashCode, so two different items can get the same id.
		return sediList.get(position).hashCode();
	}
	
	/**
	 * Metodo che definisce come devono essere modificati gli elementi
	 * rappresentati nella ListView.
	 * 
	 * @param position			posizione del dato che deve comparire nella lista
	 * @param convertView		riferimento a convertView (istanza già pronta all'utilizzo)
	 * @param parent			vista a cui appartiene convertView
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		SediHolder holder = new SediHolder();
		
		// Views are inflated and fonts are set only for new rows. Recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {

			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sedi_comuni_t4_list_item,
								null);
			
			TextView distance = (TextView) v.findViewById(R.id.distance);
			distance.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD_ITALIC);
			TextView nome = (TextView) v.findViewById(R.id.nome_sede);
			nome.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);
			TextView categoria = (TextView) v.findViewById(R.id.categoria);
			categoria.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
			TextView indirizzo = (TextView) v.findViewById(R.id.indirizzo);
			indirizzo.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);
			ImageView preview = (ImageView) v.findViewById(R.id.preview);

			holder.sediDistance = distance;
			holder.sediName = nome;
			holder.sediCategoria = categoria;
			holder.sediIndirizzo = indirizzo;
			holder.sediPreview = preview;

			v.setTag(holder);
		} else {
			holder = (SediHolder) v.getTag();
		}

		Sedi e = sediList.get(position);
		
		// A zero distance hides the label with INVISIBLE, not GONE, so every row keeps the same
		// layout.
		holder.sediDistance.setText(e.getDistance()+" Km");
		
		if(e.getDistance().doubleValue() != 0)
			holder.sediDistance.setVisibility(View.VISIBLE);
		else
			holder.sediDistance.setVisibility(View.INVISIBLE);
		
		// An empty name, or the literal text "null" in any case, hides the field. Address and
		// category follow the same rule.
		if((e.getName() != null) && (!e.getName().equalsIgnoreCase("")) && (!e.getName().equalsIgnoreCase("null"))){
			holder.sediName.setVisibility(View.VISIBLE);
			holder.sediName.setText(e.getName());
		}
		else
			holder.sediName.setVisibility(View.INVISIBLE);
		
		if((e.getVenueCategoryName() != null) && (!e.getVenueCategoryName().equalsIgnoreCase("")) && (!e.getVenueCategoryName().equalsIgnoreCase("null"))){
			holder.sediCategoria.setVisibility(View.VISIBLE);
			holder.sediCategoria.setText(e.getVenueCategoryName());
		}
		else
			holder.sediCategoria.setVisibility(View.INVISIBLE);
		
		if((e.getAddress() != null) && (!e.getAddress().equalsIgnoreCase("")) && (!e.getAddress().equalsIgnoreCase("null"))){
			holder.sediIndirizzo.setVisibility(View.VISIBLE);
			holder.sediIndirizzo.setText(e.getAddress());
		}
		else
			holder.sediIndirizzo.setVisibility(View.INVISIBLE);
		
		// URLs containing "missing.png" are treated as having no picture and are not loaded; a
		// reused row drops the previous picture and any load still pending for it.
		if((e.getPhotoPreviewUrl() != null) && (!e.getPhotoPreviewUrl().equalsIgnoreCase("")) && (!e.getPhotoPreviewUrl().contains("missing.png")))
			ImageLoader.getInstance().displayImage(e.getPhotoPreviewUrl(), holder.sediPreview, options);
		else {
			ImageLoader.getInstance().cancelDisplayTask(holder.sediPreview);
			holder.sediPreview.setImageDrawable(null);
		}

		return v;
	}
	
	public void resetData() {
		// This only restores the full list. Callers must call notifyDataSetChanged themselves.
		sediList = origSediList;
		searchList = origSediList;
	}
	
	/**
	 * Metodo che será richiamato dall'oggetto ArrayAdapter e che permette di definire il comportamento
	 * del filtro.
	 * 
	 * @return sedFilter			oggetto Filter
	 */
	@Override
	public Filter getFilter() {
		// Created on first use and reused, so each call returns the same filter.
		if (sediFilter == null)
			sediFilter = new SediFilter();

		return sediFilter;
	}

	/**
	 * @param pCatSelected	categorie selezionate dall'utente nella schermata del Filtro
	 */
	public void filterFromCat(ArrayList<String> pCatSelected){

		// Resetto lista filtri: a new list, so a text search still running over the old one on
		// its worker thread does not see it change
		filteredList = new ArrayList<Sedi>();

		// Reset first so matching runs over the full list, not over the result of the previous
		// category filter. An empty selection gives an empty list. A category selected twice adds
		// its items twice. Order follows the selection, then the list.
		resetData();
		
		// per ogni categoria selezionata
		for(int i = 0; i < pCatSelected.size(); i++){
			// cerco le corrispondenze delle categorie nella lista completa
			for (Sedi p : sediList) {
				// The id is compared as text, ignoring case, so an id of 12 matches the string
				// "12".
				if (String.valueOf(p.getVenueCatId()).equalsIgnoreCase(pCatSelected.get(i).toString()) )
					filteredList.add(p);
			}
		}

		// setto all'interno della listView
		sediList = filteredList;
		searchList = filteredList;
		notifyDataSetChanged();
	}

	private static class SediHolder {

		public TextView sediName;
		public TextView sediDistance;
		public TextView sediCategoria;
		public TextView sediIndirizzo;
		public ImageView sediPreview;
	}
	
	// Filtro sul Planet
	public class SediFilter extends Filter {

		private ArrayList<Sedi> nPlanetList;
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();

			// se la stringa di ricerca non contiene nulla, reimposta la lista originale
			if (constraint != null && constraint.length() != 0) {

				nPlanetList = new ArrayList<Sedi>();
				// blocca l'elenco dei planet per connstraint
				for (Sedi e : searchList) {
				
					// This narrows the full list or the one filtered by category, not the result
					// of an earlier search. The match is a case-insensitive substring
					// test on four fields, so all four must be non-null.
					if (e.getName().toUpperCase().contains(constraint.toString().toUpperCase()) || 
							e.getVenueCategoryName().toUpperCase().contains(constraint.toString().toUpperCase()) ||
								e.getAddress().toUpperCase().contains(constraint.toString().toUpperCase()) ||
									e.getDescription().toUpperCase().contains(constraint.toString().toUpperCase()) ) {
						nPlanetList.add(e);
					}
				}

				results.values = nPlanetList;
				results.count = nPlanetList.size();
			} else {
				// A null or empty constraint returns the full original list, which also drops any
				// category filter.
				results.values = origSediList;
				results.count = origSediList.size();
			}
			
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// Runs on the UI thread. The list is replaced, not copied, before the views are told
			// to redraw.
			sediList = (List<Sedi>) results.values;
			notifyDataSetChanged();
		}
		
		//popola il filtro del planet da ListView
		public List<Sedi> getFilerResult() {
			return nPlanetList.size() != 0 ? nPlanetList : sediList;
		}
	}
}
