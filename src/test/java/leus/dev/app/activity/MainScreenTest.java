/*
 * Drives the main screen end to end against a local Served server. setUp serves a 64 KB file under
 * /slow, lets ShadowMediaPlayer play it, loads folders and navigation entries, and points
 * navigation 100 at a two-item feed. It then registers the player service's binder and only after
 * that builds the activity. The helpers pick a navigation entry, read a row's text, choose a row's
 * menu option and run a search. waitFor advances the main looper and background work until a
 * condition holds, and tearDown unregisters every download before destroying the activity and
 * closing the server.
 */
package leus.dev.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import api.controller.DownloadController;
import api.handler.PlayerHandler;
import api.utils.FoldersUtils;

import app.dao.DashboardDAO;
import app.dao.NavigationDAO;
import app.model.DashboardModel;
import app.model.NavigationModel;
import app.view.NavigationController;
import app.webview.WebViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import support.Served;
import support.Services;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Served served;
    private ActivityController<PodstoreActivity> screen;
    private RecyclerView items;

    @Before
    public void setUp() throws Exception {
        served = new Served();
        // 64 KB is exactly one of the server's 65536-byte pieces, so this file arrives in a single
        // piece; one test replaces it with a larger file.
        served.put("/slow/b.mp3", new byte[64 * 1024]);
        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it; here the file is 60000 ms long and is prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served.url("/slow/b.mp3")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        FoldersUtils.load(context);
        NavigationController.initList(context);
        NavigationModel podcast = NavigationDAO.getInstance(context).select(100);
        // The arguments are triples of title, date and enclosure path. Episode B has the later
        // date and the /slow file, while /a.mp3 is never put and so answers 404.
        podcast.setUrl(served.feed("/podcast.xml",
                "Episode B", "Tue, 02 Jun 2026 10:00:00 GMT", "/slow/b.mp3",
                "Episode A", "Mon, 01 Jun 2026 10:00:00 GMT", "/a.mp3"));
        NavigationDAO.getInstance(context).update(podcast);
        // The binder is registered before the activity is built, so the activity's binding to the
        // player service receives it.
        Services.registerPlayerService();
        screen = Robolectric.buildActivity(PodstoreActivity.class).setup();
        items = screen.get().findViewById(R.id.dashboardList);
    }

    @After
    public void tearDown() {
        // Loops over an array copy rather than over the live list that unregister works on.
        for (Object model : DownloadController.getInstance().getList().toArray()) {
            DownloadController.getInstance().unregister(context, (DashboardModel) model);
        }
        screen.destroy();
        served.close();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles the main looper for 20 ms of fake time and sleeps 20 ms of real time so
        // that server and download threads move. The wait fails with "timed out" after 20000 ms of
        // real time.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Clicks every entry with exactly that title, then waits only for some row to appear, so
     * callers wait for the exact count themselves.
     */
    private void pick(String navigation) throws Exception {
        ListView list = screen.get().findViewById(R.id.navigationList);
        for (int i = 0; i < list.getCount(); i++) {
            if (((NavigationModel) list.getItemAtPosition(i)).getTitle().equals(navigation)) {
                shadowOf(list).performItemClick(i);
            }
        }
        waitFor(() -> items.getChildCount() > 0);
    }

    private String row(int position, int id) {
        return ((TextView) items.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Opens the row's menu dialog and clicks the option at that index. In these tests option 0
     * starts, pauses or resumes a download, and option 1 opens the item's web page.
     */
    private void menu(int position, int option) {
        items.getChildAt(position).findViewById(R.id.adapter_dashboard_menu).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(option);
    }

    private void search(String text) {
        shadowOf(screen.get()).clickMenuItem(R.id.action_search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theInboxListsTheNewItemsAndTheSearchFindsAPartOfATitle() throws Exception {
        pick("Science Podcast");
        waitFor(() -> items.getChildCount() == 2);
        DashboardModel heard = (DashboardModel) DashboardDAO.getInstance(context).selectAllbyTitle("Episode A").get(0);
        // Marking Episode A as fully played in the database leaves only Episode B in the Inbox.
        heard.setStatusPlay(DashboardModel.StatusPosition.CURRENT_100);
        DashboardDAO.getInstance(context).update(heard);
        pick("Inbox");
        assertEquals(1, items.getChildCount());
        assertEquals("Episode B", row(0, R.id.adapter_dashboard_title));

        // The lower-case word "episode" matches both titles, so the search finds part of a title
        // whatever its case.
        search("episode");
        waitFor(() -> items.getChildCount() == 2);
        search("");
        waitFor(() -> items.getChildCount() == 1);
    }

    @Test
    public void aRadioRowShowsItsTitleAndTheContinueButtonAWordPerType() throws Exception {
        pick("Jazz Radio");
        assertEquals("Jazz Radio", row(0, R.id.adapter_dashboard_title));
        Button next = screen.get().findViewById(R.id.player_continue);
        assertEquals("Next below", next.getText().toString());
        next.performClick();
        assertEquals("Repeat", next.getText().toString());
    }

    @Test
    public void aDownloadPausesAndResumesFromItsMenuWhileItsRowShowsItsSpeed() throws Exception {
        // 16 MB sent in 64 KB pieces makes 256 pieces, each followed by a 20 ms pause. That is at
        // least about five seconds, long enough to pause the download midway. Seed 7 makes the
        // bytes repeatable.
        byte[] episode = new byte[16 * 1024 * 1024];
        new Random(7).nextBytes(episode);
        served.put("/slow/b.mp3", episode);
        pick("Science Podcast");
        waitFor(() -> items.getChildCount() == 2);
        menu(0, 0);
        pick("Downloads");
        // Waiting for a Bps speed makes the pause below land while the download is running.
        waitFor(() -> row(0, R.id.adapter_dashboard_speed).contains("Bps"));
        menu(0, 0);
        waitFor(() -> row(0, R.id.adapter_dashboard_status).equals("pause"));
        menu(0, 0);
        DashboardModel episodeB = (DashboardModel) DashboardDAO.getInstance(context).selectAllbyTitle("Episode B").get(0);
        waitFor(() -> ((DashboardModel) DashboardDAO.getInstance(context).select(episodeB.getId())).isMediaLocal());
        String local = ((DashboardModel) DashboardDAO.getInstance(context).select(episodeB.getId())).getMediaLocal();
        assertArrayEquals(episode, Files.readAllBytes(new File(local).toPath()));
        // The last Range header must start at a positive offset, which shows the resume continued
        // from where it paused instead of starting over.
        assertTrue(served.ranges.get(served.ranges.size() - 1).matches("bytes=[1-9]\\d*-"));
    }

    @Test
    public void pickingTheNavigationListsItsEpisodesAndTappingOnePlaysIt() throws Exception {
        pick("Science Podcast");
        waitFor(() -> items.getChildCount() == 2);
        assertEquals("Episode B", row(0, R.id.adapter_dashboard_title));
        assertEquals("Science Podcast", row(0, R.id.adapter_dashboard_subtitle));
        ListView navigations = screen.get().findViewById(R.id.navigationList);
        // Asks the navigation adapter directly for its view at position 3 and expects the count
        // text 2/2.
        assertEquals("2/2", ((TextView) navigations.getAdapter().getView(3, null, navigations).findViewById(R.id.adapter_navigation_count)).getText().toString());

        items.getChildAt(0).performClick();
        PlayerHandler player = screen.get().gePlayerControllerService().getPlayerHandler();
        waitFor(() -> player.isPlay());
        assertEquals("Episode B", player.getItemSelected().getTitle());
        assertEquals(served.url("/slow/b.mp3"), player.getUrl());
    }

    @Test
    public void anItemsMenuDownloadsItAndOpensItsWebPage() throws Exception {
        pick("Science Podcast");
        waitFor(() -> items.getChildCount() == 2);
        menu(0, 0);
        DashboardModel episode = (DashboardModel) DashboardDAO.getInstance(context).selectAllbyTitle("Episode B").get(0);
        // The download finishes off the main thread, so the test polls the stored row until it has
        // a local file.
        waitFor(() -> ((DashboardModel) DashboardDAO.getInstance(context).select(episode.getId())).isMediaLocal());
        pick("Downloads");
        assertEquals(1, items.getChildCount());
        assertEquals("Completed", row(0, R.id.adapter_dashboard_status));

        menu(0, 1);
        Intent web = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Episode B", web.getStringExtra("title"));
        // Served.feed links the first item, Episode B, to /page/0, so that is the url the web page
        // is expected to open.
        assertEquals(served.url("/page/0"), web.getStringExtra("url"));
        assertEquals(served.url("/podcast.xml"), web.getStringExtra("feed"));
    }
}
