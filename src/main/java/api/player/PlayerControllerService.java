/*
 * A bound service holding the player factory. Clients reach the current player through
 * getPlayerHandler and can switch its kind with loadPlayerHandler. A main-thread loop checks every
 * second whether playing media has reached its end, and it posts ENDED only on the tick where that
 * first becomes true. The playing notification is shown and hidden on request, and it is also
 * removed when the service is destroyed.
 */
package api.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import api.handler.PlayerHandler;
import api.handler.PlayerHandlerFactory;
import api.utils.FunctionsUtils;
import api.messages.MessageEvent;

/**
 * Owns the player the app plays through, shows the playing notification and, while something
 * plays, watches for its end and posts ENDED once.
 */
public class PlayerControllerService extends Service {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "player";
    private static final long WATCH_MS = 1000;

    /**
     * Bound to the main looper, so watchEnd runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerHandlerFactory playerHandler;
    /**
     * Whether the previous tick saw an end. Ticks of false, true, true post once; a false tick
     * re-arms the post.
     */
    private boolean endedPosted;

    public class PlayerBinder extends Binder {
        public PlayerControllerService getService() {
            return PlayerControllerService.this;
        }
    }

    /**
     * A media that plays and stands at its end is ended; speech and streams of unknown length are not
     * watched.
     */
    private final Runnable watchEnd = new Runnable() {
        @Override
        public void run() {
            PlayerHandler player = getPlayerHandler();
            // All four must hold. A speaking player, or one whose maximum time is 0 or less, never
            // counts as ended.
            boolean ended = player.isPlay() && !player.isMediaSpeaking() && player.getTimeMax() > 0 && player.isEnded();
            if (ended && !endedPosted) {
                FunctionsUtils.notifyBus(MessageEvent.EventType.ENDED);
            }
            endedPosted = ended;
            // Reschedules itself until onDestroy removes it.
            handler.postDelayed(this, WATCH_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        playerHandler = new PlayerHandlerFactory(getApplicationContext());
        // A MediaPlayer is loaded at creation, so getPlayerHandler has a player before
        // loadPlayerHandler is first called.
        playerHandler.loadMediaPlayer(getApplicationContext());
        handler.postDelayed(watchEnd, WATCH_MS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder hands back this same service.
        return new PlayerBinder();
    }

    @Override
    public void onDestroy() {
        // Stops the watch loop so it does not outlive the service.
        handler.removeCallbacks(watchEnd);
        hideNotification();
        super.onDestroy();
    }

    /**
     * Loads the player for an item's media: ExoPlayer for a .pls playlist, which it resolves to its
     * stream, MediaPlayer for any other.
     */
    public void loadPlayerHandler(String media) {
        // Any occurrence of ".pls" counts, so "x.pls?id=1" also picks ExoPlayer. A null media uses
        // MediaPlayer.
        if (media != null && media.contains(".pls")) {
            playerHandler.loadExoPlayer(getApplicationContext());
        } else {
            playerHandler.loadMediaPlayer(getApplicationContext());
        }
    }

    public PlayerHandler getPlayerHandler() {
        return playerHandler.getPlayerHandler();
    }

    public void showNotification(String title, String description, String url) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist from Android O on. The channel's shown name is the title passed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user cannot swipe it away; only hideNotification removes it.
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).setContentText(description)
                .setSubText(url).setOngoing(true);
        // The fixed id makes each call replace the previous notification instead of adding
        // another.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void hideNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
