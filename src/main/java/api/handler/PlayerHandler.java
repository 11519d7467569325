/*
 * Base media-player controller that keeps the selected item, a player status and cached times, and
 * turns user actions (play, pause, resume, stop, seek) into calls on abstract controller hooks
 * that concrete engines implement. Each action moves the status through BUFFERING before settling
 * on PLAY, PAUSE or STOP, and isWait reports that window. Items flagged as news bypass the engine:
 * their text is read aloud by a TextToSpeech engine, and times and percentages are reported as
 * fixed placeholder values. loadAudio sets the item and URL that play then reads, and every play
 * also records the item as last played through the DAOs.
 */
package api.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import api.messages.MessageEvent;
import api.player.MediaPlayerThread;
import api.utils.ConnectionUtils;
import api.utils.FunctionsUtils;

import app.dao.DashboardDAO;
import app.dao.NavigationDAO;
import app.dao.PropertiesDAO;
import app.dialog.DashboardDialog;
import app.model.DashboardModel;
import app.model.PropertiesModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public abstract class PlayerHandler {
    /**
     * Current speech engine; null when no speech is loaded and replaced on every loadSpeech, so a
     * reference captured earlier can go stale.
     */
    private TextToSpeech textToSpeech;
    /**
     * Discards any previous engine first, so at most one exists at a time. Construction returns at
     * once; the language is chosen later, in onInit.
     */
    public void loadSpeech() {
        speakSpeechStop();
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Picks Brazilian Portuguese for URLs containing .br or one other fixed host,
                // otherwise the device locale. itemSelected is read when onInit fires, not when
                // loadSpeech is called.
                if (itemSelected != null && (itemSelected.getUrl().contains(".br") || itemSelected.getUrl().contains("meiobit.com")))
                    textToSpeech.setLanguage(new Locale("pt", "BR"));
                else
                    textToSpeech.setLanguage(Locale.getDefault());
            }
        });
    }
    /**
     * Drops queued utterances, releases the engine and clears the field so the speaking checks
     * report false. Exceptions are logged and swallowed, so callers can invoke it unconditionally.
     */
    public void speakSpeechStop() {
        try {
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
                textToSpeech = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Resets the cached times and reports BUFFERING until the delayed task has queued the text and
     * set PLAY.
     */
    public void speakSpeechStart() {
        oldTimeCurrent = 0;
        oldTimeMax = 0;
        isPlayOrPrepareToPlay = true;

        setDebugStatus("play");
        setPlayerStatus(PlayerStatus.BUFFERING);


        Log.d("PlayerController", "urlAudio = " + urlAudioString);
        mCancel = false;
        // TRANSFORMAR MENSAGEM EM VOZ
        loadSpeech();
        final TextToSpeech engine = textToSpeech;
        // Engine start-up is asynchronous; the 2000 ms delay gives onInit time to run before the
        // first speak call. An engine stopped or replaced meanwhile speaks nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (engine != textToSpeech)
                    return;
                HashMap<String, String> hashMap = new HashMap<>();
                // The text is split at every comma and period, with the delimiters dropped: "Hi,
                // all. Bye" gives "Hi", " all", " Bye", queued with utterance ids 0, 1, 2.
                StringTokenizer st = new StringTokenizer(itemSelected.getContextText(), ",.");
                int i = 0;
                while (st.hasMoreTokens()) {
                    hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(i));
                    // QUEUE_ADD appends each piece behind those already queued instead of
                    // interrupting them.
                    textToSpeech.speak(st.nextToken(), TextToSpeech.QUEUE_ADD, hashMap);
                    i++;
                }
                setPlayerStatus(PlayerStatus.PLAY);
            }
        }, 2000);
    }

    /**
     * Play-button state exposed through the button getters and setters; it starts as PAUSE.
     */
    protected MediaPlayerThread.MediaPlayerType type = MediaPlayerThread.MediaPlayerType.PAUSE;
    /**
     * Last position and duration read from the controller, in milliseconds. They are returned
     * while the engine is neither playing nor looping, and reset to 0 at each start.
     */
    protected int oldTimeCurrent = 0;
    protected int oldTimeMax = 0;
    protected int bufferStreamValue = 0;
    protected int bufferStreamNow = 0;

    /**
     * Set when a start or resume is requested and cleared by pause and stop, so
     * isPlayOrPrepareToPlay can be true before the engine actually plays.
     */
    protected boolean isPlayOrPrepareToPlay = false;

    protected String urlAudioString;


    protected boolean buffer; // Cache Streaming
    /**
     * When true, isWait reports true whatever the player status.
     */
    protected boolean bufferStreamStatus; // Cache Streaming

    protected boolean wait = false;
    /**
     * Cleared at each start and set by cancel, which stop calls before stopping the controller.
     */
    protected boolean mCancel = false;
    /**
     * Last debug label; getDebugStatus wraps it in parentheses.
     */
    protected String debugStatus = "...";

    /**
     * Item being played or spoken; null until setItemSelected or loadAudio, and the title, channel
     * and album getters fall back to fixed text while it is null.
     */
    protected DashboardModel itemSelected;

    protected Context context;

    public PlayerHandler(Context context){
        this.context = context;
    }

    /**
     * Whether the concrete engine is ready; most actions skip controller calls while this is
     * false.
     */
    public abstract boolean isInit();

    public abstract void setWakeMode(Context context);

    /**
     * Starts the engine at the given offset in milliseconds; its result becomes the result of
     * play.
     */
    public abstract boolean playController(int timeMilliseconds);

    public abstract void pauseController();

    public abstract void resumeController();

    public abstract void stopController();

    public abstract int getTimeCurrentController();

    public abstract int getTimeMaxController();

    public abstract void jumpSeekToController(Integer jump);

    public abstract int getBufferPercentageController();

    public abstract boolean isPlayingController();

    public abstract boolean isLoopingController();

    public abstract void setVolumeMute(boolean mute);

    public int getId(){
        return itemSelected != null ? itemSelected.getId() : -1;
    }

    /**
     * Only swaps in a newer copy of the same item, matched by id; a null on either side or a
     * different id leaves the selection unchanged.
     */
    public void setUpdateItemSelected(DashboardModel itemSelected) {
        if(this.itemSelected != null && itemSelected != null )
            if (this.itemSelected.getId() == itemSelected.getId())
                this.itemSelected = itemSelected;
    }





    protected transient PlayerStatus playerStatus = PlayerStatus.STOP;

    public enum PlayerStatus {PLAY, PAUSE, STOP, NONE, BUFFERING, ENDED;}

    /**
     * wait mirrors the status, true exactly while BUFFERING, so any later status change clears a
     * manual setWait(true).
     */
    public void setPlayerStatus(PlayerStatus playerStatus) {
        if (playerStatus == PlayerStatus.BUFFERING)
            wait = true;
        else
            wait = false;
        this.playerStatus = playerStatus;
    }

    public PlayerStatus getPlayerStatus() {
        return playerStatus;
    }

    public void setWait(boolean wait) {
        this.wait = wait;
    }

    public boolean isWait() {
        return isBufferStreamStatus() || wait;
    }

    public void cancel() {
        mCancel = true;
    }




    /**
     * Null or negative targets become 0; the call is dropped while the engine is not ready.
     */
    public void jumpSeekTo(Integer jump) {
        if (jump == null || jump < 0) jump = 0;
        if (!isInit()) return;
        jumpSeekToController(jump);
    }

    /**
     * Any URL starting with http, https included, counts as a stream.
     */
    public boolean isStream() {
        return urlAudioString != null && urlAudioString.startsWith("http");
    }

    public boolean isPlay() {
        return PlayerStatus.PLAY == playerStatus;
    }

    public boolean isPlayOrPause() {
        return isPlay() || isPause();
    }

    public boolean isPause() {
        return PlayerStatus.PAUSE == playerStatus;
    }

    public boolean isStop() {
        return PlayerStatus.STOP == playerStatus;
    }

    public boolean isEmpty() {
        return PlayerStatus.NONE == playerStatus;
    }

    /**
     * Targets at or past the end clamp to 3 s before it: at 100000 ms, +30 with a max of 120000
     * gives 130000, so jump(117000) runs.
     */
    public void jumpPlus(int seconds) {
        if (!isInit()) return;
        int time = getTimeCurrentController() + seconds * 1000;
        if (time >= getTimeMaxController()) {
            jump(getTimeMaxController() - 3000);
        } else {
            jump(time);
        }
    }

    /**
     * News speech has no position, so it is ignored. Targets before the start clamp to 0: at 5000
     * ms, minus 10 gives -5000, so jump(0).
     */
    public void jumpMinus(int seconds) {
        if(itemSelected != null && itemSelected.isMediaNews())
            return;
        if (!isInit())
            return;
        int time = getTimeCurrentController() - seconds * 1000;
        if (time >= 0) {
            jump(time);
        } else {
            jump(0);
        }
    }


    // cache
    public int getBufferCacheDiff() {
        // News speech reports a fixed 50.
        if(itemSelected != null && itemSelected.isMediaNews())
            return 50;
        if (isStream()) {
            // FAZ A CONTA DA CACHE
            int cacheLess = getBufferPercentageController() - getPercentage();

            if (getPercentage() + cacheLess >= 99)
                cacheLess = 100;
            else if (cacheLess <= 0)
                cacheLess = 0;
            return cacheLess;
        } else {
            // For local files the full duration in milliseconds is returned, not a percentage.
            return getTimeMaxController();
        }
    }

    public int getBufferCache() {
        if(itemSelected != null && itemSelected.isMediaNews())
            return 50;
        if (isStream()) {
            // Converts the buffered percentage to milliseconds: 40% of 200000 ms gives 80000.
            return (int) ( ( (double)getBufferPercentageController() / 100) * getTimeMaxController() );
        } else {
            return getTimeMaxController();
        }
    }

    public boolean isBufferStreamStatus() {
        return bufferStreamStatus;
    }

    public void setBufferStreamStatus(boolean bufferStreamStatus) {
        this.bufferStreamStatus = bufferStreamStatus;
    }

    public String getDebugStatus() {
        // Null or empty labels give an empty string; "play" becomes "(play)".
        return debugStatus != null && !debugStatus.isEmpty() ? "(" + debugStatus + ")": "";
    }

    public void setDebugStatus(String debugStatus) {
        Log.d("PlayerHandler", debugStatus);
        this.debugStatus = debugStatus;
    }

    public boolean isPlaySpeaking(){
        return textToSpeech!=null && textToSpeech.isSpeaking();
    }

    public boolean isMediaSpeaking(){
        // True whenever a news item is selected and an engine exists, even before or after it
        // speaks; pause and stop use this to take the speech-only path.
        return itemSelected != null && itemSelected.isMediaNews() && textToSpeech != null;
    }

    public boolean isPlayOrPrepareToPlay() {
        // For news speech only the PLAY status counts; otherwise the status, the engine's playing
        // state or the request flag is enough on its own.
        if(isMediaSpeaking()){
            return isPlay();
        }
        return isPlay() || (isInit() && isPlayingController()) || isPlayOrPrepareToPlay;
    }
    public void setButtonPlayStatus(MediaPlayerThread.MediaPlayerType type){
        this.type = type;
    }

    public MediaPlayerThread.MediaPlayerType getButtonPlayStatus(){
        return type;
    }

    public DashboardModel getItemSelected() {
        return itemSelected;
    }

    public void setItemSelected(DashboardModel itemSelected) {
        this.itemSelected = itemSelected;
    }

    public String getTitle() {
        if(itemSelected!=null)
            return itemSelected.getTitle();
        return "loading";
    }
    /**
     * Looks up the channel title by the item's navigation id; with no item or any lookup failure,
     * a fixed default name is returned.
     */
    public String getChannel() {
        try {
            if(itemSelected!=null) {
                return NavigationDAO.getInstance(context).select(itemSelected.getIdNavigation()).getTitle();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "Podstore";
    }
    public String getAlbum() {
        if(itemSelected!=null)
            return itemSelected.getSubtitle();
        return "PodStore";
    }
    /**
     * News speech cannot seek, so the call returns early.
     */
    public void jump(Integer jump) {
        if(itemSelected != null && itemSelected.isMediaNews())
            return;
        if (isInit()) {
            // The status is BUFFERING during the seek and is then restored to PLAY or PAUSE; any
            // other status seeks with no status change.
            switch (playerStatus) {
                case PLAY:
                    setPlayerStatus(PlayerStatus.BUFFERING);
                    isPlayOrPrepareToPlay = true;
                    jumpSeekTo(jump);
                    setPlayerStatus(PlayerStatus.PLAY);
                    break;
                case PAUSE: {
                    setPlayerStatus(PlayerStatus.BUFFERING);
                    jumpSeekTo(jump);
                    setPlayerStatus(PlayerStatus.PAUSE);
                }
                break;
                default:
                    jumpSeekTo(jump);
                    break;
            }
        } else {
            // With the engine not ready, playback restarts through play from the item's stored
            // position, not from the jump target.
            setDebugStatus("reload jump");
            play(itemSelected.getPosition());
        }
    }


    public void pause() {
        // Speech cannot pause mid-text, nor before it starts: the engine is shut down and the
        // status becomes STOP. resume() restarts the text from the start.
        if (isPlaySpeaking() || isMediaSpeaking()) {
            boolean news = isMediaSpeaking();
            speakSpeechStop();
            isPlayOrPrepareToPlay = false;
            setPlayerStatus(PlayerStatus.STOP);
            if(news)
                return;
        }
        // Non-news speech falls through to here, so a ready engine is paused too. A controller
        // failure stops playback entirely.
        if (isInit()) {
            isPlayOrPrepareToPlay = false;
            setPlayerStatus(PlayerStatus.BUFFERING);
            try {
                pauseController();
                setPlayerStatus(PlayerStatus.PAUSE);
            } catch (Exception e) {
                e.printStackTrace();
                stop();
            }
        }
    }



    public void resume() {
        if(itemSelected != null && itemSelected.isMediaNews()){
            // pause shut the engine down, so news speech restarts from the first token.
            speakSpeechStart();
            return;
        }

        if (isInit()) {
            isPlayOrPrepareToPlay = true;
            setPlayerStatus(PlayerStatus.BUFFERING);
            try {
                resumeController();
                setPlayerStatus(PlayerStatus.PLAY);
            } catch (Exception e) {
                e.printStackTrace();
                stop();
            }
        } else {
            // Engine not ready: reload from the item's stored position.
            setDebugStatus("reload resume");
            play(itemSelected.getPosition());
        }
    }

    public void stop() {
        if (isPlaySpeaking() || isMediaSpeaking()) {
            boolean news = isMediaSpeaking();
            speakSpeechStop();
            isPlayOrPrepareToPlay = false;
            setPlayerStatus(PlayerStatus.STOP);
            if(news)
                return;
        }
        // The status is BUFFERING while the cancel flag is set and the controller stopped, and it
        // ends at STOP whether or not the engine was ready.
        isPlayOrPrepareToPlay = false;
        Log.d("mediaPlayer", "actionCancel(): stop");
        if (isInit()) {
            setPlayerStatus(PlayerStatus.BUFFERING);
            cancel();
            stopController();
        }
        setPlayerStatus(PlayerStatus.STOP);
        Log.d("mediaPlayer", "actionCancel(): stop finish");

    }


    public String getUrl() {
        return urlAudioString;
    }

    /**
     * False with no item, when stopped, or while both times are 0; ENDED counts at once. Otherwise
     * whole seconds are compared: at 117500 of 120000 ms, 117 >= 117, so true.
     */
    public boolean isEnded() {
        if (getItemSelected() == null)
            return false;
        if (playerStatus == PlayerStatus.STOP)
            return false;
        if (getTimeCurrent() == 0 && getTimeMax() == 0)
            return false;
        if (playerStatus == PlayerStatus.ENDED)
            return true;
        // considered ended within the last 3 seconds
        return getTimeCurrent() / 1000 >= getTimeMax() / 1000 - 3;
    }

    /**
     * Returns false for a null item, a blank media URL, or an http URL while offline; news items
     * skip the network check and build a speech engine early. On success it stores the selection
     * and URL and posts ITEM_SELECTED with the item, without starting playback.
     */
    public boolean loadAudio(DashboardModel item, Context context) {
        if(item == null)
            return false;
        String url = item.getMedia();
        Log.d(TAG_URL_AUDIO, "" + url);
        if (item == null || url == null || url.trim().isEmpty()) {
            return false;
        }
        
        if(item.isMediaNews()){
            loadSpeech();
        }else if (url.toLowerCase().contains("http") && !ConnectionUtils.isNetworkConnection(context)) {
            return false;
        }        
        setItemSelected(item);
        
        urlAudioString = url;

        EventBus.getDefault().post(new MessageEvent(MessageEvent.EventType.ITEM_SELECTED, 0, 0l, item));

        return true;
    }

    /**
     * Integer percentage played: 30000 of 120000 ms gives 25. Speech reports a fixed 50, and any
     * status other than PLAY or PAUSE, or an exception, gives 0.
     */
    public int getPercentage() {
        try {
            if (isPlayOrPause()) {
                if (isPlaySpeaking()) {
                    return 50;
                }
                int current = getTimeCurrent();
                int total = getTimeMax();
                if (total > 0)
                    return (100 * current / total);
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getTimeCurrent() {

        try {
            // For news this is a progress marker, not a time: 50 while speaking, and 100 once the
            // engine goes quiet while the status is PLAY, which also sets STOP.
            if (isMediaSpeaking()) {
                if (!textToSpeech.isSpeaking() && isPlay()) {
                    setPlayerStatus(PlayerStatus.STOP);
                    return 100;
                }
                return 50;
            } else if (isInit() && (getPlayerStatus() == PlayerStatus.PLAY || getPlayerStatus() == PlayerStatus.PAUSE)) {
                // The engine is read only while playing or looping; otherwise the last value read
                // is returned.
                if (isPlayingController() || isLoopingController())
                    oldTimeCurrent = getTimeCurrentController();
                return oldTimeCurrent;
            }
        } catch (Exception e) {
            Log.d("Duration", "" + e.getMessage());
        }
        return 0;
    }


    public int getTimeMax() {
        try {
            // Speech reports a fixed 100.
            if (isPlaySpeaking()) {
                return 100;
            } else if (isInit() && (getPlayerStatus() == PlayerStatus.PLAY || getPlayerStatus() == PlayerStatus.PAUSE)) {
                if (isPlayingController() || isLoopingController())
                    oldTimeMax = getTimeMaxController();
                return oldTimeMax;
            }
        } catch (Exception e) {
            Log.d("Duration", "" + e.getMessage());
        }
        return 0;
    }

    /**
     * Starts from the selected item's stored position.
     */
    public boolean play() {
        return play(itemSelected.getPosition());
    }

    public boolean play(Integer seek) {
        saveHistory();
        // Any running speech is stopped first. News items stop the player, then go to speech and
        // return true.
        speakSpeechStop();
        if (itemSelected.isMediaNews()) {
            stop();
            speakSpeechStart();
            return true;
        }

        // Reset so the time getters do not show the previous item's values before the engine
        // reports new ones.
        oldTimeCurrent = 0;
        oldTimeMax = 0;
        isPlayOrPrepareToPlay = true;

        // YouTube media opens in a video dialog instead, and play returns false.
        if(itemSelected!=null && FunctionsUtils.isYoutube(itemSelected.getMediaStream())) {
            DashboardDialog.showVideo(context, itemSelected.getMediaStream());
            return false;
        }
        setDebugStatus("play");

        setPlayerStatus(PlayerStatus.BUFFERING);
        Log.d("PlayerController", "urlAudio = " + urlAudioString);

        mCancel = false;
        // A null seek starts at 0.
        int time = seek != null ? seek : 0;
        Log.d("PlayerController", "init " + time);
        saveHistory();

        return playController(time);
    }

    /**
     * Stamps the item's play date, saves it, and stores its id as the last-played property.
     * Failures are logged and ignored so playback goes on.
     */
    private void saveHistory(){
        try {
            if (itemSelected != null) {
                itemSelected.setDatePlay(new Date());
                DashboardDAO.getInstance(context).update(itemSelected);

                PropertiesModel lastPlay = PropertiesDAO.getInstance(context).selectLastPlay();
                lastPlay.setValue(String.valueOf(itemSelected.getId()));
                PropertiesDAO.getInstance(context).update(lastPlay);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Downloads a playlist file synchronously on the calling thread and returns the first URL in
     * its body. StrictMode is relaxed to allow network access on this thread and stays relaxed
     * after return. Any failure, including a body with no URL, returns the input URL unchanged.
     */
    public String parsePlsToStream(String url) {
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            String responseString = response.body().string();
            Log.d(TAG_RESPONSE_PLS, "" + responseString);
            List<String> containedUrls = extractUrls(responseString);
            Log.d(TAG_RESPONSE_CONTAINED_URL, "" + Arrays.toString(containedUrls.toArray()));
            return containedUrls.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
    /**
     * Collects each match in order; returns an empty list when nothing matches.
     */
    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<String>();
        Matcher m = Pattern.compile( "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE).matcher(input);
        while (m.find()) {
            result.add(input.substring(m.start(0), m.end(0)));
        }
        return result;
    }

    private static final String TAG_RESPONSE_CONTAINED_URL = "Response containedUrls";
    private static final String TAG_RESPONSE_PLS = "Response PLS";
    private static final String TAG_URL_AUDIO = "URL Audio";
}
