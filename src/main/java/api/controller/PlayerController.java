/*
 * Plays the selected dashboard item. Each control records the requested state, interrupts the last
 * command thread and starts a new MediaPlayerThread that applies the command to the player
 * service's PlayerHandler and calls back showPlayOrPause and showBuffering. mediaPlayerStart
 * reloads the item, loads its audio and chooses a start position and a play or stop path. Around
 * commands, a Wi-Fi lock is held for streams and the service notification is shown or hidden. init
 * must run before playback starts; an ENDED event triggers autoPlaylist.
 */
package api.controller;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import api.handler.PlayerHandler;
import api.messages.MessageEvent;
import api.player.MediaPlayerThread;
import api.player.PlayerControllerService;
import api.utils.ConnectionUtils;

import app.dao.DashboardDAO;
import app.dao.PropertiesDAO;
import app.model.DashboardModel;
import app.model.PropertiesModel;
import app.view.DashboardController;
import app.view.DashboardPlayerView;

import dev.leus.inboxgames.R;

import java.util.Date;

import leus.dev.app.activity.PodstoreActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Subclasses supply the buffering and play/pause display. The EventBus registration in the
 * constructor is removed by the screen that made the controller, when it is destroyed.
 */
public abstract class PlayerController {


    private Context context;

    /**
     * The field is static, so all controllers share the latest command thread, and each new
     * command interrupts whichever one was started last.
     */
    private static Thread mediaPlayerThread;
    private DashboardController dashboardController;

    /**
     * Holds the last requested command, set before its thread runs; loadMediaPlayerTypeStatus
     * overwrites it from the handler's actual state.
     */
    private MediaPlayerThread.MediaPlayerType mediaPlayerTypeStatus = MediaPlayerThread.MediaPlayerType.NONE;


    private WifiManager.WifiLock wifiLock;

    public PlayerController(){
        EventBus.getDefault().register(this);
    }


    /**
     * Sets the context and controller that later calls use, then draws the button from the cached
     * status, which is NONE for a new controller.
     */
    public void init(Context context, DashboardController dashboardController){
        this.context = context;
        this.dashboardController = dashboardController;
        showPlayOrPause(mediaPlayerTypeStatus);
    }

    /**
     * Returns null while the activity or its player service is missing. Some controls dereference
     * the result without checking.
     */
    public PlayerHandler getPlayerHandler() {
        if(PodstoreActivity.getInstance() != null) {
            PlayerControllerService playerControllerService = PodstoreActivity.getInstance().gePlayerControllerService();
            if(playerControllerService != null) {
                return playerControllerService.getPlayerHandler();
            }
        }
        return null;
    }

    /**
     * Maps the handler state to PLAY (playing or preparing), PAUSE, or otherwise STOP. With no
     * handler, the cached status is returned unchanged.
     */
    public MediaPlayerThread.MediaPlayerType loadMediaPlayerTypeStatus(){
        if(getPlayerHandler() != null) {
            if (getPlayerHandler().isPlayOrPrepareToPlay()) {
                mediaPlayerTypeStatus = MediaPlayerThread.MediaPlayerType.PLAY;
            } else if(getPlayerHandler().isPause()) {
                mediaPlayerTypeStatus = MediaPlayerThread.MediaPlayerType.PAUSE;
            }else{
                mediaPlayerTypeStatus = MediaPlayerThread.MediaPlayerType.STOP;
            }
        }
        return mediaPlayerTypeStatus;
    }

    public MediaPlayerThread.MediaPlayerType getMediaPlayerTypeStatus(){
        return mediaPlayerTypeStatus;
    }


    public void mediaPlayerStart(){
        mediaPlayerStart(false);
    }
    public void mediaPlayerStart(boolean sendToBeginning){
        // ADMOB is posted at every start, before any check, even when nothing ends up playing.
        EventBus.getDefault().post(new MessageEvent(MessageEvent.EventType.ADMOB, 0, 0L));
        // Runs before the selection is checked; saveLastPlay acts only for podcasts.
        saveLastPlay();
        DashboardModel dashboardModel = dashboardController.getDashboardModelSelected();
        if(dashboardModel != null && getPlayerHandler() != null) {
            //reload from db
            dashboardModel = (DashboardModel) DashboardDAO.getInstance(context).select(dashboardModel.getId());
            // The service's handler is reloaded for this media before loadAudio is called on it.
            PodstoreActivity.getInstance().gePlayerControllerService().loadPlayerHandler(dashboardModel.getMedia());
            boolean active = getPlayerHandler().loadAudio(dashboardModel, context);
            // Only podcasts resume from the saved position, and sendToBeginning forces 0. For
            // example, a podcast saved at 90000 starts there from mediaPlayerStart(), but at 0
            // from next, back or loop.
            int position = 0;
            if(dashboardModel.isPodcast()){
                position = dashboardModel.getPosition();
            }
            if(sendToBeginning){
                position = 0;
            }
            // A local file plays if it loaded; otherwise a retry toast is shown and playback
            // stops. A remote item plays only if it loaded and the connection rules allow it, and
            // the reloaded row is saved first. A remote load failure shows the internet message
            // and stops.
            if (dashboardModel.isMediaLocal()) {
                if(!active){
                    Toast.makeText(context, context.getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                    mediaPlayerStop();
                }else {
                    mediaPlayerPlay(position);
                }
            } else if(active) {
                if(!ConnectionUtils.isConnectionPermissionPlay(context)){
                    Toast.makeText(context, context.getString(R.string.no_wifi_connection), Toast.LENGTH_SHORT).show();
                    mediaPlayerStop();
                }else {
                    DashboardDAO.getInstance(context).update(dashboardModel);
                    mediaPlayerPlay(position);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                mediaPlayerStop();
            }
        }
    }

    public void mediaPlayerPause(){
        // The lock is released on pause; resume and play take it again only for streams.
        wifiLock(false);
        mediaPlayer(MediaPlayerThread.MediaPlayerType.PAUSE);
    }
    public void mediaPlayerResume(){
        if(getPlayerHandler() != null && getPlayerHandler().isStream()) {
            wifiLock(true);
        } else {
            wifiLock(false);
        }
        // The notification is also shown again by mediaPlayer, since RESUME is not STOP.
        playNotify();
        mediaPlayer(MediaPlayerThread.MediaPlayerType.RESUME);
    }
    /**
     * jumpType becomes the PLAY command's offset; mediaPlayerStart passes the chosen start
     * position here.
     */
    public void mediaPlayerPlay(Integer jumpType){
        if(getPlayerHandler() != null && getPlayerHandler().isStream()) {
            wifiLock(true);
        }else {
            wifiLock(false);
        }
        if(getPlayerHandler() != null){
            // Clearing the debug status makes isError report false until the new play sets a
            // status.
            getPlayerHandler().setDebugStatus("");
        }
        mediaPlayer(MediaPlayerThread.MediaPlayerType.PLAY, jumpType);
    }
    public void mediaPlayerJump(Integer jumpType){
        // A jump applies only to a player that is not stopped; otherwise playback starts at that
        // offset instead.
        if(getPlayerHandler() != null && !getPlayerHandler().isStop()) {
            mediaPlayer(MediaPlayerThread.MediaPlayerType.JUMP, jumpType);
        }else {
            mediaPlayerPlay(jumpType);
        }
    }
    protected abstract void showBuffering(boolean visible);
    public void mediaPlayerBuffer(){
        wifiLock(false);
        mediaPlayer(MediaPlayerThread.MediaPlayerType.STOP_BUFFER);
    }
    public void mediaPlayerStop(){
        mediaPlayer(MediaPlayerThread.MediaPlayerType.STOP);
        try {
            wifiLock(false);
            stopNotify();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void mediaPlayer(MediaPlayerThread.MediaPlayerType click){
        mediaPlayer(click, null);
    }

    /**
     * Synchronized on this controller, so interrupting the old thread and assigning the shared
     * field do not interleave between its own calls.
     */
    public synchronized void mediaPlayer(MediaPlayerThread.MediaPlayerType click, Integer jumpType){
        Log.d("MediaPlayer", "click = "+click.name());
        // The status is set before the thread runs, so getMediaPlayerTypeStatus reports the
        // request, not the outcome.
        mediaPlayerTypeStatus = click;
        stopThreadMediaPlayer();
        // The handler is read now, so the thread works on whatever the service holds at this
        // moment, which may be null.
        mediaPlayerThread = new MediaPlayerThread(click, getPlayerHandler(), jumpType) {
            @Override
            public void setImage(MediaPlayerThread.MediaPlayerType type) {
                PlayerController.this.showPlayOrPause(type);
                // Every image change except STOP posts UPDATE_NOTIFY so that the notification
                // refreshes.
                if(type != MediaPlayerThread.MediaPlayerType.STOP) {
                    EventBus.getDefault().post(new MessageEvent(MessageEvent.EventType.UPDATE_NOTIFY, 0, 0L));
                }
            }
            @Override
            public void setBuffer(boolean buffering) {
                PlayerController.this.showBuffering(buffering);
            }
        };
        mediaPlayerThread.start();
        // Every command except STOP refreshes the notification, including PAUSE and STOP_BUFFER.
        if(click != MediaPlayerThread.MediaPlayerType.STOP) {
            playNotify();
        }
    }
    protected abstract void showPlayOrPause(MediaPlayerThread.MediaPlayerType mediaPlayerStatus);
    /**
     * Only interrupts the thread and does not wait for it, so the old thread may still be
     * finishing when the new one starts.
     */
    void stopThreadMediaPlayer() {
        try {
            if(mediaPlayerThread != null ) {
                try {
                    Log.d("Kill Thread Player", "kill");
                    mediaPlayerThread.interrupt();
                }catch (Exception e){
                    Log.d("Kill Thread Player",""+e.getMessage());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.d("Cancel Thread",""+e.getMessage());
        }
    }

    /**
     * The lock is made on first use. It is not reference-counted, so one release undoes any
     * number of acquires.
     */
    private void wifiLock(boolean lockWifi){
        try {
            // If there is no context or WifiManager, the lock stays null and the call does
            // nothing.
            if(wifiLock == null) {
                lockWifi();
            }
            if(wifiLock != null){
                if(lockWifi) {
                    wifiLock.acquire();
                }else{
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void lockWifi(){
        try {
            if (context != null) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if(wm != null){
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifi_lock");
                    wifiLock.setReferenceCounted(false);

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void playNotify(){
        try {
            // Any failure, such as no selection or no handler, is caught and printed, so a control
            // never fails because of the notification.
            String descriptionText = dashboardController.getDashboardModelSelected().getTitle();
            String title = "Podstore";
            if(PodstoreActivity.getInstance() != null && PodstoreActivity.getInstance().gePlayerControllerService() != null) {
                Log.d("PlayNotify","play");
                PodstoreActivity.getInstance().gePlayerControllerService().showNotification(title, descriptionText, getPlayerHandler().getUrl());
            }
        }catch (Exception  e){
            e.printStackTrace();
        }
    }

    private void stopNotifyIfNotPlay(){
        try {
            if(PodstoreActivity.getInstance().gePlayerControllerService() != null && !getPlayerHandler().isPlayOrPrepareToPlay()) {
                PodstoreActivity.getInstance().gePlayerControllerService().hideNotification();
            }
        }catch (Exception  e){
            Log.d("Kill","Notify : "+e.getMessage());
        }
    }
    private void stopNotify(){
        try {
            PodstoreActivity.getInstance().gePlayerControllerService().hideNotification();
        }catch (Exception  e){
            Log.d("Kill","Notify : "+e.getMessage());
        }
    }

    public void mediaPlayerForward(int forward){
        // Seeks are skipped while the handler is waiting.
        if(getPlayerHandler() != null && !getPlayerHandler().isWait()) {
            getPlayerHandler().jumpPlus(forward);
        }
    }

    public void mediaPlayerRewind(int rewind){
        if(getPlayerHandler() != null && !getPlayerHandler().isWait()) {
            getPlayerHandler().jumpMinus(rewind);
        }
    }

    public boolean isError(){
        // Returns true when the handler holds a non-blank debug status.
        return (getPlayerHandler().getDebugStatus() != null) && (!getPlayerHandler().getDebugStatus().trim().isEmpty());
    }

    public boolean isStart(){
        return (getPlayerHandler() != null) && (!getPlayerHandler().isStop());
    }

    public void mediaPlayerNext(){
        // The selection moves first, then playback restarts at position 0 on the newly selected
        // item.
        dashboardController.getLoadNext();
        mediaPlayerStart(true);
    }
    public void mediaPlayerBack(){
        dashboardController.getLoadBack();
        mediaPlayerStart(true);
    }

    public void mediaPlayerLoop(){
        mediaPlayerStart(true);
    }

    /**
     * Only ENDED is acted on, while there is a player. Other event types are ignored.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        if (event != null) {
            switch (event.type) {
                case ENDED:{
                    if(getPlayerHandler() != null)
                        autoPlaylist();
                }
                break;
            }
        }
    }

    public void autoPlaylist(){
        Log.d(this.getClass().getName(), "autoPlaylist status [ " + this + " ] Ended: "+ getPlayerHandler().isEnded() + " Status: " + getPlayerHandler().getPlayerStatus());
        // Acts only if the track ended and the handler is not in STOP. UP_ACTIVE selects the
        // previous item, DOWN_ACTIVE the next, and LOOP replays the same item from 0; any other
        // type leaves playback as it is.
        if(getPlayerHandler().isEnded() && getPlayerHandler().getPlayerStatus() != PlayerHandler.PlayerStatus.STOP) {
            DashboardPlayerView.ContinueType type = DashboardPlayerView.ContinueType.get(PropertiesDAO.getInstance(context).selectContinueType().getInt());
            DashboardModel dashboardModel = dashboardController.getDashboardModelSelected();
            Log.d(this.getClass().getName(),"autoPlaylist [ "+dashboardModel+" ] Before::Type: " + type + " >> " + dashboardModel.getTitle() + " >> " + mediaPlayerTypeStatus);
            Log.d(this.getClass().getName(), "autoPlaylist [ " + dashboardModel + " ] Ended: "+ getPlayerHandler().isEnded() + " Status: " + getPlayerHandler().getPlayerStatus());
            switch (type){
                case UP_ACTIVE:{
                    Log.d(this.getClass().getName(), "Back::Type: " + type + " >> " +dashboardModel.getTitle());
                    mediaPlayerBack();
                }break;
                case DOWN_ACTIVE: {
                    Log.d(this.getClass().getName(), "Next::Type: " + type + " >> " +dashboardModel.getTitle());
                    mediaPlayerNext();
                }break;
                case LOOP:{
                    Log.d(this.getClass().getName(), "Loop::Type: " + type + " >> " +dashboardModel.getTitle());
                    mediaPlayerLoop();
                }break;
            }
            Log.d(this.getClass().getName(),"After::Type: " + type + " >> " + dashboardModel.getTitle());
        }
        // INFOPLAY is posted on every call, whether or not playback continued.
        EventBus.getDefault().post(new MessageEvent(MessageEvent.EventType.INFOPLAY, 0, 0L));
    }

    /**
     * For podcasts only, saves the item id as the last played and stamps its play date; failures
     * are printed and ignored.
     */
    private void saveLastPlay(){
        try{
            if(dashboardController != null) {
                DashboardModel dashboardModel = dashboardController.getDashboardModelSelected();
                if(dashboardModel != null) {
                    if(dashboardModel.isPodcast()) {
                        PropertiesModel propertiesModel = PropertiesDAO.getInstance(context).selectLastPlay();
                        propertiesModel.setValue(String.valueOf(dashboardModel.getId()));
                        PropertiesDAO.getInstance(context).update(propertiesModel);
                        dashboardModel.setDatePlay(new Date());
                        DashboardDAO.getInstance(context).update(dashboardModel);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void finalize() throws Throwable {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finalize();
    }

}
