/*
 * Exercises playback through the main activity. setUp stores three dated podcast items, whose
 * local paths are registered with the shadow MediaPlayer at 60 seconds, plus one news item. It
 * then registers the player service, builds the activity and takes out its player bar, the
 * service's player handler and the dashboard list for navigation 100. Tests select an item in the
 * dashboard controller and call the player bar's controls. They then wait on the handler's state
 * while advancing the main looper, because playback work runs both on player threads and in
 * main-looper callbacks. Private fields are read by reflection.
 */
package app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;

import api.controller.PlayerController;
import api.handler.PlayerHandler;
import api.handler.PlayerHandlerFactory;
import api.handler.ExoPlayerHandler;
import api.model.GenericModel;
import api.utils.FoldersUtils;

import app.dao.DashboardDAO;
import app.dao.PropertiesDAO;
import app.model.DashboardModel;
import app.model.NavigationType;
import app.model.PropertiesModel;

import dev.leus.inboxgames.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import leus.dev.app.activity.PodstoreActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import support.Served;
import support.Services;

/**
 * The player as the main screen joins it: the player bar over the service's player, on
 * Robolectric's MediaPlayer. Three episodes, newest first: "Episode 3", "Episode 2", "Episode 1".
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Length in ms that every local episode reports to the shadow player; the jump and
     * end-of-media checks are measured against it.
     */
    private static final int DURATION = 60000;
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<PodstoreActivity> screen;
    private DashboardPlayerView player;
    private DashboardController dashboard;
    private PlayerHandler handler;
    private Served served;

    @Before
    public void setUp() throws Exception {
        served = new Served();
        FoldersUtils.load(context);
        NavigationController.initList(context);
        List<GenericModel> items = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Episode i is dated day i, so Episode 3 is newest and first in the list.
            items.add(item("Episode " + i, NavigationType.PODCAST, FoldersUtils.getPathMedia("episode" + i + ".mp3"), i));
        }
        // The news item has no local file, so it gets no shadow media info.
        items.add(item("Headline", NavigationType.NEWS, null, 0));
        DashboardDAO.getInstance(context).insertBatch(items);

        // Registered before the activity is built, because the next lines read the handler from
        // that activity's player service.
        Services.registerPlayerService();
        screen = Robolectric.buildActivity(PodstoreActivity.class).setup();
        player = (DashboardPlayerView) read(screen.get(), "playerView");
        // The handler as of setup; the pls tests fetch it again after starting, when the service
        // holds an ExoPlayerHandler.
        handler = screen.get().gePlayerControllerService().getPlayerHandler();
        dashboard = DashboardController.getInstance();
        // Fills the dashboard list with navigation 100's items, the three episodes.
        dashboard.initList(context, 100);
        dashboard.loadList(context, 100, false);
    }

    @After
    public void tearDown() {
        // Stops playback before the activity is destroyed, so no player work carries into the next
        // test.
        player.mediaPlayerStop();
        screen.destroy();
        served.close();
    }

    private DashboardModel item(String title, NavigationType type, String local, int day) {
        DashboardModel model = new DashboardModel();
        model.setTitle(title);
        model.setCode(type.code);
        model.setIdNavigation(type == NavigationType.NEWS ? 102 : 100);
        model.setMediaStream(served.url("/" + title));
        model.setMediaLocal(local);
        // The content has two comma-separated parts; the read-aloud test expects the second part
        // to be spoken.
        model.setContent("<p>First part, second part.</p>");
        model.setUrl(served.url("/page"));
        // Days converted to ms since the epoch, so a larger day is newer.
        model.setDateUpdate(new Date(day * 86400000L));
        if (local != null) {
            // The shadow MediaPlayer needs media info for a data source before it can prepare it:
            // 60000 ms long, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        return model;
    }

    /**
     * Looks only in the target's own class, so the field must be declared there rather than
     * inherited.
     */
    private static Object read(Object target, String field) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * The start's own thread loads the speech engine again, so a command given before it ends may
     * be overtaken by it.
     */
    private static void joinThePlayerThread() throws Exception {
        // The field is static, hence get(null); join waits at most 20 seconds.
        java.lang.reflect.Field thread = PlayerController.class.getDeclaredField("mediaPlayerThread");
        thread.setAccessible(true);
        ((Thread) thread.get(null)).join(20000);
    }

    /**
     * Selects every item with this title, so the last match wins if titles repeat.
     */
    private void select(String title) {
        for (DashboardModel model : dashboard.getList()) {
            if (model.getTitle().equals(title)) {
                dashboard.setDashboardModelSelected(model.getId());
            }
        }
    }

    private void start(String title) throws Exception {
        select(title);
        player.mediaPlayerStart();
        // Returns only once the handler reports playing.
        waitFor(() -> handler.isPlay());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20);
    }

    /**
     * Lets the player's threads work while the main looper's clock goes on by step ms at a time.
     */
    private static void waitFor(Callable<Boolean> condition, int step) throws Exception {
        // Each pass moves the main looper's clock on by step ms, then sleeps 20 ms of real time;
        // the limit is 20 seconds of real time, and the final idle runs what is due so views show
        // the state that was waited for.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startingAnEpisodePlaysItsLocalFile() throws Exception {
        start("Episode 2");
        assertEquals(FoldersUtils.getPathMedia("episode2.mp3"), handler.getUrl());
        assertEquals("Episode 2", handler.getItemSelected().getTitle());
        assertTrue(handler.isPlayingController());
        Button play = screen.get().findViewById(R.id.player_play);
        // The button shows the pause label once playing is displayed.
        waitFor(() -> play.getText().toString().equals(context.getString(R.string.pause)));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The id of the item played is saved as the last-play setting.
        assertEquals(String.valueOf(handler.getId()), PropertiesDAO.getInstance(context).selectLastPlay().getValue());
    }

    @Test
    public void pauseKeepsThePositionAndTheNextStartResumesThere() throws Exception {
        start("Episode 2");
        // Ten seconds of looper time, so the position saved on pause may fall one second either
        // side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        player.playOrPause();
        waitFor(() -> handler.isPause());
        int position = ((DashboardModel) DashboardDAO.getInstance(context).select(handler.getId())).getPosition();
        assertTrue(position >= 9000 && position <= 11000);

        player.playOrPause();
        waitFor(() -> handler.isPlay());
        player.mediaPlayerStop();
        waitFor(() -> handler.isStop());
        player.mediaPlayerStart();
        waitFor(() -> handler.isPlay());
        // After stop and a new start, playback returns to at least the position saved on pause.
        assertTrue(handler.getTimeCurrentController() >= position);
    }

    @Test
    public void jumpsStayWithinTheMedia() throws Exception {
        start("Episode 2");
        // Forward 120 s in a 60 s file stops 3000 ms before the end, at 57000; rewinding 120 s
        // stops at 0.
        player.mediaPlayerForward(120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DURATION - 3000, handler.getTimeCurrentController());
        player.mediaPlayerRewind(120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, handler.getTimeCurrentController());
    }

    @Test
    public void nextAndBackWrapToTheFirstItemAtTheEnds() throws Exception {
        // Episode 1 is last, so next wraps to Episode 3; back from the first item stays there;
        // next from it then gives Episode 2.
        start("Episode 1");
        player.mediaPlayerNext();
        waitFor(() -> handler.isPlay() && "Episode 3".equals(handler.getItemSelected().getTitle()));
        player.mediaPlayerBack();
        waitFor(() -> handler.isPlay() && "Episode 3".equals(handler.getItemSelected().getTitle()));
        player.mediaPlayerNext();
        waitFor(() -> handler.isPlay() && "Episode 2".equals(handler.getItemSelected().getTitle()));
    }

    /**
     * Stores the continue type as the enum's ordinal and starts Episode 2, then waits in 500 ms
     * looper steps until the position has passed 50 s and is later playing below 5 s again, which
     * marks that a new playback has begun.
     */
    private String afterTheEnd(DashboardPlayerView.ContinueType type) throws Exception {
        PropertiesModel continueType = PropertiesDAO.getInstance(context).selectContinueType();
        continueType.setValue(String.valueOf(type.ordinal()));
        PropertiesDAO.getInstance(context).update(continueType);
        start("Episode 2");
        final int played = handler.getId();
        // An array so the lambda can set it; once the end is near it stays true.
        final boolean[] nearTheEnd = {false};
        waitFor(() -> {
            nearTheEnd[0] |= handler.getTimeCurrentController() > DURATION - 10000;
            return nearTheEnd[0] && handler.isPlay() && handler.getTimeCurrentController() < 5000;
        }, 500);
        // Except with LOOP, the played item must have changed.
        assertTrue(type == DashboardPlayerView.ContinueType.LOOP || handler.getId() != played);
        return handler.getItemSelected().getTitle();
    }

    @Test
    public void atTheEndTheContinueTypePicksWhatPlaysNext() throws Exception {
        // Starting from Episode 2 in the middle: DOWN_ACTIVE picks Episode 1 below it, UP_ACTIVE
        // picks Episode 3 above it, and LOOP plays Episode 2 again.
        assertEquals("Episode 1", afterTheEnd(DashboardPlayerView.ContinueType.DOWN_ACTIVE));
        assertEquals("Episode 3", afterTheEnd(DashboardPlayerView.ContinueType.UP_ACTIVE));
        assertEquals("Episode 2", afterTheEnd(DashboardPlayerView.ContinueType.LOOP));
    }

    @Test
    public void aNewsItemIsReadAloudAndStopsThePodcast() throws Exception {
        // The inbox list holds both Episode 2 and Headline, so both can be selected.
        dashboard.initList(context, NavigationType.INBOX.code);
        dashboard.loadList(context, NavigationType.INBOX.code, false);
        start("Episode 2");
        // Kept so the test can check afterwards that the podcast player is no longer started.
        MediaPlayer podcast = (MediaPlayer) read(handler, "mediaPlayer");
        select("Headline");
        player.mediaPlayerStart();
        // Gives the speech start two seconds of looper time before waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> handler.isPlay());
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The last piece spoken is the content's part after the comma.
        assertEquals(" second part", speech.getLastSpokenText());
        assertTrue(handler.isMediaSpeaking());
        assertFalse(shadowOf(podcast).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void aFailedStartSaysTryAgainAndDoesNotPlay() throws Exception {
        // No network and a local path with no shadow media info, so the start cannot succeed.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DashboardModel model = (DashboardModel) dashboard.getList().get(0);
        model.setMediaLocal(context.getFilesDir() + "/http/episode.mp3");
        DashboardDAO.getInstance(context).update(model);
        select(model.getTitle());
        player.mediaPlayerStart();
        // The player bar clears its start flag after the failure.
        waitFor(() -> !player.isStart());
        assertEquals(context.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(handler.isPlayOrPrepareToPlay());
    }

    @Test
    public void aPlsRadioPlaysThroughTheExoPlayerHandlerAndItsPauseHolds() throws Exception {
        String stream = served.url("/stream.mp3");
        // A one-entry playlist whose File1 is the stream URL, which parsePlsToStream must return.
        served.put("/radio.pls", ("[playlist]\nFile1=" + stream + "\n").getBytes());
        assertEquals(stream, handler.parsePlsToStream(served.url("/radio.pls")));

        DashboardModel radio = (DashboardModel) dashboard.getList().get(0);
        radio.setMediaLocal(null);
        radio.setMediaStream(served.url("/radio.pls"));
        radio.setCode(NavigationType.RADIO.code);
        DashboardDAO.getInstance(context).update(radio);
        select(radio.getTitle());
        player.mediaPlayerStart();
        // Read again because starting a pls radio item leaves the service with an
        // ExoPlayerHandler.
        handler = screen.get().gePlayerControllerService().getPlayerHandler();
        assertTrue(handler instanceof ExoPlayerHandler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> handler.isPlay());
        assertTrue(handler.isPlayingController());

        player.playOrPause();
        Button play = screen.get().findViewById(R.id.player_play);
        waitFor(() -> handler.isPause() && play.getText().toString().equals(context.getString(R.string.play)));
        // Two more seconds of looper time must not bring playback back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(handler.isPause());
    }

    @Test
    public void aStoppedEpisodeLetsGoOfItsPlayerAndResumeStartsItAgain() throws Exception {
        start("Episode 2");
        player.mediaPlayerStop();
        waitFor(() -> handler.isStop());
        // Stop releases the player, so isInit stays false until resume creates it again.
        assertFalse(handler.isInit());
        player.mediaPlayerResume();
        waitFor(() -> handler.isPlay() && handler.isPlayingController());
    }

    @Test
    public void aNewsItemLeftBeforeItSpeaksSaysNothing() throws Exception {
        dashboard.initList(context, NavigationType.INBOX.code);
        dashboard.loadList(context, NavigationType.INBOX.code, false);
        select("Headline");
        player.mediaPlayerStart();
        joinThePlayerThread();
        assertTrue(handler.isMediaSpeaking());
        player.mediaPlayerStop();
        waitFor(() -> !handler.isMediaSpeaking() && handler.isStop());
        // Stopped before any text was spoken; two more seconds of looper time still speak nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(handler.isStop());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        player.mediaPlayerStart();
        joinThePlayerThread();
        assertTrue(handler.isMediaSpeaking());
        // Starting a podcast while speech is still pending also drops the speech.
        start("Episode 2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(handler.isPlay() && handler.isPlayingController());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void aStreamHoldsTheWifiLockFromItsStartUntilItsPause() throws Exception {
        // Every item is pointed at the same pls stream, so whichever plays is a stream.
        served.put("/radio.pls", ("[playlist]\nFile1=" + served.url("/stream.mp3") + "\n").getBytes());
        for (DashboardModel model : dashboard.getList()) {
            model.setMediaLocal(null);
            model.setMediaStream(served.url("/radio.pls"));
            DashboardDAO.getInstance(context).update(model);
        }
        select("Episode 2");
        player.mediaPlayerStart();
        handler = screen.get().gePlayerControllerService().getPlayerHandler();
        waitFor(() -> handler.isPlay());
        // wifiLock is declared in PlayerController but read from the player bar, which must
        // therefore be a PlayerController.
        java.lang.reflect.Field field = PlayerController.class.getDeclaredField("wifiLock");
        field.setAccessible(true);
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field.get(player);
        assertTrue(lock.isHeld());

        // After the switch to the next item, Episode 1, pausing releases the lock.
        player.mediaPlayerNext();
        waitFor(() -> handler.isPlay() && "Episode 1".equals(handler.getItemSelected().getTitle()));
        player.playOrPause();
        waitFor(() -> handler.isPause());
        assertFalse(lock.isHeld());
    }

    @Test
    public void withoutAPlayerTheControlsDoNothing() throws Exception {
        ((ServiceConnection) read(screen.get(), "connection")).onServiceDisconnected(null);
        // With the service connection reported lost just before, start and the jumps leave the
        // handler idle.
        select("Episode 2");
        player.mediaPlayerStart();
        player.mediaPlayerForward(30);
        player.mediaPlayerRewind(30);
        assertFalse(handler.isPlayOrPrepareToPlay());

        // A factory with nothing loaded: stopping does nothing, and the buffer percentage reads 0.
        PlayerHandlerFactory nothingLoaded = new PlayerHandlerFactory(context);
        nothingLoaded.stopController();
        assertEquals(0, nothingLoaded.getBufferPercentageController());
    }

    @Test
    public void aRecreatedScreenLeavesOnlyItsOwnPlayerBarOnTheBus() throws Exception {
        // Recreating builds a new activity; the old player bar must be off the EventBus and the
        // new one on it.
        screen.recreate();
        assertFalse(EventBus.getDefault().isRegistered(player));
        player = (DashboardPlayerView) read(screen.get(), "playerView");
        assertTrue(EventBus.getDefault().isRegistered(player));
    }
}
