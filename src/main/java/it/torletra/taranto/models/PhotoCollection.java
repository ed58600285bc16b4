package it.torletra.taranto.models;

import java.io.Serializable;
import java.util.ArrayList;

/** Un album: nome, numero di foto dichiarato dal server e le foto. */
public class PhotoCollection implements Serializable {

    private static final long serialVersionUID = 4654023L;

    private String id, name, size;
    private ArrayList<Photo> assets;

    public PhotoCollection(String pId, String pName, String pSize, ArrayList<Photo> pAssets) {
        this.id = pId;
        this.name = pName;
        this.size = pSize;
        this.assets = pAssets != null ? pAssets : new ArrayList<Photo>();
    }

    public String getName() { return this.name; }
    public String getSize() { return this.size; }
    public ArrayList<Photo> getAssets() { return this.assets; }
}
