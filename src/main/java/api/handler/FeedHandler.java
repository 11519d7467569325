/*
 * Reads RSS feeds and turns their items into DashboardModel records. downloadFeedList only returns
 * the items newer than a cutoff, while downloadFeed works on a stored NavigationModel. For a radio
 * entry it adds one placeholder row; otherwise it loads the feed, skips items already stored by
 * date or title, builds a model per new item, inserts them in one batch and moves the navigation's
 * update date to the newest item kept. After a feed download, checkAndRegisterFavoriteDownloads
 * may start downloading up to two stored rows of a favorite navigation. Stored data goes through
 * the DashboardDAO and NavigationDAO singletons.
 */
package api.handler;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import api.controller.FeedController;
import api.model.GenericModel;
import api.rss.parse.RSSFeed;
import api.rss.parse.RSSItem;
import api.rss.parse.RSSReaderException;
import api.rss.parse.handler.RSSReader;

import app.dao.DashboardDAO;
import app.dao.NavigationDAO;
import app.dao.PropertiesDAO;
import app.dialog.DashboardDialog;
import app.model.DashboardModel;
import app.model.NavigationModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds no fields; each call creates its own RSSReader.
 */
public class FeedHandler {

    public FeedHandler() {

    }

    public List<DashboardModel> downloadFeedList(String SITE, String FECHA) {

        List<DashboardModel> models = new LinkedList<>();

        try {

            // The cutoff is parsed as day/month/year with two-digit day and month; a null or
            // unparsable string throws inside the try, so the result is an empty list, not every
            // item.
            models.addAll(downloadFeedList(SITE, new SimpleDateFormat("dd/MM/yyyy").parse(FECHA)));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return models;
    }

    public List<DashboardModel> downloadFeedList(String SITE, Date FECHA) {

        List<DashboardModel> models = new LinkedList<>();

        try {

            RSSFeed feed = new RSSReader().load(SITE);
            int total = feed.getItems().size();

            // The loop stops at the first item whose publication date is not after FECHA, so it
            // expects newest items first; a null FECHA keeps every item.
            for (int i = 0; i < total; i++) {

                RSSItem item = feed.getItems().get(i);

                Log.d("DashboardModel", item.getPubDateStr() + " // " + item.getTitle());

                if (FECHA != null && FECHA.getTime() >= item.getPubDate().getTime()) {
                    break;
                }

                // An item without an enclosure or publication date throws below, and the outer
                // catch then returns only the models built before it.
                DashboardModel mo = new DashboardModel();
                mo.setTitle(item.getTitle());
                mo.setDateUpdate(item.getPubDate());
                mo.setImage(item.getThumbnail());
                mo.setMediaStream(item.getEnclosure().getUrl().toString());

                if (item.getLink() != null) {
                    mo.setUrl(item.getLink().toString());
                } else {
                    // With no item link, the URL falls back to an image search for the title, encoded.
                    mo.setUrl("http://www.google.com/search?q=" + Uri.encode(mo.getTitle()) + "&tbm=isch");
                }

                mo.setMediaSize(item.getEnclosure().getLength());
                mo.setMediaDuration(item.getItunesDuration());

                // Concatenating with an empty string turns a null description into the text
                // "null".
                mo.setContent("" + item.getDescription());
                models.add(mo);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return models;
    }

    public int downloadFeed(String url, Context context) {

        // If the lookup yields null, getId throws NullPointerException here, outside any catch, to
        // the caller.
        NavigationModel me = NavigationDAO.getInstance(context).selectByUrl(url);
        return downloadFeed(me.getId(), context);
    }

    /**
     * Returns the number of items inserted, 1 for a radio entry, or 0 when an exception other than
     * RSSReaderException is caught; an RSSReaderException is only printed, and the favorite check
     * still runs with the count reached so far.
     */
    public int downloadFeed(int id_navigation, Context context) {

        int count = 0;
        NavigationModel me = null;
        DashboardModel last = null;

        try {

            long startPerformTime = System.currentTimeMillis();

            me = NavigationDAO.getInstance(context).select(id_navigation);

            if (me != null) {

                String IDFEED = me.getUrl();

                if (me.isRadio()) {
                    // Radio entries skip feed parsing and the favorite check entirely.
                    return handlerRadio(context, me);
                }

                RSSFeed feed = new RSSReader().load(IDFEED);
                Date dateUpdate = me.getDateUpdate();

                if (feed != null) {

                    me.setWeb((null != feed.getLink()) ? feed.getLink().toString() : null);
                    // The row selectLast returns for a limit of 1 becomes last, the reference for
                    // the title checks below.
                    ArrayList<GenericModel> current = DashboardDAO.getInstance(context).selectLast(me.getId(), 1);
                    if (current != null && current.size() > 0) {
                        last = (DashboardModel) current.get(0);
                    }

                    // A navigation with no stored update date is on its first download, which sets
                    // the play status of new rows below.
                    boolean isFirstDownload = (dateUpdate == null);

                    int total = feed.getItems().size();

                    // Maps a media stream URL to a local file path; a usable hit fills mediaLocal
                    // below.
                    HashMap<String, String> cache_download = FeedController.getInstance().getCacheDownload();

                    ArrayList<GenericModel> batch_models = new ArrayList<GenericModel>();


                    boolean EXIST = false;

                    for (int i = 0; i < total; i++) {

                        RSSItem item = feed.getItems().get(i);

                        try {

                            if (item.getPubDate() == null) {
                                Log.d("RSSFeed Ignore::", item.getPubDate() + " :: " + item.getTitle());
                                continue;
                            }

                            //-5seg
                            if (me.getDateUpdate() != null && me.getDateUpdate().getTime() + 5000 >= item.getPubDate().getTime()) {
                                continue;
                            }

                            // caso reviso que titulo sea distinto
                            EXIST = false;
                            // The title checks run only when the navigation already has a stored
                            // row; a failure inside them is printed and leaves EXIST false, so the
                            // item is still inserted.
                            if (last != null) {
                                try {
                                    // A trimmed, case-insensitive title match with last only
                                    // refreshes that row's media stream in storage and skips the
                                    // item.
                                    if (item.getTitle().trim().equalsIgnoreCase(last.getTitle().trim())) {
                                        // actualizo ultimo item que insertó de navigation
                                        last.setMediaStream(item.getEnclosure().getUrl().toString());
                                        DashboardDAO.getInstance(context).update(last);
                                        continue;
                                    }
                                    // Any stored row with this exact title marks the item as a
                                    // duplicate; the search by title also finds longer ones.
                                    ArrayList<GenericModel> exist = DashboardDAO.getInstance(context).selectAllbyTitle(item.getTitle());
                                    for (GenericModel model : exist) {
                                        if (((DashboardModel) model).getTitle().equals(item.getTitle())) {
                                            EXIST = true;
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (EXIST) {
                                continue;
                            }

                            DashboardModel mo = new DashboardModel();
                            Log.d("DashboardModel", item.getPubDateStr() + " // " + item.getTitle());
                            mo.setTitle(item.getTitle());
                            mo.setDateUpdate(item.getPubDate());
                            mo.setImage(item.getThumbnail());
                            mo.setIdNavigation(me.getId());
                            mo.setCode(me.getCode());

                            // News items store their link as the media stream, so a news item
                            // without a link throws here and the per-item catch skips it.
                            if (me.isNews()) {
                                mo.setMediaStream(item.getLink().toString()); // se utiliza para descargar el contenido
                            } else {
                                mo.setMediaStream(item.getEnclosure().getUrl().toString()); // se utiliza para descargar el contenido
                                mo.setMediaSize(item.getEnclosure().getLength());
                            }

                            if (item.getLink() != null) {
                                mo.setUrl(item.getLink().toString());// web
                            } else {
                                mo.setUrl("http://www.google.com/search?q=" + Uri.encode(mo.getTitle()) + "&tbm=isch");

                            }

                            mo.setMediaDuration(item.getItunesDuration());
                            mo.setContent("" + item.getDescription());

                            // This replaces the thumbnail set above: the item image when
                            // non-blank, otherwise the first img src in the content HTML, or an
                            // empty string.
                            if (item.getImage() == null || item.getImage().trim().isEmpty()) {
                                mo.setImage(extractImageUrl(item.getContent()));
                            } else {
                                mo.setImage(item.getImage());
                            }

                            // Status goes by feed index, not by items kept: items 0 and 1 get
                            // CURRENT_00 and later ones CURRENT_100, even when item 0 was skipped.
                            if (isFirstDownload) {
                                if (i <= 1) {
                                    mo.setStatusPlay(DashboardModel.StatusPosition.CURRENT_00);
                                } else {
                                    mo.setStatusPlay(DashboardModel.StatusPosition.CURRENT_100);
                                }
                            }

                            // Revisa si existe inport de url
                            if (!cache_download.isEmpty() && cache_download.containsKey(mo.getMediaStream())) {

                                String path_import = cache_download.get(mo.getMediaStream());

                                // A cached path containing ?, #, =, $ or & is not used: a path
                                // such as /music/a.mp3 becomes the local media, while
                                // /music/a.mp3?x=1 is only logged.
                                if (path_import.contains("?") ||
                                        path_import.contains("#") ||
                                        path_import.contains("=") ||
                                        path_import.contains("$") ||
                                        path_import.contains("&")) {
                                    Log.d("FeedHandler", "Ignore Inport: " + path_import);
                                } else {
                                    mo.setMediaLocal(cache_download.get(mo.getMediaStream()));
                                }
                            }

                            batch_models.add(mo);
                            count++;
                            // dateUpdate ends as the latest publication date among kept items,
                            // starting from the stored value; if nothing is kept it stays as
                            // stored, possibly null.
                            if (dateUpdate == null) {
                                dateUpdate = item.getPubDate();
                            } else {
                                if (dateUpdate.getTime() < item.getPubDate().getTime()) {
                                    dateUpdate = item.getPubDate();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The download time covers everything since the start, DAO lookups included,
                    // and dividing by 1000 truncates, so 1999 ms is logged as 1s.
                    long endPerformTimeDownload = System.currentTimeMillis() - startPerformTime;
                    long startPerformTimeInsert = System.currentTimeMillis();

                    // The navigation's update date is saved only after the new rows have been
                    // inserted.
                    DashboardDAO.getInstance(context).insertBatch(batch_models);
                    me.setDateUpdate(dateUpdate);
                    NavigationDAO.getInstance(context).update(me);

                    long endPerformTimeInsert = System.currentTimeMillis() - startPerformTimeInsert;
                    Log.d("Performance FeedHandler", "Time Download: " + endPerformTimeDownload / 1000 + "s , Time Insert: " + endPerformTimeInsert / 1000 + "s");

                } else {
                    Log.d(getClass().getName(), "NavigationModel not found feed : " + IDFEED);
                }
            } else {
                Log.d(getClass().getName(), "NavigationModel not found");
            }
        } catch (RSSReaderException t) {
            t.printStackTrace();
        } catch (Exception t) {
            t.printStackTrace();
            return 0;
        }

        checkAndRegisterFavoriteDownloads(context, count, me);

        return count;
    }

    private int handlerRadio(Context context, NavigationModel me) {

        ArrayList<GenericModel> current = DashboardDAO.getInstance(context).selectLast(me.getId(), 1);

        // A radio navigation gets a row only when it has none stored; the empty list from
        // selectLast is reused as the batch, and 1 is returned either way. A null list throws, and
        // downloadFeed then returns 0.
        if (current.size() == 0) {
            DashboardModel mo = new DashboardModel();
            mo.setTitle(me.getTitle());
            mo.setIdNavigation(me.getId());
            mo.setMediaStream(me.getUrl()); // se utiliza para descargar el contenido
            mo.setSubtitle(me.getTitle());
            mo.setDateUpdate(new Date());
            mo.setIdNavigation(me.getId());
            mo.setCode(me.getCode());
            mo.setUrl("http://www.google.com/search?q=" + Uri.encode(mo.getTitle()) + "&tbm=isch");
            mo.setContent("Radio");
            mo.setStatusPlay(DashboardModel.StatusPosition.CURRENT_00);

            current.add(mo);
            DashboardDAO.getInstance(context).insertBatch(current);

            me.setDateUpdate(new Date());
            NavigationDAO.getInstance(context).update(me);
        }

        return 1;
    }

    private String extractImageUrl(String html) {

        if (html == null || html.isEmpty()) {
            return "";
        }

        // Returns the src text of the first img element that has one, as written in the HTML, or
        // an empty string when there is none.
        Document doc = Jsoup.parse(html);
        Elements els = doc.select("img");

        for (Element el : els) {

            if (el != null && el.hasAttr("src")) {
                return el.attr("src");
            }
        }
        return "";
    }

    // Starts downloading the newest items of a favorite feed when that option is enabled
    private void checkAndRegisterFavoriteDownloads(Context context, int count, NavigationModel me) {

        // Nothing happens unless at least one item was inserted, the navigation was loaded and is
        // marked favorite, and the favorite-downloads property is on.
        try {
            if (count > 0
                && me != null
                && me.isFavorite()) {

                if (PropertiesDAO.getInstance(context).selectFavoriteDownloads().isValue()) {

                    // Up to two rows from selectLast are considered: with count 1 only the first
                    // is downloaded, with count 2 or more both are, as long as that many rows
                    // exist.
                    ArrayList<GenericModel> current = DashboardDAO.getInstance(context).selectLast(me.getId(), 2);

                    if (count >= 1 && current.size() >= 1) {
                        final DashboardModel dash = (DashboardModel) current.get(0);
                        // Each row is flagged active and saved before DashboardDialog.download is
                        // called for it.
                        dash.setDownloadActive(true);
                        DashboardDAO.getInstance(context).update(dash);
                        DashboardDialog.download(dash, context);
                        Log.d("Downloading [1]: ", dash.getTitle());
                    }

                    if (count >= 2 && current.size() >= 2) {
                        final DashboardModel dash = (DashboardModel) current.get(1);
                        dash.setDownloadActive(true);
                        DashboardDAO.getInstance(context).update(dash);
                        DashboardDialog.download(dash, context);
                        Log.d("Downloading [2]: ", dash.getTitle());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed; if the first download throws, the second is
            // not attempted.
            e.printStackTrace();
        }
    }
}
