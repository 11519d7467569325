package api.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import api.handler.download.DownloadHandlerNativeClean;
import api.utils.FoldersUtils;

import app.dao.DashboardDAO;
import app.model.DashboardModel;
import app.model.NavigationType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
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
 * them wait for).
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
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        served.close();
    }

    private DashboardModel partlyDownloaded() throws Exception {
        DashboardModel model = new DashboardModel();
        model.setTitle("Episode");
        model.setCode(NavigationType.PODCAST.code);
        model.setMediaStream(served.put("/episode.mp3", episode));
        DashboardDAO.getInstance(context).insertBatch(Collections.singletonList(model));
        try (FileOutputStream out = new FileOutputStream(FoldersUtils.getPathMediaParcial(model.getMediaStream()))) {
            out.write(episode, 0, 1600 * 1024);
        }
        return (DashboardModel) DashboardDAO.getInstance(context).selectAllbyTitle("Episode").get(0);
    }

    private void assertResumed(boolean finished, DashboardModel model) throws Exception {
        assertTrue(finished);
        assertEquals(Collections.singletonList("bytes=" + 1600 * 1024 + "-"), served.ranges);
        assertArrayEquals(episode, Files.readAllBytes(new File(model.getMediaLocal()).toPath()));
    }

    @Test
    public void nativeHandlerResumes() throws Exception {
        DashboardModel model = partlyDownloaded();
        assertResumed(DownloadHandlerNative.download(model, context, DownloadHandlerNative.getThreadDownload(model, context).getKill()), model);
    }

    @Test
    public void v1HandlerResumes() throws Exception {
        DashboardModel model = partlyDownloaded();
        assertResumed(DownloadHandlerV1.download(model, context, DownloadHandlerV1.getThreadDownload(model, context).getKill()), model);
    }

    @Test
    public void cleanHandlerResumes() throws Exception {
        DashboardModel model = partlyDownloaded();
        assertResumed(DownloadHandlerNativeClean.download(model, context, new MonitorConnection.BooleanMutable()), model);
    }
}
