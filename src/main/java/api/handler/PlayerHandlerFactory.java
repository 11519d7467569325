/*
 * A process-wide handler that forwards every controller hook to whichever engine handler was
 * loaded last, MediaPlayerHandler or ExoPlayerHandler. Until one is loaded, each hook does nothing
 * or returns false or 0, so the inherited actions treat the engine as not ready. Its own selection
 * and status are inherited fields, kept apart from those of the loaded handler.
 */
package api.handler;

import android.content.Context;

public class PlayerHandlerFactory extends PlayerHandler {

    /**
     * Created on the first call with that call's context; later contexts are ignored.
     */
    private static PlayerHandler instance;
    PlayerHandler playerHandler = null;

    public PlayerHandlerFactory(Context context) {
        super(context);
    }

    public static PlayerHandler getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerHandlerFactory(context);
        }
        return instance;
    }

    /**
     * The current handler is stopped even when it is kept; a handler of the same type is reused
     * rather than rebuilt.
     */
    public void loadMediaPlayer(Context context) {
        if(playerHandler!=null) playerHandler.stop();
        if (!(playerHandler instanceof MediaPlayerHandler))
            playerHandler = new MediaPlayerHandler(context);
    }

    public void loadExoPlayer(Context context) {
        if(playerHandler!=null) playerHandler.stop();
        if (!(playerHandler instanceof ExoPlayerHandler))
            playerHandler = new ExoPlayerHandler(context);
    }

    /**
     * The player loaded last, which keeps its own selection and status.
     */
    public PlayerHandler getPlayerHandler() {
        return playerHandler;
    }

    @Override
    public boolean isInit() {
        // False with no handler loaded, so the inherited actions skip their controller calls.
        if (playerHandler == null) return false;
        return playerHandler.isInit();
    }

    @Override
    public void setWakeMode(Context context) {
        if (playerHandler == null) return;
        playerHandler.setWakeMode(context);
    }

    @Override
    public boolean playController(int timeMilliseconds) {
        if (playerHandler == null) return false;
        return playerHandler.playController(timeMilliseconds);
    }

    @Override
    public void pauseController() {
        if (playerHandler == null) return;
        playerHandler.pauseController();
    }

    @Override
    public void resumeController() {
        if (playerHandler == null) return;
        playerHandler.resumeController();
    }

    @Override
    public void stopController() {
        if (playerHandler == null) return;
        playerHandler.stopController();
    }

    @Override
    public int getTimeCurrentController() {
        // Without a handler, times and buffer percentage read as 0.
        if (playerHandler == null) return 0;
        return playerHandler.getTimeCurrentController();
    }

    @Override
    public int getTimeMaxController() {
        if (playerHandler == null) return 0;
        return playerHandler.getTimeMaxController();
    }

    @Override
    public void jumpSeekToController(Integer jump) {
        if (playerHandler == null) return;
        playerHandler.jumpSeekToController(jump);
    }

    @Override
    public int getBufferPercentageController() {
        if (playerHandler == null) return 0;
        return playerHandler.getBufferPercentageController();
    }

    @Override
    public boolean isPlayingController() {
        if (playerHandler == null) return false;
        return playerHandler.isPlayingController();
    }

    @Override
    public boolean isLoopingController() {
        if (playerHandler == null) return false;
        return playerHandler.isLoopingController();
    }

    @Override
    public void setVolumeMute(boolean mute) {
        if (playerHandler == null) return;
        playerHandler.setVolumeMute(mute);
    }

}
