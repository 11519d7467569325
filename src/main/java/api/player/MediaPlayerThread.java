/*
 * Runs one player command on its own thread. The subclass is told when buffering starts and ends,
 * and which button image fits the player's resulting state. The state is read back from the player
 * rather than assumed from the command, so a command that fails still leaves the UI matching the
 * player.
 */
package api.player;

import api.handler.PlayerHandler;

/**
 * Carries one player command out on the PlayerHandler, off the caller's thread, showing buffering
 * while it works and the state it leaves behind.
 */
public abstract class MediaPlayerThread extends Thread {

    public enum MediaPlayerType {NONE, PLAY, PAUSE, STOP, RESUME, JUMP, STOP_BUFFER}

    private final MediaPlayerType type;
    private final PlayerHandler playerHandler;
    private final Integer jump;

    public MediaPlayerThread(MediaPlayerType type, PlayerHandler playerHandler, Integer jump) {
        this.type = type;
        this.playerHandler = playerHandler;
        this.jump = jump;
    }

    /**
     * Both callbacks run on this worker thread, not the caller's thread.
     */
    public abstract void setImage(MediaPlayerType type);

    public abstract void setBuffer(boolean buffering);

    @Override
    public void run() {
        // Without a player nothing runs and buffering is never shown; the image is set to NONE.
        if (playerHandler == null) {
            setImage(MediaPlayerType.NONE);
            return;
        }
        setBuffer(true);
        try {
            switch (type) {
                case PLAY:
                    // PLAY and JUMP pass jump as given, and it may be null.
                    playerHandler.play(jump);
                    break;
                case PAUSE:
                    playerHandler.pause();
                    break;
                case RESUME:
                    playerHandler.resume();
                    break;
                case JUMP:
                    playerHandler.jump(jump);
                    break;
                case STOP:
                // STOP_BUFFER stops the player exactly as STOP does.
                case STOP_BUFFER:
                    playerHandler.stop();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Playing or preparing maps to PLAY, paused to PAUSE, anything else to STOP. For example,
        // a PLAY that threw leaves STOP or PAUSE.
        MediaPlayerType state = playerHandler.isPlayOrPrepareToPlay() ? MediaPlayerType.PLAY
                : playerHandler.isPause() ? MediaPlayerType.PAUSE : MediaPlayerType.STOP;
        playerHandler.setButtonPlayStatus(state);
        setBuffer(false);
        setImage(state);
    }
}
