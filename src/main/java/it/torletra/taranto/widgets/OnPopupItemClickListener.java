package it.torletra.taranto.widgets;

/** Riceve l'id della voce toccata in un Popup o PopupSedi. */
public interface OnPopupItemClickListener {
	void onItemClick(int id);
}
