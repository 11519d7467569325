/*
 * Wraps one Android MediaPlayer, held in a static field, behind the PlayerHandler controller
 * hooks. playController discards any previous player, builds a new one with buffering, error and
 * info listeners, and sets the inherited URL as its source. Streams are prepared asynchronously
 * and started from onPrepared; other sources are prepared synchronously and started at once. Both
 * paths then seek to the requested offset and report PLAY. The listeners write shared inherited
 * state (buffer figures, buffering flag, debug status), and the other controller methods act
 * directly on the current player, so they need playController to have run first.
 */
package api.handler;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.PowerManager;
import android.util.Log;

public class MediaPlayerHandler extends PlayerHandler {
	/**
	 * Created lazily by getInstance, which uses the context from its first call and ignores the
	 * context passed on later calls.
	 */
	private static PlayerHandler instance;
	/**
	 * Static, so every handler instance shares this one player and its listeners write into
	 * whichever handler registered them.
	 */
	private static MediaPlayer mediaPlayer;

	public static PlayerHandler getInstance(Context context){
		if( null == instance ){
			instance = new MediaPlayerHandler(context);
		}
		return instance;
	}

	public MediaPlayerHandler(Context context) {
		super(context);

	}

	@Override
	public boolean isInit() {
		// Becomes true once playController creates a player; stopController clears the field.
		return null != mediaPlayer;
	}

	@Override
	public void setWakeMode(Context context){
		// Needs a non-null player, which is why playController calls it only right after
		// constructing one.
		mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
	}

	@Override
	public boolean playController(final int jump) {

		boolean result = false;
		try{
			if( null == mediaPlayer ){
				mediaPlayer = new MediaPlayer();
				setWakeMode(context);
			}
			else {
				// The old player is paused here and released on another thread; because the field
				// then points at a fresh instance, a late onPrepared from the old player fails the
				// mpi != mediaPlayer check and does not start.
				stopAndReleaseMediaplayerThread(mediaPlayer);
				mediaPlayer = null;
				mediaPlayer = new MediaPlayer();
				setWakeMode(context);
			}
			boolean sourceReady = true;
			try {

				mediaPlayer.setLooping(false);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    		
	    		Log.d("PlayerController", "setOnBufferingUpdateListener");
	    		setDebugStatus("buffer init");
	    		mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp,
							int percentage) {
	 
						try{
							if( null != mp ){
		    					// Converts the buffered percentage into a media position: for
		    					// example, 50 percent of a 200000 ms track gives 100000.
		    					bufferStreamValue = percentage * mp.getDuration() / 100; 
		
		    					int duration = mp.getDuration(); 
		    					if (duration > 0)
		    						bufferStreamNow = (bufferStreamValue - mp.getCurrentPosition()) * 100 / duration;
		
		    					// If playback is past the buffered point, or the duration is
		    					// unknown, the value is clamped to 0 rather than left negative or
		    					// stale.
		    					if (bufferStreamNow < 0 || duration <= 0)
		    						bufferStreamNow = 0;
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
	    		
	    		Log.d("PlayerController", "setOnErrorListener");
	    		setDebugStatus("listener init");
	    		mediaPlayer.setOnErrorListener(new OnErrorListener() {

	    			@Override
	    			public boolean onError(MediaPlayer mp, int what, int extra) {
	    				
	    				String errorMessage = "";
	    				switch (what) {
	    				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
	    					Log.d("Streaming Media", "MEDIA_ERROR_UNKNOWN");
	    					errorMessage = " Error Server connect";
	    					break;
	    				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
	    					Log.d("Streaming Media", "MEDIA_ERROR_SERVER_DIED");
	    					errorMessage = " Error Server disconnect";
	    					break;
	    					
	    				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
	    					Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
	    					errorMessage = " Error Server timeout";
	    					break;
	    					
	    				case MediaPlayer.MEDIA_ERROR_MALFORMED:
	    					Log.d("Streaming Media", "MEDIA_ERROR_MALFORMED");
	    					errorMessage = " Error URL";
	    					break;
	    					
	    				case MediaPlayer.MEDIA_ERROR_IO:
	    					Log.d("Streaming Media", "MEDIA_ERROR_IO");
	    					errorMessage = " Error IO";
	    					break;
	    					
	    				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
	    					Log.d("Streaming Media", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
	    					errorMessage = " Error Playback";
	    					break;
	    					
	    				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
	    					Log.d("Streaming Media", "MEDIA_ERROR_UNSUPPORTED");
	    					errorMessage = " Error Server unsupported";
	    					break;
	    					
	    					
	    				}
	    				
	    				// Only logs the extra code against the info constants and has no effect on
	    				// the result.
	    				switch(extra)
	    				{
	    				case MediaPlayer.MEDIA_INFO_UNKNOWN:
	    					Log.d("Streaming Media", "MEDIA_INFO_UNKNOWN");	    					
	    					break;
	    				case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
	    					Log.d("Streaming Media", "MEDIA_INFO_VIDEO_RENDERING_START");
	    					break;
	    				case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
	    					Log.d("Streaming Media", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
	    					break;
	    				case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
	    					Log.d("Streaming Media", "MEDIA_INFO_BAD_INTERLEAVING");
	    					break;
	    				case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
	    					Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
	    					break;
	    					
	    				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
	    					Log.d("Streaming Media", "MEDIA_INFO_BUFFERING_END");
	    					break;
	    					
	    				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
	    					Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
	    					break;
	    					
	    				case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
	    					Log.d("Streaming Media", "MEDIA_INFO_NOT_SEEKABLE");
	    					break;
	    				}
	    				
	    				// A what code no case matched gets a generic label; for example, what 5
	    				// and extra 7 give "[5/7]".
	    				if(errorMessage.isEmpty())
							errorMessage = "[" + what + "/" + extra + "]";
	    					
	    				Log.d("setOnErrorListener", errorMessage + " , what:" + what + ", extra:" + extra); 	
	    				
	    				
	    				// Only this what value writes the error label into the debug status, and
	    				// only when no status is present, so it never overwrites an existing one.
	    				if(what == -38){
	    					if( null == getDebugStatus() || getDebugStatus().isEmpty()){
	    						setDebugStatus(errorMessage);    						
	    					}
	    				}
	    				
	    				// Returning false tells MediaPlayer the error was not handled, so it goes
	    				// on to call its completion listener; none is set here.
	    				return false;
	    			}
	    		});
	    		
	    		Log.d("PlayerController", "setOnInfoListener");
	    		setDebugStatus("info init");
				mediaPlayer.setOnInfoListener(new OnInfoListener() {
					
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						
						// Tracks whether the player is stalled for buffering through the inherited
						// buffer-status flag; all other info codes are ignored.
						if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
							setBufferStreamStatus(true);
						} else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
							setBufferStreamStatus(false);
						}
						return false;
					}
				});
				
				Log.d("PlayerController", "setDataSource init");
				setDebugStatus("datasource init");
				long startTime = System.currentTimeMillis();
				// Any exception from the setup above lands in the catch, sets sourceReady to false
				// and leads to stop() below.
				mediaPlayer.setDataSource(urlAudioString);
				long waitTime = System.currentTimeMillis() - startTime;
				// Integer division, so a 1500 ms wait is logged as 1 s. The other timing logs do
				// the same.
				Log.d("PlayerController", "setDataSource completed : " + (waitTime)/1000 + " s");
				setDebugStatus("run");


			} catch (Exception e) {
				sourceReady = false;
				e.printStackTrace();
			}

			if( sourceReady ){

				if( isStream() ) {

					Log.d("PlayerController", "prepareAsync stream init");
					setDebugStatus("connect init");
					// Final so the anonymous listener can capture it for the prepare timing.
					final long startTimePrepare = System.currentTimeMillis();
					Log.d("PlayerController", "setOnPreparedListener.OnPreparedListener");
					mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

						@Override
						public void onPrepared(final MediaPlayer mpi) {

							long waitTime = System.currentTimeMillis() - startTimePrepare;
							Log.d("PlayerController", "prepareAsync stream completed : " + (waitTime)/ 1000 + " s");
							setDebugStatus("stream play");

							try {
								// A cancelled or replaced player is not started
								if (mCancel || mpi != mediaPlayer) {
									try {
										Log.d("PlayerController", "kill prepared stop");
										Log.d("PlayerController", "kill prepared release");
										Log.d("PlayerController", "kill prepared fisnih");
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {


									if (mediaPlayer != null) {
										Log.d("PlayerController", "Play init");
										waitTime = System.currentTimeMillis();
										mediaPlayer.start();
										setDebugStatus("play online");


										waitTime = System.currentTimeMillis() - waitTime;
										Log.d("PlayerController", "Play completed : " + (waitTime) / 1000 + " s");
										// A negative offset is treated as a request to start from
										// 0.
										if (jump < 0)
											jump(0);
										else
											jump(jump);

										// Reached only after start() succeeds on the current
										// player, so PLAY is not reported for a cancelled or
										// replaced one.
										setPlayerStatus(PlayerStatus.PLAY);


									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
					Log.d("PlayerController", "Status prepareAsync init");
					setDebugStatus("stream init");
					// Returns at once, so playController reports success before the stream has
					// actually started; playback begins in onPrepared.
					mediaPlayer.prepareAsync();
					setDebugStatus("stream local");
					Log.d("PlayerController", "Status prepareAsync background");

				} else {
					Log.d("PlayerController", "Prepare init: " + jump);
					long waitTime = System.currentTimeMillis();
					setDebugStatus("local init");
					try {
						// Blocks the calling thread until the local source is ready.
						mediaPlayer.prepare();
					} catch (Exception e){
						// On a failed prepare it waits 3 s, calls the inherited stop(), waits 3 s,
						// then calls the inherited play(0); after that, execution falls through to
						// the start() below.
						setDebugStatus("local reload " + e.getMessage());

						try {
							Thread.sleep(3000);
						}catch (Exception r){}

						e.printStackTrace();
						stop();

						try {
							Thread.sleep(3000);
						}catch (Exception r){}

						play(0);

					}
					setDebugStatus("local play");
					waitTime = System.currentTimeMillis() - waitTime;
					Log.d("PlayerController", "Prepare completed : " + (waitTime)/ 1000 + " s");

					Log.d("PlayerController", "Play init");
					waitTime = System.currentTimeMillis();


					mediaPlayer.start();
					setDebugStatus("local start");

					waitTime = System.currentTimeMillis() - waitTime;
					Log.d("PlayerController", "Play completed : " + (waitTime)/ 1000 + " s");
					if (jump < 0)
						jump(0);
					else
						jump(jump);

					setPlayerStatus(PlayerStatus.PLAY);
				}
			}else{
				Log.d("PlayerController", "Play Error");
				setDebugStatus("play error");
				stop();
			}
			// Only the source setup decides the result. An exception escaping elsewhere leaves it
			// false.
			result = sourceReady;
		}catch (Exception e){
			e.printStackTrace();
		}
		
		Log.d("PlayerController", "finish");

		// Runs on every path that set a source and replaces any status written above; a failure
		// keeps its own.
		if( result && isStream() ){
			setDebugStatus("play online");
		}else if( result ){
			setDebugStatus("play offline");
		}
		
		return result;
	}

	@Override
	public int getTimeCurrentController() {
		// Like the other controller getters, this dereferences the field directly, so it requires
		// a player created by playController and not yet cleared by stopController.
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public int getTimeMaxController() {
		return mediaPlayer.getDuration();
	}

	@Override
	public void pauseController() {
		mediaPlayer.pause();
	}

	@Override
	public void resumeController() {
		mediaPlayer.start();
	}

	@Override
	public void stopController() {
		stopAndReleaseMediaplayerThread(mediaPlayer);
		mediaPlayer = null;
	}

	@Override
	public void jumpSeekToController(Integer mSec) {
		mediaPlayer.seekTo(mSec);
	}

	@Override
	public int getBufferPercentageController() {
		// Returns the buffered position computed in onBufferingUpdate, in the player's millisecond
		// units, not bufferStreamNow.
		return bufferStreamValue;
	}

	@Override
	public boolean isPlayingController() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public boolean isLoopingController() {
		return mediaPlayer.isLooping();
	}

	@Override
	public void setVolumeMute(boolean mute) {
		try{
			if(mediaPlayer != null){
				// Unmuting restores 0.8 on both channels, not full volume; the null check makes
				// this a no-op before any player exists.
				float vol = mute ? 0f : 0.8f;
				mediaPlayer.setVolume(vol, vol);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Pauses synchronously so sound stops before the method returns, then leaves the stop, reset
	 * and release steps to a background thread.
	 */
	private void stopAndReleaseMediaplayerThread(final MediaPlayer mediaPlayer) {
		try{
			Log.d("MediaPlayerStop", "stop-pause");
			mediaPlayer.pause();
		}catch (Exception e){
			Log.d("MediaPlayerStop", "" + e.getLocalizedMessage());
		}


		// The runnable captures the parameter, not the static field, so it still releases the old
		// player after the caller nulls or replaces the field.
		Thread stopThread = new Thread(new Runnable() {
			@Override
			public void run() {
				stopAndReleaseMediaplayer(mediaPlayer);
			}
		});
		stopThread.setPriority(Thread.MAX_PRIORITY);
		stopThread.start();

	}

	private void stopAndReleaseMediaplayer(MediaPlayer mediaPlayer) {

		// Each step has its own try block, so a failure in stop or reset still lets the later
		// steps run and ends with release.
		try{
			Log.d("MediaPlayerStop", "stop");
			mediaPlayer.stop();
		}catch (Exception e){
			Log.d("MediaPlayerStop", "" + e.getLocalizedMessage());
		}

		try{
			Log.d("MediaPlayerStop", "reset");
			mediaPlayer.reset();
		}catch (Exception e){
			Log.d("MediaPlayerReset", "" + e.getLocalizedMessage());
		}


		try{
			Log.d("MediaPlayerStop", "release");
			mediaPlayer.release();
		}catch (Exception e){
			Log.d("MediaPlayerRelease", "" + e.getLocalizedMessage());
		}
	}

}
