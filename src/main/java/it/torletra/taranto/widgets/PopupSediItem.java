package it.torletra.taranto.widgets;

/** Voce di PopupSedi: una categoria di sedi con icona e id di categoria (il pin serve solo alla mappa). */
public class PopupSediItem extends PopupItem {

	private final String iconUrl;
	private final String catId;

	public PopupSediItem(int id, String title, String iconUrl, int pinId, String catId, boolean selected) {
		super(id, title, selected);
		this.iconUrl = iconUrl;
		this.catId = catId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getCatId() {
		return catId;
	}
}
