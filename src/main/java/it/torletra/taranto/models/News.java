/*
 * Holds one news item: id, title, description, a full image, a thumbnail, a data string and an
 * external link. The constructor sends both image paths through setFullImage and setThumbnail,
 * which prepend the media host. The text fields are stored as given.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class News implements Serializable {

    private static final long serialVersionUID = 4654399L;

    private String id, title, description, full_image, thumbnail, data, external_link;

    public News(String pId, String pTitle, String pDescription, String pFullImage, String pThumbnail, String pData, String pExternalLink) {
        this.id = pId;
        this.title = pTitle;
        this.description = pDescription;
        // Using the setters gives the same result at construction and on later updates: the path
        // /n/1.jpg becomes the host followed by /n/1.jpg in both cases.
        setFullImage(pFullImage);
        setThumbnail(pThumbnail);
        this.data = pData;
        this.external_link = pExternalLink;
    }

    public void setId (String pId) { this.id = pId; }
    public void setTitle (String pTitle) { this.title = pTitle; }
    public void setDescription (String pDescription) { this.description = pDescription; }
    public void setFullImage (String pCover) { this.full_image = "http://www.media-host.example" + pCover; }
    public void setThumbnail (String pThumbnail) { this.thumbnail = "http://www.media-host.example" + pThumbnail; }
    public void setData (String pData) { this.data = pData; }
    public void setExternalLink(String pExternalLink) { this.external_link = pExternalLink; }

    public String getId() { return this.id; }
    public String getTitle() { return this.title; }
    public String getDescription() { return this.description; }
    public String getFullImage() { return this.full_image; }
    public String getThumbnail() { return this.thumbnail; }
    public String getData() { return this.data; }
    public String getExternalLink() { return this.external_link; }

}
