/*
 * Holds one venue: text fields, coordinates, lists of emails, phones and notes, category data, a
 * pin id, a website, an android_app value and a distance. It is built empty and filled through
 * setters. The two photo setters prepend the media host. The category icon URL, website and
 * android_app are stored exactly as given.
 */
package it.torletra.taranto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Sedi implements Serializable {

    private static final long serialVersionUID = 4178012L;

    private String id, address, description, name, venue_category_name, photo_preview_url, photo_url, category_icon_url, website, android_app;
    /**
     * Boxed, so getLatitude and getLongitude return null until set, and unboxing a null value
     * throws NullPointerException.
     */
    private Float latitude, longitude;
    private ArrayList<String> emails, phones, notes;
    /**
     * Primitive ints, so both read 0 until set rather than null.
     */
    private int venue_category_id, pinId;
    /**
     * Starts at 0.0 rather than null, so getDistance returns a number even before setDistance
     * runs; setDistance can still store null.
     */
    private Double distance = 0.0;

    public Sedi() {}

    public void setId(String pId) {
        this.id = pId;
    }
    public void setAddress(String pAddress) { this.address = pAddress; }
    public void setDescription(String pDescription) { this.description = pDescription; }
    public void setName(String pName) { this.name = pName; }
    public void setVenueCategoryName(String pVenueCat) { this.venue_category_name = pVenueCat; }
    public void setEmails(ArrayList<String> pEmails) { this.emails = pEmails; }
    public void setPhones(ArrayList<String> pPhones) { this.phones = pPhones; }
    public void setNotes(ArrayList<String> pNotes) { this.notes = pNotes; }
    public void setPhotoPreviewUrl(String pPhotoPreview) { this.photo_preview_url = "http://www.media-host.example" + pPhotoPreview; }
    public void setPhotoUrl(String pPhotoUrl) { this.photo_url = "http://www.media-host.example" + pPhotoUrl; }
    public void setLatitude(Float pLatitude) { this.latitude = pLatitude; }
    public void setLongitude(Float pLongitude) { this.longitude = pLongitude; }
    public void setVenueCategoryId(int pCatId) { this.venue_category_id = pCatId; }
    /**
     * Unlike Sedi_Category.setIconUrl, this stores the icon URL unchanged, with no host prefix.
     */
    public void setCatIconUrl(String pIconUrl) { this.category_icon_url = pIconUrl; }
    public void setPinId(int pPinId) { this.pinId = pPinId; }
    public void setSite(String pSite) {this.website = pSite;}
    public void setDistance(Double pDistance) {this.distance = pDistance;}
    /**
     * The parameter shadows the field, so the this. qualifier is what makes the assignment reach
     * the field.
     */
    public void setAndroidApp(String android_app) {this.android_app = android_app;}

    public String getId() {
        return this.id;
    }
    public String getAddress() { return this.address; }
    public String getDescription() { return this.description; }
    public String getName() { return this.name; }
    public String getVenueCategoryName() { return this.venue_category_name; }
    public ArrayList<String> getEmails() { return this.emails; }
    public ArrayList<String> getPhones() { return this.phones; }
    public ArrayList<String> getNotes() { return this.notes; }
    public String getPhotoPreviewUrl() { return this.photo_preview_url; }
    public String getPhotoUrl() { return this.photo_url; }
    public Float getLatitude() { return this.latitude; }
    public Float getLongitude() { return this.longitude; }
    public int getVenueCatId() { return this.venue_category_id; }
    public String getCatIconUrl() { return this.category_icon_url; }
    public int getPinId() {return this.pinId;}
    public String getSite() {return this.website;}
    public Double getDistance() {return this.distance;}
    public String getAndroidApp() {return this.android_app;}

}
