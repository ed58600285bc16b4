/*
 * Holds one venue category: id, name, an icon URL with the media host prepended, a pin id and a
 * selection flag. It is built empty; the flag starts false and the pin id starts at 0 until set.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class Sedi_Category implements Serializable {

    private static final long serialVersionUID = 4658012L;

    private String id, name, icon_url;
    private boolean selection_status;
    private int pin_id;

    public Sedi_Category() {}

    public void setId(String pId) {
        this.id = pId;
    }
    public void setName(String pName) { this.name = pName; }
    /**
     * A null path gives the host followed by the text null, not a null URL.
     */
    public void setIconUrl(String pIconUrl) { this.icon_url = "http://www.media-host.example" + pIconUrl; }
    public void setPinId(int pPinId) {this.pin_id = pPinId;}
    public void setStatus(boolean pStatus) { this.selection_status = pStatus; }

    public String getId() {
        return this.id;
    }
    public String getName() { return this.name; }
    public String getIconUrl() { return this.icon_url; }
    public int getPinId() {return this.pin_id;}
    public boolean getStatus() {return this.selection_status;}

}
