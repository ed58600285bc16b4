/*
 * Holds one photo album: id, name, size and date as text, a cover preview URL with the media host
 * prepended, and a numeric code derived from id, name and size. The constructor sets the plain
 * fields, builds the cover URL, then computes the code.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class Gallery implements Serializable {

    private static final long serialVersionUID = 4654011L;

    private String id, name, date, size, uniqueAlbumCode, cover_preview_url;

    public Gallery(String pId, String pName, String pSize, String pDate, String pCoverPreview) {
        this.id = pId;
        this.name = pName;
        this.size = pSize;
        this.date = pDate;
        setCoverUrl(pCoverPreview);
        // The code is computed only here. Later calls to setId, setName or setSize leave it
        // unchanged unless setUniqueAlbumCode is called again.
        setUniqueAlbumCode(pId, pName, pSize);
    }

    public void setId(String pId) {
        this.id = pId;
    }
    public void setCoverUrl(String pCover) {
        this.cover_preview_url = "http://www.media-host.example" + pCover;
    }
    public void setName(String pName) {
        this.name = pName;
    }
    public void setSize(String pSize) {
        this.size = pSize;
    }
    public void setDate(String pDate) {
        this.date = pDate;
    }
    public void setUniqueAlbumCode(String pId, String pName, String pSize) {
        // Adds the three String hash codes in int arithmetic, which wraps on overflow, and keeps
        // the decimal text. For id a, name b and size c the hashes are 97, 98 and 99, giving
        // "294". A null argument throws NullPointerException.
        this.uniqueAlbumCode = String.valueOf(pId.hashCode() + pName.hashCode() + pSize.hashCode());
    }

    public String getId() {
        return this.id;
    }
    public String getCoverUrl() {return this.cover_preview_url;}
    public String getName() {
        return this.name;
    }
    public String getSize() {
        return this.size;
    }
    public String getDate() {
        return this.date;
    }
    public String getUniqueAlbumCode() {return this.uniqueAlbumCode;}
}
