/*
 * Holds one product: id, name, description, price text, category, external link and two images.
 * The constructor routes the cover and preview paths through setCoverImage and setCoverPreview,
 * which prepend the media host. All other values are stored as given.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class Product implements Serializable {

    private static final long serialVersionUID = 4614399L;

    /**
     * Price is kept as text, so any currency symbol or decimal separator passes through unchanged.
     */
    private String id, name, description, price, cover_url, cover_preview_url, category, external_link;

    public Product(String pId, String pName, String pDescription, String pPrice, String pCover_url, String pCover_preview_url, String pCategory, String pExternal_link) {
        this.id = pId;
        this.name = pName;
        this.description = pDescription;
        this.price = pPrice;
        setCoverImage(pCover_url);
        setCoverPreview(pCover_preview_url);
        this.category = pCategory;
        this.external_link = pExternal_link;
    }

    public void setId (String pId) { this.id = pId; }
    public void setName (String pName) { this.name = pName; }
    public void setDescription(String pDescription) { this.description = pDescription; }
    public void setPrice (String pPrice) { this.price = pPrice; }
    /**
     * Read back through getCover, not through a getter named after this setter.
     */
    public void setCoverImage (String pCover) { this.cover_url = "http://www.media-host.example" + pCover; }
    /**
     * Despite the parameter name pThumbnail, this stores the preview path, which is read back
     * through getCoverPreview.
     */
    public void setCoverPreview (String pThumbnail) { this.cover_preview_url = "http://www.media-host.example" + pThumbnail; }
    public void setCategory(String pCategory) { this.category = pCategory; }
    public void setExternalLink(String pExternalLink) { this.external_link = pExternalLink; }

    public String getId() { return this.id; }
    public String getName() { return this.name; }
    public String getDescription() { return this.description; }
    public String getPrice() { return this.price; }
    public String getCover() { return this.cover_url; }
    public String getCoverPreview() { return this.cover_preview_url; }
    public String getCategory() { return this.category; }
    public String getExternalLink() { return this.external_link; }

}
