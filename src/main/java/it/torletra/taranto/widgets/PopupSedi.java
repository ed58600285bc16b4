package it.torletra.taranto.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Menu a tendina delle categorie di sedi, a scelta multipla. La voce con id 0 è "tutte": la
 * selezione la cambia chi ascolta, con setAllItem() e setSelectedItem(id).
 */
public class PopupSedi extends BasePopup<PopupSediItem> {

	private static final int ALL_ID = 0;

	public PopupSedi(Context context) {
		super(context);
	}

	/** Seleziona solo la voce "tutte". */
	public void setAllItem() {
		for (PopupSediItem i : items())
			i.setSelected(i.getId() == ALL_ID);
		refresh();
	}

	/** Inverte la selezione della categoria; senza categorie selezionate torna "tutte". */
	public void setSelectedItem(int id) {
		PopupSediItem item = getItem(id);
		if (item != null)
			item.setSelected(!item.isSelected());
		boolean any = false;
		for (PopupSediItem i : items())
			any |= i.getId() != ALL_ID && i.isSelected();
		PopupSediItem all = getItem(ALL_ID);
		if (all != null)
			all.setSelected(!any);
		refresh();
	}

	@Override
	protected View buildRow(PopupSediItem item) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(10), dp(6), dp(10), dp(6));

		ImageView icon = new ImageView(context);
		row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
		String url = item.getIconUrl();
		if (url != null && url.length() > 0 && ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().displayImage(url, icon);

		CheckBox check = new CheckBox(context);
		check.setText(item.getTitleText());
		check.setTextColor(Color.WHITE);
		check.setChecked(item.isSelected());
		check.setClickable(false);
		check.setFocusable(false);
		row.addView(check, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}

	@Override
	protected void onRowClick(PopupSediItem item) {
		if (listener != null)
			listener.onItemClick(item.getId());
	}
}
