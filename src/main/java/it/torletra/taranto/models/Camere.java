/*
 * Holds one room listing: id, room type, title, description, external link, a list of service
 * names, a list of Photo assets and a list of Prices periods, plus a cover image URL. The
 * constructor stores each value as given except the cover, which it sends through setCover so that
 * the cover gains the fixed media host prefix. The three lists are kept by reference. Changes made
 * through the getters, or by the caller that passed the lists, therefore show up in this object.
 */
package it.torletra.taranto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Camere implements Serializable {

    private static final long serialVersionUID = 1654021L;

    private String id, room_type, title, description, external_link, cover_preview;
    private ArrayList<String> services;
    private ArrayList<Photo> image_assets_paths;
    private ArrayList<Prices> prezzi;

    public Camere(String pId, String pRoomType, String pTitle, String pDescription, String pExternalLink, ArrayList<String> pServices, ArrayList<Photo> pAssets, ArrayList<Prices> pPrezzi, String pCover) {
        this.id = pId;
        this.room_type = pRoomType;
        this.title = pTitle;
        this.description = pDescription;
        this.external_link = pExternalLink;
        this.services = pServices;
        this.image_assets_paths = pAssets;
        this.prezzi = pPrezzi;
        // Calling setCover rather than assigning the field means construction and later updates
        // build the cover URL the same way.
        setCover(pCover);
    }

    public void setId(String pId) {
        this.id = pId;
    }
    public void setRoomType(String pRoomType) { this.room_type = pRoomType; }
    public void setTitle(String pTitle) {
        this.title = pTitle;
    }
    public void setDescription(String pDescription) { this.description = pDescription; }
    public void setExternalLink(String pExternalLink) { this.external_link = pExternalLink; }
    public void setServices(ArrayList<String> pServices) { this.services = pServices; }
    public void setAssets(ArrayList<Photo> pAssets) { this.image_assets_paths = pAssets; }
    public void setPrices(ArrayList<Prices> pPrices) { this.prezzi = pPrices; }
    /**
     * Prepends the media host to a relative path, so /rooms/a.jpg becomes the host followed by
     * /rooms/a.jpg. A null path gives the host followed by the text null.
     */
    public void setCover (String pCover) { this.cover_preview = "http://www.media-host.example" + pCover; }

    public String getId() {
        return this.id;
    }
    public String getRoomType() { return this.room_type; }
    public String getTitle() { return this.title; }
    public String getDescription() { return this.description; }
    public String getExternalLink() { return this.external_link; }
    public ArrayList<String> getServices() { return this.services; }
    public ArrayList<Photo> getAssets() { return this.image_assets_paths; }
    public ArrayList<Prices> getPrices() { return this.prezzi; }
    public String getCover() { return this.cover_preview; }

}
