/*
 * Downloads a feed with OkHttp and parses it with DOM into an RSSFeed holding the channel link and
 * one RSSItem per item element. Each item field is read from a direct child element, so values are
 * never mixed up between nesting levels. Every failure, from HTTP status through parsing to a bad
 * enclosure length, comes out as RSSReaderException.
 */
package api.rss.parse.handler;

import android.net.Uri;

import api.rss.parse.RSSFeed;
import api.rss.parse.RSSItem;
import api.rss.parse.RSSReaderException;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fetches an RSS 2.0 feed over HTTP and parses it.
 */
public class RSSReader {

    public RSSFeed load(String url) throws RSSReaderException {
        // A new client per call. The try-with-resources closes the response on every path.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // Any status outside 2xx becomes an error before the body is read.
            if (!response.isSuccessful()) {
                throw new RSSReaderException("HTTP " + response.code() + " " + url, null);
            }
            try (InputStream in = response.body().byteStream()) {
                // The first channel element is used. A document without one leaves channel null,
                // and the resulting exception becomes "Cannot load".
                Element channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("channel").item(0);
                RSSFeed feed = new RSSFeed(uri(child(channel, "link")));
                // Finds item elements at any depth below the channel.
                NodeList items = channel.getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i++) {
                    feed.getItems().add(item((Element) items.item(i)));
                }
                return feed;
            }
        } catch (RSSReaderException e) {
            // Rethrown as-is so an HTTP error is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new RSSReaderException("Cannot load " + url, e);
        }
    }

    private static RSSItem item(Element e) {
        RSSItem item = new RSSItem();
        item.title = text(child(e, "title"));
        item.link = uri(child(e, "link"));
        item.pubDateStr = text(child(e, "pubDate"));
        try {
            // Locale.US lets English day and month names parse. A missing or odd date leaves
            // pubDate null without failing the item.
            item.pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(item.pubDateStr);
        } catch (Exception ignored) {
        }
        item.description = text(child(e, "description"));
        // The DOM factory is not namespace-aware, so prefixed names such as "content:encoded"
        // match literally by node name.
        item.content = text(child(e, "content:encoded"));
        item.itunesDuration = text(child(e, "itunes:duration"));
        item.image = attribute(child(e, "itunes:image"), "href");
        item.thumbnail = attribute(child(e, "media:thumbnail"), "url");
        Element enclosure = child(e, "enclosure");
        if (enclosure != null) {
            String length = enclosure.getAttribute("length");
            item.enclosure = new RSSItem.Enclosure(Uri.parse(enclosure.getAttribute("url")),
                    length.isEmpty() ? 0 : Integer.parseInt(length.trim()));
        }
        return item;
    }

    /**
     * The first direct child of that name, so an item's link is not taken for the channel's.
     */
    private static Element child(Element parent, String name) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    private static Uri uri(Element e) {
        String text = text(e);
        // An empty link is treated as absent.
        return text == null || text.isEmpty() ? null : Uri.parse(text);
    }

    private static String attribute(Element e, String name) {
        // Returns null for an absent attribute, where getAttribute alone would give an empty
        // string.
        return e == null || !e.hasAttribute(name) ? null : e.getAttribute(name);
    }
}
