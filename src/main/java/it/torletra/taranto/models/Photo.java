/*
 * Pairs a preview image URL with a full-size one. Each is built by prepending the media host to
 * the relative path passed in; the constructor runs both setters, and getFullSize returns the
 * full-size URL.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class Photo implements Serializable {

    private static final long serialVersionUID = 4654022L;

    private String preview, fullsize;

    public Photo(String pPreview, String pFullSize) {
        setPreviewUrl(pPreview);
        setFullsizeUrl(pFullSize);
    }

    public void setPreviewUrl(String pPreview) {
        this.preview = "http://www.media-host.example" + pPreview;
    }
    public void setFullsizeUrl(String pFull) {
        this.fullsize = "http://www.media-host.example" + pFull;
    }

    public String getPreviewUrl() {
        return this.preview;
    }
    public String getFullSize() {return this.fullsize;}

}
