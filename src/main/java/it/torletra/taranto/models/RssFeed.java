/*
 * Holds one parsed feed entry: title, category, link, published text, author, summary, content,
 * image and a separate sort date string. Every value is stored as passed, with no prefix and no
 * parsing.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class RssFeed implements Serializable {

    private static final long serialVersionUID = 1354014L;

    /**
     * sort_date is independent of published, and neither is derived from the other here.
     */
    private String title, category, url, published, summary, content, author, image, sort_date;


    /**
     * Author comes before summary and content in this argument list, unlike the order the fields
     * are declared in. Callers must pass them in this order, or the values land in the wrong
     * fields.
     */
    public RssFeed(String pTitle, String pCategory, String pUrl, String pPublished, String pAuthor, String pSummary, String pContent, String pImage, String pSortDate) {
        this.title = pTitle;
        this.category = pCategory;
        this.url = pUrl;
        this.published = pPublished;
        this.author = pAuthor;
        this.summary = pSummary;
        this.content = pContent;
        this.image = pImage;
        this.sort_date = pSortDate;
    }

    public void setTitle(String pTitle) {
        this.title = pTitle;
    }
    public void setCategory(String pCategory) { this.category = pCategory; }
    public void setUrl(String pUrl) { this.url = pUrl; }
    public void setPublished(String pPublished) { this.published = pPublished; }
    public void setAuthor(String pAuthor) { this.author = pAuthor; }
    public void setSummary(String pSummary) { this.summary = pSummary; }
    public void setContent(String pContent) { this.content = pContent; }
    public void setImage(String pImage) { this.image = pImage; }
    public void setSortDate(String pSortDate) { this.sort_date = pSortDate; }

    public String getTitle() {
        return this.title;
    }
    public String getCategory() {
        return this.category;
    }
    public String getUrl() {
        return this.url;
    }
    public String getPublished() { return this.published; }
    public String getSummary() { return this.summary; }
    public String getContent() { return this.content; }
    public String getAuthor() { return this.author; }
    public String getImage() { return this.image; }
    public String getSortDate() { return this.sort_date; }

}
