package it.torletra.taranto.widgets;

import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

/**
 * Elenco di voci in una PopupWindow ancorata sotto una vista. Le voci sono indicizzate per id:
 * aggiungere di nuovo un id sostituisce la voce al suo posto. Le righe sono costruite in codice.
 */
public abstract class BasePopup<T extends PopupItem> {

	protected static final int COLOR_BACKGROUND = 0xF0202020;
	protected static final int COLOR_SELECTED = 0xFF3A6EA5;

	protected final Context context;
	private final PopupWindow window;
	private final LinearLayout rows;
	private final Map<Integer, T> items = new LinkedHashMap<Integer, T>();
	protected OnPopupItemClickListener listener;

	protected BasePopup(Context context) {
		this.context = context;
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		window = new PopupWindow(scroll, dp(220), ViewGroup.LayoutParams.WRAP_CONTENT, false);
		window.setBackgroundDrawable(new ColorDrawable(COLOR_BACKGROUND));
	}

	public void setOnItemClickListener(OnPopupItemClickListener listener) {
		this.listener = listener;
	}

	public void addItem(T item) {
		items.put(item.getId(), item);
		refresh();
	}

	public T getItem(int id) {
		return items.get(id);
	}

	public void removeAll() {
		items.clear();
		refresh();
	}

	/** Mostra l'elenco sotto la vista; la vista deve essere già in una finestra. */
	public void show(View anchor) {
		if (!window.isShowing() && anchor.getWindowToken() != null)
			window.showAsDropDown(anchor);
	}

	public void noShow() {
		if (window.isShowing())
			window.dismiss();
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	protected Iterable<T> items() {
		return items.values();
	}

	protected void refresh() {
		rows.removeAllViews();
		for (final T item : items.values()) {
			View row = buildRow(item);
			row.setBackgroundColor(item.isSelected() ? COLOR_SELECTED : 0);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick(item);
				}
			});
			rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	protected abstract View buildRow(T item);

	protected abstract void onRowClick(T item);

	protected int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}
}
