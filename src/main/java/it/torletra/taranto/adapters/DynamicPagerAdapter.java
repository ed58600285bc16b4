package it.torletra.taranto.adapters;

import java.util.ArrayList;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter di viste che si possono aggiungere e togliere a runtime. Le viste tolte
 * rispondono POSITION_NONE, così il ViewPager le elimina al prossimo notifyDataSetChanged().
 */
public class DynamicPagerAdapter extends PagerAdapter {

	private final ArrayList<View> views = new ArrayList<View>();

	@Override
	public int getItemPosition(Object object) {
		int index = views.indexOf(object);
		return index == -1 ? POSITION_NONE : index;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = views.get(position);
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** Aggiunge la vista in fondo e ne dà la posizione. */
	public int addView(View v) {
		views.add(v);
		return views.size() - 1;
	}

	/** Toglie la vista e ne dà la posizione che aveva (-1 se non c'era). */
	public int removeView(ViewPager pager, View v) {
		int position = views.indexOf(v);
		if (position != -1) {
			views.remove(position);
			notifyDataSetChanged();
		}
		return position;
	}

	public void removeAll(ViewPager pager) {
		views.clear();
		notifyDataSetChanged();
	}

	public View getView(int position) {
		return views.get(position);
	}
}
