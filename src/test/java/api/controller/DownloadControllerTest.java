/*
 * Drives the DownloadController instance returned by getInstance against a local test server. Each
 * test stores one item through the dashboard DAO and registers it, then polls the database or the
 * item until the download reaches an end state. It then checks the files written and the byte
 * ranges requested. setUp builds a fresh server, fills the 3 MB episode from a fixed seed and
 * loads the folder paths the assertions compare against. tearDown unregisters whatever the
 * controller still lists before closing the server, so no download carries over into the next
 * test.
 */
package api.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import api.utils.FoldersUtils;

import app.dao.DashboardDAO;
import app.dao.PropertiesDAO;
import app.model.DashboardModel;
import app.model.NavigationType;
import app.model.PropertiesModel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Served;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DownloadController downloads = DownloadController.getInstance();
    /**
     * 3 MB, so the pause test's 1536 KB threshold falls halfway and the radio test's 1 MB limit
     * stops well short of the end.
     */
    private final byte[] episode = new byte[3 * 1024 * 1024];
    private Served served;

    @Before
    public void setUp() throws Exception {
        served = new Served();
        // Fixed seed 7 makes the content repeatable, which lets assertArrayEquals compare the
        // written file byte for byte.
        new Random(7).nextBytes(episode);
        // Loaded before any test computes expected paths with getPathMedia or getPathMediaParcial.
        FoldersUtils.load(context);
    }

    @After
    public void tearDown() {
        // Walks a snapshot from toArray, so unregister may change the controller's list without
        // disturbing the loop.
        for (Object model : downloads.getList().toArray()) {
            downloads.unregister(context, (DashboardModel) model);
        }
        served.close();
    }

    /**
     * Inserts one item and reads it back by title, so the returned model carries the id the
     * database gave it; get(0) assumes this is the only item titled Episode.
     */
    private DashboardModel item(String url, NavigationType type) {
        DashboardModel model = new DashboardModel();
        model.setTitle("Episode");
        model.setCode(type.code);
        model.setMediaStream(url);
        DashboardDAO.getInstance(context).insertBatch(Collections.singletonList(model));
        return (DashboardModel) DashboardDAO.getInstance(context).selectAllbyTitle("Episode").get(0);
    }

    /**
     * Rereads the row by id, so waits and asserts see what the download saved to the database
     * rather than the test's own object.
     */
    private DashboardModel stored(DashboardModel model) {
        return (DashboardModel) DashboardDAO.getInstance(context).select(model.getId());
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Checks the condition before each 50 ms sleep, so a condition already true returns at
        // once; after 20 seconds the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void registerDownloadsTheEpisodeIntoTheMediaFolder() throws Exception {
        final DashboardModel model = item(served.put("/episode.mp3", episode), NavigationType.PODCAST);
        assertTrue(downloads.register(model, context));
        // Waits for both the saved local path and the cleared active flag, so the field checks
        // below do not race the final update.
        waitFor(() -> stored(model).isMediaLocal() && !stored(model).isDownloadActive());

        DashboardModel saved = stored(model);
        // The final file name is derived from the stream URL, so the expected path is computed
        // from the same URL.
        assertEquals(FoldersUtils.getPathMedia(served.url("/episode.mp3")), saved.getMediaLocal());
        assertEquals(100, saved.getDownloadProgress());
        assertEquals("Completed", saved.getError());
        assertArrayEquals(episode, Files.readAllBytes(new File(saved.getMediaLocal()).toPath()));
        // Once the complete file exists, the partial file must be gone.
        assertFalse(new File(FoldersUtils.getPathMediaParcial(model.getMediaStream())).exists());

        // This is the only item registered, so clearing ended downloads leaves the list empty.
        downloads.clearEnded(context);
        assertTrue(downloads.getList().isEmpty());
    }

    @Test
    public void aPausedDownloadResumesWithARangeRequest() throws Exception {
        final DashboardModel model = item(served.put("/slow/episode.mp3", episode), NavigationType.PODCAST);
        final File partial = new File(FoldersUtils.getPathMediaParcial(model.getMediaStream()));
        downloads.register(model, context);
        // Pauses only after more than 1536 KB, half of the 3 MB episode, is on disk.
        waitFor(() -> partial.length() > 1536 * 1024);
        downloads.pause(model);
        // Gives the download thread time to stop writing, so the length read next is the settled
        // paused size.
        Thread.sleep(300);
        long paused = partial.length();
        assertTrue(paused < episode.length);
        // The in-memory model carries the pause marker, while the stored row must still have no
        // local media.
        assertEquals("pause", model.getError());
        assertFalse(stored(model).isMediaLocal());

        downloads.register(model, context);
        waitFor(() -> stored(model).isMediaLocal());
        // The first request asks from byte 0 and the resumed one from exactly the paused length;
        // for example, 1600000 bytes on disk gives bytes=1600000-.
        assertEquals(Arrays.asList("bytes=0-", "bytes=" + paused + "-"), served.ranges);
        assertArrayEquals(episode, Files.readAllBytes(new File(stored(model).getMediaLocal()).toPath()));
    }

    @Test
    public void aMissingEpisodeIsSaidSoAndWritesNoFile() throws Exception {
        // Only an address is built here; nothing was put at this path, so the request fails.
        final DashboardModel model = item(served.url("/missing.mp3"), NavigationType.PODCAST);
        downloads.register(model, context);
        waitFor(() -> "reconnection site".equals(model.getError()));
        assertFalse(new File(FoldersUtils.getPathMediaParcial(model.getMediaStream())).exists());
        assertNull(stored(model).getMediaLocal());
    }

    @Test
    public void withoutANetworkTheDownloadLeavesItsStatusAndNoMedia() throws Exception {
        // A null active network makes the connectivity check see no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final DashboardModel model = item(served.put("/episode.mp3", episode), NavigationType.PODCAST);
        downloads.register(model, context);
        waitFor(() -> "reconnection".equals(model.getError()));
        // Unregistered before the checks, so the download is no longer listed while they run.
        downloads.unregister(context, model);
        assertNull(stored(model).getMediaLocal());
        // No request reached the server at all.
        assertTrue(served.ranges.isEmpty());
    }

    @Test
    public void aRadioRecordingStopsAtItsSize() throws Exception {
        PropertiesModel size = PropertiesDAO.getInstance(context).selectSizeRadio();
        // The radio size setting is set to 1, which the assertion below reads as 1 MB.
        size.setValue("1");
        PropertiesDAO.getInstance(context).update(size);
        final DashboardModel model = item(served.put("/radio.mp3", episode), NavigationType.RADIO);
        downloads.register(model, context);
        waitFor(() -> stored(model).isMediaLocal());
        long recorded = new File(stored(model).getMediaLocal()).length();
        // The recording must reach 1 MB and may run at most 4 KB past it.
        assertTrue(recorded >= 1024 * 1024 && recorded < 1024 * 1024 + 4096);
    }
}
