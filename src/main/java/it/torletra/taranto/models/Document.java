/*
 * Describes one downloadable PDF: id, title, URL, file name, cover URL and size, filled through
 * setters after the no-argument constructor. Unlike most models here, the cover URL is stored
 * exactly as given, with no host prefix.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class Document implements Serializable {

    private static final long serialVersionUID = 4654011L;

    private String id, name, pdf_url, pdf_file_name, cover_url;
    /**
     * Boxed, so getSize returns null until setPdfSize is called.
     */
    private Double pdf_file_size;

    public Document() {}

    public void setId(String pId){
        this.id = pId;
    }
    public void setTitle(String pName) {
        this.name = pName;
    }
    public void setPdfUrl(String pPdfUrl) {
        this.pdf_url = pPdfUrl;
    }
    public void setPdfFileName(String pPdfFileName) {
        this.pdf_file_name = pPdfFileName;
    }
    public void setCoverUrl (String pCover){ this.cover_url = pCover; }
    public void setPdfSize(Double pSize) {this.pdf_file_size = pSize;}

    public String getId(){return this.id;}
    public String getTitle(){ return this.name; }
    public String getPdfUrl(){return this.pdf_url;}
    public String getPdfFileName(){return this.pdf_file_name;}
    public String getCover(){ return this.cover_url; }
    public Double getSize(){ return this.pdf_file_size; }

}
