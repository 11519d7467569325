/*
 * Checks how FeedHandler turns what a feed URL returns into dashboard items for the podcast, radio
 * and news navigations with ids 100, 101 and 102. setUp builds the navigation list and folder
 * paths. Each test points one navigation at content on the local server and runs downloadFeed. It
 * then reads back the stored items newest first, along with the navigation's date and site. The
 * number downloadFeed returns is checked against what each case expects.
 */
package api.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import api.controller.DownloadController;
import api.model.GenericModel;
import api.utils.FoldersUtils;

import support.Served;

import app.dao.DashboardDAO;
import app.dao.NavigationDAO;
import app.dao.PropertiesDAO;
import app.model.DashboardModel;
import app.model.NavigationModel;
import app.model.PropertiesModel;
import app.view.NavigationController;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedHandlerTest {

    /**
     * Ids of the navigations created by initList; PlayerTest's item() uses the same 100 and 102.
     */
    private static final int PODCAST = 100, RADIO = 101, NEWS = 102;
    private final Context context = RuntimeEnvironment.getApplication();
    private Served served;

    @Before
    public void setUp() throws Exception {
        served = new Served();
        NavigationController.initList(context);
        FoldersUtils.load(context);
    }

    @After
    public void tearDown() {
        served.close();
    }

    /**
     * Saves the new URL on the stored navigation, since downloadFeed(int, Context) is given only
     * the navigation id.
     */
    private NavigationModel pointAt(int id, String url) {
        NavigationModel navigation = NavigationDAO.getInstance(context).select(id);
        navigation.setUrl(url);
        NavigationDAO.getInstance(context).update(navigation);
        return navigation;
    }

    /**
     * The newest ten items of that navigation, so get(0) is the most recent.
     */
    private List<GenericModel> items(int id) {
        return DashboardDAO.getInstance(context).selectLast(id, 10);
    }

    @Test
    public void downloadFeedStoresTheNewItemsOnceAndAdvancesTheDate() {
        // served.feed builds a feed from title, date and media path triples, listed newest first,
        // and returns its address.
        pointAt(PODCAST, served.feed("/podcast.xml",
                "Third", "Wed, 03 Jun 2026 10:00:00 GMT", "/3.mp3",
                "Second", "Tue, 02 Jun 2026 10:00:00 GMT", "/2.mp3",
                "First", "Mon, 01 Jun 2026 10:00:00 GMT", "/1.mp3"));

        // All three items are new, so 3 comes back.
        assertEquals(3, new FeedHandler().downloadFeed(PODCAST, context));

        List<GenericModel> items = items(PODCAST);
        DashboardModel newest = (DashboardModel) items.get(0);
        assertEquals("Third", newest.getTitle());
        assertEquals(served.url("/3.mp3"), newest.getMediaStream());
        assertEquals(served.url("/page/0"), newest.getUrl());
        assertEquals(served.url("/img.png"), newest.getImage());
        // Size, duration, page link and image are the fixed values the test feed gives its items.
        assertEquals(2048, newest.getMediaSize());
        assertEquals("12:34", newest.getMediaDuration());
        assertTrue(newest.isPodcast());
        // The newest item is stored at 0 percent played and the oldest at 100.
        assertEquals(DashboardModel.StatusPosition.CURRENT_00, newest.getStatusPlay());
        assertEquals(DashboardModel.StatusPosition.CURRENT_100, ((DashboardModel) items.get(2)).getStatusPlay());
        NavigationModel navigation = NavigationDAO.getInstance(context).select(PODCAST);
        // The navigation's date moves up to the newest item's, and the second fetch below finds
        // nothing newer.
        assertEquals(newest.getDateUpdate(), navigation.getDateUpdate());
        assertEquals(served.url("/site"), navigation.getWeb());

        // The URL overload fetches the same feed again; nothing is newer, so 0 comes back and the
        // count stays at three.
        assertEquals(0, new FeedHandler().downloadFeed(served.url("/podcast.xml"), context));
        assertEquals(3, items(PODCAST).size());
    }

    @Test
    public void aNewerItemWithTheNewestTitleRefreshesItsStream() {
        // First one item; then the same title with a later date and a new media path.
        pointAt(PODCAST, served.feed("/podcast.xml", "Episode", "Mon, 01 Jun 2026 10:00:00 GMT", "/old.mp3"));
        new FeedHandler().downloadFeed(PODCAST, context);
        served.feed("/podcast.xml", "Episode", "Tue, 02 Jun 2026 10:00:00 GMT", "/new.mp3");

        // No row is added: the stored item with the same title takes the new stream instead.
        assertEquals(0, new FeedHandler().downloadFeed(PODCAST, context));
        List<GenericModel> items = items(PODCAST);
        assertEquals(1, items.size());
        assertEquals(served.url("/new.mp3"), ((DashboardModel) items.get(0)).getMediaStream());
    }

    @Test
    public void radioGetsItsOnePlaceholderItemOnce() {
        pointAt(RADIO, served.url("/radio.mp3"));
        // Radio has no feed to parse, and its URL becomes the stream of one item; a second run
        // still returns 1 but stores no duplicate.
        assertEquals(1, new FeedHandler().downloadFeed(RADIO, context));
        assertEquals(1, new FeedHandler().downloadFeed(RADIO, context));
        List<GenericModel> items = items(RADIO);
        assertEquals(1, items.size());
        assertEquals(served.url("/radio.mp3"), ((DashboardModel) items.get(0)).getMediaStream());
        assertTrue(((DashboardModel) items.get(0)).isRadio());
    }

    @Test
    public void newsStoresEachItemsLinkAsItsStream() {
        pointAt(NEWS, served.feed("/news.xml", "Headline", "Mon, 01 Jun 2026 10:00:00 GMT", "/none"));
        assertEquals(1, new FeedHandler().downloadFeed(NEWS, context));
        DashboardModel item = (DashboardModel) items(NEWS).get(0);
        // For news, the item's page link rather than the feed's media path is stored as the
        // stream.
        assertEquals(served.url("/page/0"), item.getMediaStream());
        assertTrue(item.isMediaNews());
    }

    @Test
    public void aFavouriteFeedHandsItsNewestTwoItemsToTheDownloads() {
        NavigationModel navigation = pointAt(PODCAST, served.feed("/podcast.xml",
                "Third", "Wed, 03 Jun 2026 10:00:00 GMT", "/3.mp3",
                "Second", "Tue, 02 Jun 2026 10:00:00 GMT", "/2.mp3",
                "First", "Mon, 01 Jun 2026 10:00:00 GMT", "/1.mp3"));
        // Both the navigation's favourite flag and the favourite-downloads setting are saved
        // before fetching.
        navigation.setFavorite(true);
        NavigationDAO.getInstance(context).update(navigation);
        PropertiesModel favoriteDownloads = PropertiesDAO.getInstance(context).selectFavoriteDownloads();
        favoriteDownloads.setValue(true);
        PropertiesDAO.getInstance(context).update(favoriteDownloads);

        new FeedHandler().downloadFeed(PODCAST, context);

        List<String> registered = new ArrayList<>();
        // Iterates a copy so unregistering each item can change the controller's list while the
        // loop reads.
        for (GenericModel model : new ArrayList<>(DownloadController.getInstance().getList())) {
            registered.add(((DashboardModel) model).getTitle());
            DownloadController.getInstance().unregister(context, (DashboardModel) model);
        }
        // Of three new items, only the two newest are handed to the downloads.
        assertEquals(2, registered.size());
        assertTrue(registered.contains("Third") && registered.contains("Second"));
    }

    @Test
    public void aFeedThatFailsToLoadStoresNothing() {
        pointAt(PODCAST, served.url("/missing.xml"));
        // A failed load returns 0, adds nothing and leaves the navigation's date unset.
        assertEquals(0, new FeedHandler().downloadFeed(PODCAST, context));
        assertTrue(items(PODCAST).isEmpty());
        assertNull(NavigationDAO.getInstance(context).select(PODCAST).getDateUpdate());
    }
}
