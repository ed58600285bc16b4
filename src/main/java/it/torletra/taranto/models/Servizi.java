/*
 * Holds one service entry: id, title, description, a photo and a photo preview, a category and an
 * external link. The constructor routes both photo paths through their setters so they get the
 * media host prefix. Other values are stored as given.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class Servizi implements Serializable {

    private static final long serialVersionUID = 4654012L;

    /**
     * category is not a constructor argument, so it stays null until setCategory is called.
     */
    private String id, title, description, photo_url, photo_preview_url, category, external_link;

    public Servizi(String pId, String pTitle, String pDescription, String pPhotoUrl, String pPhotoPreviewUrl, String pExternalLink) {
        this.id = pId;
        this.title = pTitle;
        this.description = pDescription;
        // Calling the setters instead of assigning the fields keeps the prefix rule in one place
        // for both construction and later updates.
        setPhotoUrl(pPhotoUrl);
        setPhotoPreviewUrl(pPhotoPreviewUrl);
        this.external_link = pExternalLink;
    }

    public void setId(String pId) {
        this.id = pId;
    }
    public void setTitle(String pTitle) {
        this.title = pTitle;
    }
    public void setDescription(String pDescription) { this.description = pDescription; }
    public void setPhotoUrl(String pPhotoUrl) { this.photo_url = "http://www.media-host.example" + pPhotoUrl; }
    public void setPhotoPreviewUrl(String pPhotoPreviewUrl) { this.photo_preview_url = "http://www.media-host.example" + pPhotoPreviewUrl; }
    public void setCategory(String pCategory) { this.category = pCategory; }
    public void setExternalLink(String pExternalLink) { this.external_link = pExternalLink; }

    public String getId() {
        return this.id;
    }
    public String getTitle() {
        return this.title;
    }
    public String getDescription() { return this.description; }
    public String getPhotoUrl() { return this.photo_url; }
    public String getPhotoPreviewUrl() { return this.photo_preview_url; }
    public String getCategory() { return this.category; }
    public String getExternalLink() { return this.external_link; }

}
