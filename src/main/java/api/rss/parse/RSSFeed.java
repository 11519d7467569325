package api.rss.parse;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * An RSS 2.0 channel: its link and its items in feed order.
 */
public class RSSFeed {

    private final Uri link;
    private final List<RSSItem> items = new ArrayList<>();

    public RSSFeed(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }

    public List<RSSItem> getItems() {
        return items;
    }
}
