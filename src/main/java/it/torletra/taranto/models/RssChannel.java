/*
 * Holds one feed source: an id, a display name, the feed URL and an html_summary value. All four
 * are stored exactly as passed, with no host prefix.
 */
package it.torletra.taranto.models;

import java.io.Serializable;

public class RssChannel implements Serializable {

    private static final long serialVersionUID = 1654014L;

    private String id, channel_name, feed_url, html_summary;

    public RssChannel(String pId, String pChannelName, String pFeedUrl, String pHtmlSummary) {
        this.id = pId;
        this.channel_name = pChannelName;
        this.feed_url = pFeedUrl;
        this.html_summary = pHtmlSummary;
    }

    public void setId(String pId) { this.id = pId; }
    public void setChannelName(String pChannelName) { this.channel_name = pChannelName; }
    public void setFeedUrl(String pFeedUrl) { this.feed_url = pFeedUrl; }
    /**
     * Pairs with getHtmlSummary; the setter and getter names differ, but both use the html_summary
     * field.
     */
    public void setHtmlInSummary(String pHtmlSummary) { this.html_summary = pHtmlSummary; }

    public String getId() { return this.id; }
    public String getChannelName() { return this.channel_name; }
    public String getFeedUrl() { return this.feed_url; }
    public String getHtmlSummary() { return this.html_summary; }

}
