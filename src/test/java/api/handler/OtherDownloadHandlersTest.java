/*
 * Runs each download handler directly against an item whose first 1600 KB already sit in its
 * partial file. It checks the Range header sent, the whole file that results and the boolean each
 * handler returns. setUp marks a connected wifi network as active. The Handler interface puts the
 * four handlers' differing download signatures behind one call, so tests can loop over them.
 * Server switches ignoreRange and cutAt, and the /stall/ path, bring out the no-range,
 * short-stream and stalled cases.
 */
package api.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import api.handler.download.DownloadHandlerNativeClean;
import api.handler.download.DownloadHandlerOkHttp;
import api.utils.FoldersUtils;

import app.dao.DashboardDAO;
import app.model.DashboardModel;
import app.model.NavigationType;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import support.Served;

/**
 * The other public handlers resume a partial file against the same server (on wifi, which two of
 * them wait for); with the controller's handler, they write no more and no less than the file.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherDownloadHandlersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] episode = new byte[3 * 1024 * 1024];
    private Served served;

    @Before
    public void setUp() throws Exception {
        served = new Served();
        new Random(3).nextBytes(episode);
        FoldersUtils.load(context);
        // A connected wifi network is made active, so handlers that check for wifi go ahead.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        served.close();
    }

    private interface Handler {
        boolean download(DashboardModel model) throws Exception;
    }

    /**
     * Native and V1 take the kill flag from their own download thread for the model; Clean and
     * OkHttp each get a new BooleanMutable.
     */
    private final Handler nativeHandler = model -> DownloadHandlerNative.download(model, context, DownloadHandlerNative.getThreadDownload(model, context).getKill());
    private final Handler v1Handler = model -> DownloadHandlerV1.download(model, context, DownloadHandlerV1.getThreadDownload(model, context).getKill());
    private final Handler cleanHandler = model -> DownloadHandlerNativeClean.download(model, context, new MonitorConnection.BooleanMutable());
    private final Handler okHttpHandler = model -> DownloadHandlerOkHttp.download(model, context, new MonitorConnection.BooleanMutable());

    private DashboardModel partlyDownloaded() throws Exception {
        return partlyDownloaded("/episode.mp3");
    }

    /**
     * The only item, with 1600 KB of its file on disk and none of it as its media.
     */
    private DashboardModel partlyDownloaded(String path) throws Exception {
        DashboardModel model = new DashboardModel();
        model.setTitle("Episode");
        model.setCode(NavigationType.PODCAST.code);
        model.setMediaStream(served.put(path, episode));
        // Clears every item and any finished file for this URL left by an earlier handler in the
        // same loop, so each pass starts from only the partial file.
        DashboardDAO.getInstance(context).delete("id>0");
        new File(FoldersUtils.getPathMedia(model.getMediaStream())).delete();
        DashboardDAO.getInstance(context).insertBatch(Collections.singletonList(model));
        // Writes the first 1600 KB of the episode, just over half of its 3 MB, as the partial
        // file.
        try (FileOutputStream out = new FileOutputStream(FoldersUtils.getPathMediaParcial(model.getMediaStream()))) {
            out.write(episode, 0, 1600 * 1024);
        }
        return (DashboardModel) DashboardDAO.getInstance(context).selectAllbyTitle("Episode").get(0);
    }

    private void assertResumed(boolean finished, DashboardModel model) throws Exception {
        assertTrue(finished);
        // Exactly one request, asking from byte 1638400 (1600 × 1024) onward.
        assertEquals(Collections.singletonList("bytes=" + 1600 * 1024 + "-"), served.ranges);
        assertWhole(episode, model);
    }

    private static void assertWhole(byte[] file, DashboardModel model) throws Exception {
        assertArrayEquals(file, Files.readAllBytes(new File(model.getMediaLocal()).toPath()));
    }

    @Test
    public void nativeHandlerResumes() throws Exception {
        DashboardModel model = partlyDownloaded();
        assertResumed(nativeHandler.download(model), model);
    }

    @Test
    public void v1HandlerResumes() throws Exception {
        DashboardModel model = partlyDownloaded();
        assertResumed(v1Handler.download(model), model);
    }

    @Test
    public void cleanHandlerResumes() throws Exception {
        DashboardModel model = partlyDownloaded();
        assertResumed(cleanHandler.download(model), model);
    }

    @Test
    public void aServerThatIgnoresTheRangeHasItsWholeFileWrittenAfresh() throws Exception {
        // The server answers the ranged request with the whole file, so the partial must be
        // replaced rather than appended to; appending would leave the file 1600 KB too long.
        served.ignoreRange = true;
        for (Handler handler : Arrays.asList(nativeHandler, v1Handler, cleanHandler, okHttpHandler)) {
            DashboardModel model = partlyDownloaded();
            assertTrue(handler.download(model));
            assertWhole(episode, model);
        }
    }

    @Test
    public void aStreamCutShortIsResumedLaterNotTakenForTheMedia() throws Exception {
        // With the stream cut at 2 MB, the handler returns false and sets no media; with the cut
        // lifted, a second call completes the file.
        for (Handler handler : Arrays.asList(nativeHandler, v1Handler, cleanHandler)) {
            DashboardModel model = partlyDownloaded();
            served.cutAt = 2 * 1024 * 1024;
            assertFalse(handler.download(model));
            assertNull(model.getMediaLocal());
            // MAX_VALUE places the cut beyond any file.
            served.cutAt = Integer.MAX_VALUE;
            assertTrue(handler.download(model));
            assertWhole(episode, model);
        }
    }

    @Test
    public void aStalledStreamIsGivenUpAfterTenSeconds() throws Exception {
        for (Handler handler : Arrays.asList(nativeHandler, v1Handler, cleanHandler)) {
            // Each handler returns false for the stalling path instead of finishing.
            assertFalse(handler.download(partlyDownloaded("/stall/episode.mp3")));
        }
    }
}
