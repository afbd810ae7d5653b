package nz.co.meldavia.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A MediaPlayer that mirrors its lifecycle state in mState. Most calls are checked against the
 * matching can method and silently skipped when not allowed, instead of reaching the framework.
 * Where a call changes state, mState is updated only after super returns, so an exception leaves
 * the old state.
 */
public class JSAStatefulMediaPlayer extends MediaPlayer {
	
	//----------
	//#region Enums, interfaces
	//----------

	public enum State {
		/**
		 * END is terminal: reset and release do nothing once it is reached.
		 */
		IDLE,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED,
		PLAYBACK_COMPLETED,
		END,
		ERROR
	}
	
	/**
	 * Records which setDataSource overload supplied the current source. It is null before a source
	 * is set and after reset or release.
	 */
	public enum DataSourceOrigin {
		URI,
		FILE_DESCRIPTOR,
		STRING
	}
	
	/**
	 * Called once for each actual change of state with the old and new values.
	 */
	public interface OnStateChangeListener {
		public void onStateChange(State oldState, State newState);
	}
	
	//----------
	//#endregion Enums, interfaces
	//----------
	
	
	//----------
	//#region Fields
	//----------
	
	private State mState = State.IDLE;
	/**
	 * State held just before the most recent ERROR.
	 */
	private State mPriorToErrorState;
	private DataSourceOrigin mDataSourceOrigin;
	private boolean mLogStateChange;
	private OnStateChangeListener mOnStateChangeListener;
    
	//----------
	//#endregion Fields
	//----------

	
	//----------
	//#region Constructors
	//----------

	public JSAStatefulMediaPlayer() {
		this(false);
	}
	
	/**
	 * Installing the inner listeners here means state tracking works even if the caller never
	 * registers a listener of its own. mState is already IDLE when this body runs.
	 */
	public JSAStatefulMediaPlayer(boolean logStateChange) {
		// override the listeners to use our inner listener
		setOnCompletionListener(null);
		setOnErrorListener(null);
		setOnPreparedListener(null);
		
		mLogStateChange = logStateChange;
		
		// Logs the starting IDLE state, which setState would not log because it fires only on a
		// change.
		if(mLogStateChange) {
			logState();
		}
	}
	
	//----------
	//#endregion Constructors
	//----------
	
	
	//----------
	//#region Public methoods
	//----------
	
	public synchronized State getState() {
		return mState;
	}
	
	/**
	 * Unchanged states are not reported. The listener runs after mState is updated, so getState
	 * inside the callback returns the new state.
	 */
	private void setState(State state) {
		if(state == null) {
			throw new IllegalStateException("state cannot be null");
		}
		
		if(state != mState) {
			State old = mState;
			mState = state;
			if(mLogStateChange) {
				logState();
			}
			if(mOnStateChangeListener != null) {
				// Runs on the thread that caused the change.
				mOnStateChangeListener.onStateChange(old, state);
			}
		}
	}
	
	public synchronized DataSourceOrigin getDataSourceOrigin() {
		return mDataSourceOrigin;
	}
	
	protected void setDataSourceOrigin(DataSourceOrigin origin) {
		if(origin != mDataSourceOrigin) {
			mDataSourceOrigin = origin;
		}
	}

	//----------
	//#endregion Public methoods
	//----------	

	
	//----------
	//#region Overriden MediaPlayer methoods
	//----------
	
	//----------
	// REF: Attach an auxiliary effect to the player. 
	//----------
	@SuppressLint("NewApi")
	public synchronized void attachAuxEffect(int effectId) {
		if(canAttachAuxEffect()) {
			super.attachAuxEffect(effectId);
		}
	}
	
	//----------
	/* REF: Gets the current playback position.
	 * Returns
	 *     the current position in milliseconds
	 */
	//----------
	public synchronized int getCurrentPosition() {
		if(!canGetCurrentPosition()) {
			// Returns 0 instead of throwing in states where the position is not available.
			return 0;
		}
		
		return super.getCurrentPosition();
	}
	
	//----------
	/* REF: Gets the duration of the file. 
	 * Returns
	 *     the duration in milliseconds, if no duration is available (for example, if streaming live content), -1 is returned. 
	 */ 
	//----------
	public synchronized int getDuration() {
		// Outside the allowed states this returns 0, not the -1 the framework uses for unknown
		// duration.
		if(!canGetDuration()) {
			return 0;
		}
		
		return super.getDuration();
	}

	//----------
	/* REF: Returns the height of the video.
	 * Returns
	 *     the height of the video, or 0 if there is no video, no display surface was set, or the height has not been determined yet. The OnVideoSizeChangedListener can be registered via setOnVideoSizeChangedListener(OnVideoSizeChangedListener) to provide a notification when the height is available. 
	 */ 
	//----------
	public synchronized int getVideoHeight() {
		if(!canGetVideoSize()) {
			return 0;
		}
		
		return super.getVideoHeight();
	}
	
	//----------
	/* REF: Returns the width of the video.
	 * Returns
	 *     the width of the video, or 0 if there is no video, no display surface was set, or the width has not been determined yet. The OnVideoSizeChangedListener can be registered via setOnVideoSizeChangedListener(OnVideoSizeChangedListener) to provide a notification when the width is available. 
	 */ 
	//----------
	public synchronized int getVideoWidth() {
		if(!canGetVideoSize()) {
			return 0;
		}
		
		return super.getVideoWidth();
	}
    
	//----------
	/* REF: Checks whether the MediaPlayer is playing. 
	 * Returns
	 *     True if currently playing, false otherwise 
	 */ 
	//----------
	public synchronized boolean isPlaying() {
		// In these states the framework call would fail, so false is reported without asking it.
		if(mState == State.IDLE || mState == State.ERROR || mState == State.END) {
			return false;
		}
		
		return super.isPlaying();
	}
	
	//----------
	/* REF: Pauses playback. Call start() to resume. 
	 * throws
	 *         IllegalStateException if the internal player engine has not been initialized. 
	 */
	//----------
	public synchronized void pause() throws IllegalStateException {
		// PAUSED is included, so a repeated pause passes through to super and leaves the state
		// PAUSED.
		if(canPause()) {
			super.pause();
			setState(State.PAUSED);
		}
	}
	
	//----------
	/*  REF: Prepares the player for playback, synchronously.
	 * Throws
	 *         IOException - if the file can not be accessed.
	 */ 
	//----------
	public synchronized void prepare() throws IOException, IllegalStateException {
		// Allowed from INITIALIZED or STOPPED. A STOPPED player must be prepared again before
		// start.
		if(canPrepare()) {
			super.prepare();
			setState(State.PREPARED);
		}
	}
	
	//----------
	//   REF: Prepares the player for playback, asynchronously. After setting the data source and the display surface, you need to either call prepare() or prepareAsync(). For streams, you should call prepareAsync(), which returns immediately, rather than blocking until enough data has been buffered.
	//----------
	public synchronized void prepareAsync() throws IllegalStateException {
		if(canPrepare()) {
			super.prepareAsync();
			// PREPARED is set later by the inner prepared listener, not here.
			setState(State.PREPARING);
		}
	}
	
	//----------
	/* REF: Releases resources associated with this MediaPlayer object. It is considered good practice to call this method when you're done using the MediaPlayer. In particular, whenever an Activity of an application is paused, its onPause() method should call release() to release the media resources held by the player. Failure to call this method may cause state retention to take place, causing avoidable memory leaks.
	 */
	//----------
	@Override
	public synchronized void release() {
		// The guard makes a second release a no-op instead of a second native release.
		if(mState != State.END) {
			super.release();
			setState(State.END);
			
			// The origin is cleared together with the state, so it is null whenever no data source
			// is set.
			setDataSourceOrigin(null);
		}
	}
	
	//----------
	/*
	 * REF: Resets the MediaPlayer to its uninitialized state. After calling this method, you will have to initialize it again by setting the data source and calling prepare().
	 */
	//----------
	@Override
	public synchronized void reset() {		
		// After release, reset does not bring the player back to IDLE.
		if(mState != State.END) {
			super.reset();
			setState(State.IDLE);
			
			setDataSourceOrigin(null);
		}
	}

	//----------
	/*REF: Seeks to specified time position.
	 * params
     *     msec: the offset in milliseconds from the start to seek to
	 * throws
	 * 		IllegalStateException if the internal player engine has not been initialized 
	 */
	//----------
	public synchronized void seekTo(int msec) throws IllegalStateException {
		if(canSeekTo()) {
			super.seekTo(msec);
		}
	}

	//----------
	/*REF: Sets the audio session ID.
	 * params
     *     sessionId: the audio session ID. The audio session ID is a system wide unique identifier for the audio stream played by this MediaPlayer instance.
     *               The primary use of the audio session ID is for audio effects management
     *               by the AudioEffect class and its subclasses.
     *               AudioEffect objects instantiated on the same audio session will interact with this MediaPlayer instance by getting the same audio stream as input or output.This, for instance, allows AudioEffect's to be part of an audio post processing chain managed by the Equalizer class. 
     *               
     *       If the audio session ID is 0, a new session ID is allocated by MediaPlayer. If you do not call setAudioSessionId, then the audio session ID is automatically allocated.
     *       
     * throws
     *     IllegalArgumentException if audio session ID is invalid.
     *     IllegalStateException if the internal player engine has not been initialized. 
	 */
	//----------
	@SuppressLint("NewApi")
	public synchronized void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException { 
		// Only honoured in IDLE, before any data source is set.
		if(canSetAudioSessionId()) {
			super.setAudioSessionId(sessionId);
		}
	}
	
	//----------
	/* REF: Sets the audio stream type for this MediaPlayer. See AudioManager for a list of stream types. Must call this method before prepare() or prepareAsync() in order for the target stream type to become effective thereafter.
	 * Params
     *     streamtype: the audio stream type
	 */
	//----------
	public synchronized void setAudioStreamType(int streamtype) {
		if(canSetAudioStreamType()) {
			super.setAudioStreamType(streamtype);
		}
	}

	@Override
	public synchronized void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		
		// A data source is accepted only in IDLE. Calls in any other state are ignored without an
		// exception, so call reset first to replace a source.
		if(mState == State.IDLE) {
			super.setDataSource(context, uri);
			setState(State.INITIALIZED);
			setDataSourceOrigin(DataSourceOrigin.URI);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
		
		if(mState == State.IDLE) {
			super.setDataSource(context, uri, headers);
			setState(State.INITIALIZED);
			setDataSourceOrigin(DataSourceOrigin.URI);
		}		
	}

	public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
		if(mState == State.IDLE) {
			super.setDataSource(fd);
			setState(State.INITIALIZED);
			setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
		}
	}
	
	public synchronized void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
		if(mState == State.IDLE) {
			super.setDataSource(fd, offset, length);
			setState(State.INITIALIZED);
			setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
		}
	}

	public synchronized void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
		if(mState == State.IDLE) {
			super.setDataSource(path);
			setState(State.INITIALIZED);
			setDataSourceOrigin(DataSourceOrigin.STRING);
		}
	}
	
	//----------
	/* REF: Sets whether the MediaPlayer should restart from the beginning when playback has completed.
	 * Params:
     *     looping: true if the MediaPlayer should restart from the beginning
	 */
	//----------
	public synchronized void setLooping(boolean looping) {
		if(canSetLooping()) {
			super.setLooping(looping);
		}
	}
	
	//----------
	/* REF: Registers a callback to be invoked when the end of a media source has been reached during playback.
	  Parameters:
     *     listener: the callback that will be run
	 */
	//----------
	public synchronized void setOnCompletionListener(final OnCompletionListener listener) {
		// override to use our inner listener
		super.setOnCompletionListener(
				new OnCompletionListener() {
					// After release, completion is ignored so the player never leaves END.
					public void onCompletion(MediaPlayer mp) {
						// the player's own lock, which the calls that change the state hold too
						synchronized(JSAStatefulMediaPlayer.this) {
							if(mState == State.END) {
								return;
							}
						
							setState(State.PLAYBACK_COMPLETED);
						
							if(listener != null) {
								listener.onCompletion(mp);
							}
						}
					}
				}
		);
	}
	
	//----------
	/* REF: Register a callback to be invoked when an error has happened during an asynchronous operation.
	 * Parameters:
     *     listener: the callback that will be run; it returns true if it handled the error, false if it didn't. Returning false, or not having an OnErrorListener at all, will cause the OnCompletionListener to be called.
	 */
	//----------
	public synchronized void setOnErrorListener(final OnErrorListener listener) {
		// override with our inner listener
		super.setOnErrorListener(
				new OnErrorListener() {
					// This runs on the framework's callback. The state before the error is saved
					// first, so a user listener can read it through getPriorToErrorState; it is
					// cleared once that listener returns, and stays set when there is none.
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// the player's own lock, which the calls that change the state hold too
						synchronized(JSAStatefulMediaPlayer.this) {
							if(mState == State.END) {
								// Once released, the error is reported as handled, so no completion
								// callback follows and END is kept.
								return true;
							} else {
								mPriorToErrorState = mState;
								setState(State.ERROR);
							
								if(mLogStateChange) {
									logError(what, extra);
								}
							
								if(listener == null) {
									// Returning false makes the framework call the completion listener
									// next, which moves the state on from ERROR to PLAYBACK_COMPLETED.
									return false;
								} else {
									boolean result = listener.onError(mp, what, extra);
									mPriorToErrorState = null;
									return result;
								}
							}
						}
					}
				}
				
		);
	}
	
	//----------
	/* REF: Register a callback to be invoked when the media source is ready for playback.
	 * Params:
     *     listener: the callback that will be run
	 */
	//----------
	public synchronized void setOnPreparedListener(final OnPreparedListener listener) {
		// override with our inner listener
		super.setOnPreparedListener(
				new OnPreparedListener() {
					// The state moves to PREPARED and the user listener runs only while PREPARING.
					// A prepared callback that arrives after reset, stop or release changes
					// nothing.
					public void onPrepared(MediaPlayer mp) {
						// the player's own lock, which the calls that change the state hold too
						synchronized(JSAStatefulMediaPlayer.this) {
							if(mState == State.PREPARING) {
								setState(State.PREPARED);
						
								if(listener != null) {
									listener.onPrepared(mp);
								}
							}
						}
					}
				}
		);
	}
	
	//----------
	/* REF: Sets the volume on this player. Note that the passed volume values are raw scalars. If the value is 1.0, the sound will be at full volume. If the value is 0.0, the sound will be muted.
     * Params
     *     leftVolume: left volume scalar
     *     rightVolume: right volume scalar
	 */
	//----------
	public synchronized void setVolume(float leftVolume, float rightVolume) {
		if(canSetVolume()) {
			super.setVolume(leftVolume, rightVolume);
		}
	}
	
	//----------
	/* REF: Start or resume playback. If playback had previously been paused, playback will continue from where it was paused. If playback had been stopped, or never started before, playback will start at the beginning.
	 * Throws
     *     IllegalStateException if it is called in an invalid state
	 */
	//----------
	public synchronized void start() throws IllegalStateException {
		if(canStart()) {
			super.start();
			setState(State.STARTED);
		}
	}
	
	//----------
	/* REF: Stops playback after playback has been started or paused.
	 * Throws
     *     IllegalStateException if the internal player engine has not been initialized.
	 */
	//----------
	public synchronized void stop() throws IllegalStateException {
		// STOPPED is included, so stop on an already stopped player reaches super again.
		if(canStop()) {
			super.stop();
			
			setState(State.STOPPED);
		}
	}
	
	//----------
	//#endregion Overriden MediaPlayer methoods
	//----------	

	
	//----------
	//#region JSAStatefulMediaPlayer methoods - state
	//----------

	public synchronized State getPriorToErrorState() {
		return mPriorToErrorState;
	}
	
	public synchronized boolean isIdle() {
		return mState == State.IDLE;
	}
	
	public synchronized boolean isInitialized() {
		return mState == State.INITIALIZED;
	}
	
	public synchronized boolean isPreparing() {
		return mState == State.PREPARING;
	}
	
	public synchronized boolean isPrepared() {
		return mState == State.PREPARED;
	}
	
	public synchronized boolean isStarted() {
		return mState == State.STARTED;
	}

	public synchronized boolean isPaused() {
		return mState == State.PAUSED;
	}
	
	public synchronized boolean isStopped() {
		return mState == State.STOPPED;
	}
	
	public synchronized boolean isPlaybackCompleted() {
		return mState == State.PLAYBACK_COMPLETED;
	}
	
	public synchronized boolean isEnd() {
		return mState == State.END;
	}
	
	public synchronized boolean isError() {
		return mState == State.ERROR;
	}

	//----------
	// Can 
	//----------
	
	public synchronized boolean canAttachAuxEffect() {
		return (mState != State.IDLE) && (mState != State.PREPARING) && (mState != State.ERROR) && (mState != State.END);
	}
	
	public synchronized boolean canGetCurrentPosition() {
		return (mState != State.IDLE) && (mState != State.PREPARING) && (mState != State.ERROR) && (mState != State.END);
	}
	
	public synchronized boolean canGetDuration() {
		return (mState == State.PREPARED) || (mState == State.STARTED) || (mState == State.STOPPED) || (mState == State.PAUSED) || (mState == State.PLAYBACK_COMPLETED);			
	}
	
	public synchronized boolean canGetVideoSize() {
		return (mState == State.PREPARED) || (mState == State.STARTED) || (mState == State.STOPPED) || (mState == State.PAUSED) || (mState == State.PLAYBACK_COMPLETED);			
	}
	
	public synchronized boolean canSetLooping() {
		return (mState != State.ERROR) && (mState != State.END);
	}
	
	public synchronized boolean canPause() {
		return (mState == State.STARTED) || (mState == State.PAUSED);			
	}
	
	public synchronized boolean canPrepare() {
		return (mState == State.INITIALIZED) || (mState == State.STOPPED);			
	}
	
	/**
	 * STOPPED is excluded: seeking needs a prepared player.
	 */
	public synchronized boolean canSeekTo() {
		return (mState == State.PREPARED) || (mState == State.STARTED) || (mState == State.PAUSED) || (mState == State.PLAYBACK_COMPLETED);			
	}
	
	public synchronized boolean canSetAudioSessionId() {
		return mState == State.IDLE;			
	}
	
	public synchronized boolean canSetAudioStreamType() {
		return (mState != State.ERROR) && (mState != State.END);			
	}
	
	public synchronized boolean canSetVolume() {
		return (mState != State.ERROR) && (mState != State.END);			
	}
	
	/**
	 * STOPPED is excluded, so restarting after stop needs prepare first.
	 */
	public synchronized boolean canStart() {
		return (mState == State.PREPARED) || (mState == State.STARTED) || (mState == State.PAUSED) || (mState == State.PLAYBACK_COMPLETED);			
	}
	
	public synchronized boolean canStop() {
		return (mState == State.PREPARED) || (mState == State.STARTED) || (mState == State.STOPPED) || (mState == State.PAUSED) || (mState == State.PLAYBACK_COMPLETED);			
	}
	
	//----------
	//#endregion JSAStatefulMediaPlayer methoods
	//----------
	
	
	//----------
	//#region Logging
	//----------
	
	public boolean getLogStateChange() {
		return mLogStateChange;
	}
	
	/**
	 * Takes effect on the next state change or error.
	 */
	public void setLogStateChange(boolean value) {
		mLogStateChange = value;
	}
	
	protected synchronized void logState() {
		// The identity hash tells several players apart in the log.
		JSALogUtil.v(mState.toString() + " - " + System.identityHashCode(this), JSAStatefulMediaPlayer.class);
	}
	
	protected void logError(int what, int extra) {
		JSALogUtil.v("error " +  what + " " + extra + " - " + System.identityHashCode(this), JSAStatefulMediaPlayer.class);
	}

	//----------	
	//#endregion Logging
	//----------		
	
	
	//----------
	//#region Events
	//----------
	
	public void setOnStateChangeListener(OnStateChangeListener listener) {
		mOnStateChangeListener = listener;
	}
	
	//----------
	//#endregion Events
	//----------
}
