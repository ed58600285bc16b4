/*
 * Holds one event: id, name, address, region, description, two cover images, coordinates, a date
 * string, a category and an external link. The constructor assigns most fields directly but passes
 * both cover paths through their setters. Those setters prepend the media host, so callers supply
 * relative paths. Category is not a constructor argument and stays null until setCategory is
 * called.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class Event implements Serializable {

    private static final long serialVersionUID = 4654014L;

    private String id, name, address, region, description, cover_url, cover_preview_url, date, category, external_link;
    /**
     * Boxed Float, so a caller can pass null; getLatitude or getLongitude then returns null, and
     * unboxing that value throws NullPointerException.
     */
    private Float latitude, longitude;

    public Event(String pId, String pName, String pAddress, String pRegion, String pDescription, String pCoverUrl, String pCoverPreview, Float pLatitude, Float pLongitude, String pDate, String pExternalLink) {
        this.id = pId;
        this.name = pName;
        this.address = pAddress;
        this.region = pRegion;
        this.description = pDescription;
        // Both cover setters add the host prefix; assigning the fields directly here would leave
        // the URLs relative.
        setCoverUrl(pCoverUrl);
        setCoverPreviewUrl(pCoverPreview);
        this.latitude = pLatitude;
        this.longitude = pLongitude;
        this.date = pDate;
        this.external_link = pExternalLink;
    }

    public void setId(String pId) {
        this.id = pId;
    }
    public void setName(String pName) { this.name = pName; }
    public void setAddress(String pAddress) { this.address = pAddress; }
    public void setRegion(String pRegion) { this.region = pRegion; }
    public void setDescription(String pDescription) { this.description = pDescription; }
    public void setCoverUrl(String pCoverUrl) { this.cover_url = "http://www.media-host.example" + pCoverUrl; }
    public void setCoverPreviewUrl(String pCoverPreviewUrl) { this.cover_preview_url = "http://www.media-host.example" + pCoverPreviewUrl; }
    public void setLatitude(Float pLatitude) { this.latitude = pLatitude; }
    /**
     * Pairs with getLongitude; no range check is applied to the value.
     */
    public void setLongityde(Float pLongitude) { this.longitude = pLongitude; }
    public void setDate(String pDate) { this.date = pDate; }
    public void setCategory(String pCategory) { this.category = pCategory; }
    public void setExternalLink(String pExternalLink) { this.external_link = pExternalLink; }

    public String getId() {
        return this.id;
    }
    public String getName() {
        return this.name;
    }
    public String getAddress() {
        return this.address;
    }
    public String getRegion() {
        return this.region;
    }
    public String getDescription() {
        return this.description;
    }
    public String getCoverUrl() { return this.cover_url; }
    public String getCoverPreviewUrl() { return this.cover_preview_url; }
    public Float getLatitude() {return this.latitude; }
    public Float getLongitude(){return this.longitude;}
    public String getDate() { return this.date; }
    public String getCategory() { return this.category; }
    public String getExternalLink() { return this.external_link; }


}
