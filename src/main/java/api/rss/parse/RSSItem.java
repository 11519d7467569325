/*
 * A plain holder for one parsed feed item. RSSReader fills its public fields directly and leaves
 * each one null when the feed lacks that element.
 */
package api.rss.parse;

import android.net.Uri;

import java.util.Date;

/**
 * One item of a feed, with every member the feed handler reads.
 */
public class RSSItem {

    /**
     * The item's media attachment. Its length is 0 when the feed gives none.
     */
    public static class Enclosure {
        private final Uri url;
        private final int length;

        public Enclosure(Uri url, int length) {
            this.url = url;
            this.length = length;
        }

        public Uri getUrl() {
            return url;
        }

        public int getLength() {
            return length;
        }
    }

    public String title;
    public Uri link;
    /**
     * null when pubDateStr is missing or does not match the reader's date pattern; pubDateStr
     * keeps the raw text either way.
     */
    public Date pubDate;
    public String pubDateStr;
    public String description;
    public String content;
    public Enclosure enclosure;
    public String itunesDuration;
    /**
     * Both images come from attributes, so each is null when its element or attribute is absent.
     */
    public String image;
    public String thumbnail;

    public String getTitle() {
        return title;
    }

    public Uri getLink() {
        return link;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public String getPubDateStr() {
        return pubDateStr;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public Enclosure getEnclosure() {
        return enclosure;
    }

    public String getItunesDuration() {
        return itunesDuration;
    }

    public String getImage() {
        return image;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
