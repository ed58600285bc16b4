package it.torletra.taranto.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/** Menu a tendina a scelta singola: toccare una voce la seleziona e la passa al listener. */
public class Popup extends BasePopup<PopupItem> {

	public Popup(Context context) {
		super(context);
	}

	@Override
	protected View buildRow(PopupItem item) {
		TextView row = new TextView(context);
		row.setText(item.getTitleText());
		row.setTextColor(Color.WHITE);
		row.setTextSize(16);
		row.setSingleLine(true);
		row.setPadding(dp(14), dp(10), dp(14), dp(10));
		return row;
	}

	@Override
	protected void onRowClick(PopupItem item) {
		for (PopupItem i : items())
			i.setSelected(i == item);
		refresh();
		if (listener != null)
			listener.onItemClick(item.getId());
	}
}
