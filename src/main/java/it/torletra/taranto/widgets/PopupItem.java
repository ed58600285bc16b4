package it.torletra.taranto.widgets;

/** Voce di un Popup: id, titolo e stato di selezione. */
public class PopupItem {

	private final int id;
	private final String title;
	private boolean selected;

	public PopupItem(int id, String title, boolean selected) {
		this.id = id;
		this.title = title != null ? title : "";
		this.selected = selected;
	}

	public int getId() {
		return id;
	}

	public String getTitleText() {
		return title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
