/*
 * Plays the audio stream named by the inherited urlAudioString through an ExoPlayer 1.x instance
 * and reports its progress to the PlayerHandler base. playController schedules playControllerWork
 * on the main thread one second later; that method releases any current player, then builds, seeks
 * and starts a fresh one with a single audio renderer. ExoPlayer calls back onPlayerStateChanged
 * and onPlayerError on this object, and those map engine states onto PlayerStatus values. Every
 * controller method shares the player, playerControl and audioRenderer fields and falls back to a
 * default while they are null.
 */
package api.handler;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.PlayerControl;

/**
 * One instance is kept in the static instance field, and it registers itself as listener of each
 * player it creates.
 */
public class ExoPlayerHandler extends PlayerHandler implements ExoPlayer.Listener {

    private static final String TAG = "ExoPlayerHandler";
    /**
     * With BUFFER_SEGMENT_COUNT this gives the sample source's requested buffer size: 64 * 1024 *
     * 256 = 16,777,216 bytes, or 16 MiB.
     */
    private final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private final int BUFFER_SEGMENT_COUNT = 256;
    private int RENDERER_COUNT = 300000;
    private int minBufferMs = 250000;
    private PlayerControl playerControl;
    private MediaCodecAudioTrackRenderer audioRenderer;

    private static PlayerHandler instance;
    private ExoPlayer player;

    /**
     * The first call creates the handler with its context; later calls return the same object and
     * ignore their context argument.
     */
    public static PlayerHandler getInstance(Context context) {

        if (instance == null) {
            instance = new ExoPlayerHandler(context);
        }
        return instance;
    }

    public ExoPlayerHandler(Context context) {
        super(context);
    }

    @Override
    public boolean isInit() {
        if (player != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean playController(final int nextposition) {

        // The work is posted to the main looper with a one-second delay, so this returns true
        // before any player exists or urlAudioString is read.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playControllerWork(nextposition);
            }
        }, 1000);
        return true;
    }

    @Override
    public void setWakeMode(Context context) {
    }

    public void playControllerWork(int nextposition) {

        setDebugStatus("...");

        // Releasing a prepared player here sets player back to null, so the setup block below
        // builds a new one.
        if (player != null && playerControl != null) {
            stopController();
        }

        // With no URL, any player is released and the method returns before the loading status is
        // set.
        if (urlAudioString == null) {
            stopController();
            return;
        }

        setDebugStatus("loading");

        if (player == null) {

            Log.d("PlayControllerWork", "start");

            Uri uri;
            // A URL containing .pls anywhere is resolved through the inherited parsePlsToStream,
            // whose result becomes the stream URI.
            if (urlAudioString.contains(".pls")) {
                uri = Uri.parse(super.parsePlsToStream(urlAudioString));
            } else {
                uri = Uri.parse(urlAudioString);
            }

            // The player is created for one renderer, matching the single audio renderer passed to
            // prepare below.
            player = ExoPlayer.Factory.newInstance(1);
            player.addListener(this);
            DefaultAllocator allocator = new DefaultAllocator(minBufferMs);

            String userAgent = "Mozilla/5.0 (Macintosh; " +
                    "Intel Mac OS X 10.11; rv:40.0) Gecko/20100101 Firefox/40.0";

            // No transfer listener is attached, the fixed browser user agent goes with each
            // request, and true allows redirects between http and https.
            DefaultUriDataSource dataSource = new DefaultUriDataSource(context,
                    null,
                    userAgent,
                    true);

            ExtractorSampleSource sampleSource =
                    new ExtractorSampleSource(uri, dataSource, allocator, BUFFER_SEGMENT_COUNT * (BUFFER_SEGMENT_SIZE));
            audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

            player.prepare(audioRenderer);
            // playerControl is created last, so the getters only see a wrapper once prepare has
            // been called.
            playerControl = new PlayerControl(player);
        }

        // nextposition is in milliseconds; the status stays BUFFERING until onPlayerStateChanged
        // reports READY.
        player.seekTo(nextposition);
        player.setPlayWhenReady(true);
        setPlayerStatus(PlayerHandler.PlayerStatus.BUFFERING);
    }

    @Override
    public boolean isEnded() {
        if (player == null) return true;
        if (player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
            return true;
        }
        return false;
    }

    /**
     * IDLE and PREPARING are reported as BUFFERING, so only READY becomes PLAY, while
     * playWhenReady, or else PAUSE.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        switch (playbackState) {

            case ExoPlayer.STATE_BUFFERING:
                setDebugStatus("buffer");
                setPlayerStatus(PlayerHandler.PlayerStatus.BUFFERING);
                break;
            case ExoPlayer.STATE_ENDED:
                setDebugStatus("ended");
                setPlayerStatus(PlayerHandler.PlayerStatus.ENDED);
                break;
            case ExoPlayer.STATE_IDLE:
                setDebugStatus("idle");
                setPlayerStatus(PlayerHandler.PlayerStatus.BUFFERING);
                break;
            case ExoPlayer.STATE_PREPARING:
                setDebugStatus("preparing");
                setPlayerStatus(PlayerHandler.PlayerStatus.BUFFERING);
                break;
            case ExoPlayer.STATE_READY:
                setDebugStatus("ready");
                setPlayerStatus(playWhenReady ? PlayerHandler.PlayerStatus.PLAY : PlayerHandler.PlayerStatus.PAUSE);
                break;
        }

        Log.d("ExoPlayer", "onPlayerStateChanged [" + playWhenReady + " | " + playbackState + "]");
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        Log.d("ExoPlayer ", "onPlayWhenReadyCommitted");
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {

        // A playback error is logged with the current URL and then ends playback through the
        // inherited stop().
        Log.d("ExoPlayer ", "onPlayerError media = " + urlAudioString);
        Log.d("ExoPlayer ", "onPlayerError = " + e.getMessage());
        e.printStackTrace();

        setDebugStatus(e.getMessage());
        setDebugStatus("Error connect site");
        stop();
    }

    @Override
    public void pauseController() {
        if (player == null) return;
        // Pausing goes through the PlayerControl wrapper, while resumeController below sets
        // playWhenReady on the player directly.
        playerControl.pause();
    }

    @Override
    public void resumeController() {
        if (player == null) return;
        player.setPlayWhenReady(true);
    }

    @Override
    public void stopController() {

        if (player == null) {
            return;
        }

        // Both references are cleared after release, so the getters fall back to their defaults
        // and the next playControllerWork builds a new player.
        player.stop();
        player.release();
        player = null;
        playerControl = null;
    }

    @Override
    public int getTimeCurrentController() {
        // Without a prepared player the position, duration and buffer getters all report 0.
        if (playerControl == null) return 0;
        return playerControl.getCurrentPosition();
    }

    @Override
    public int getTimeMaxController() {
        if (playerControl == null) return 0;
        return playerControl.getDuration();
    }

    @Override
    public int getBufferPercentageController() {
        if (playerControl == null) return 0;
        return playerControl.getBufferPercentage();
    }

    @Override
    public void jumpSeekToController(Integer jumpValue) {
        // jumpValue is unboxed for the seek, so a null Integer throws NullPointerException once a
        // player exists.
        if (playerControl == null) return;
        playerControl.seekTo(jumpValue);
    }

    @Override
    public boolean isPlayingController() {
        // This reports playWhenReady, not the playback state, so it is true while the stream is
        // still buffering after a play request.
        if (playerControl == null) {
            return false;
        }
        return player.getPlayWhenReady();
    }

    @Override
    public boolean isLoopingController() {
        if (playerControl == null) return false;
        // ExoPlayer r1 does not loop.
        return false;
    }

    @Override
    public void setVolumeMute(boolean mode) {

        if (player != null) {
            if (mode) {
                // The volume message is delivered to the audio renderer on the player's thread: 0f
                // silences output and 1f restores full volume.
                player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0f);
            } else {
                player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 1f);
            }
        }
    }
}
