/*
 * Keeps a MediaPlayer, an optional SeekBar and "isPlaying" property-change notifications in step.
 * play starts the player and a ticker that repeatedly moves the seek bar to the playback position,
 * scaled to 0..1000. pause, stop and media completion stop that ticker and publish isPlaying
 * false. Touching the seek bar records whether audio was playing and can pause it. Releasing the
 * seek bar seeks to the matching millisecond and resumes if the audio had been playing. Listener
 * registration is passed on to an internal composite listener, and load must supply a prepared
 * source before play() has anything to start.
 */
package nz.co.meldavia.android.media;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import java.io.IOException;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;

public class JSAMediaPlayerMixin implements JSAICompositeEventListener<JSAPropertyChangeEvent> {

    /**
     * Interval handed to the ticker whose ticks refresh the seek bar.
     */
    private static final int SEEK_BAR_PROGRESS_UPDATE_INTERVAL = 100;
    /**
     * Seek bar resolution: a position of 30000 of 120000 ms maps to 250 of 1000.
     */
    private static final int SEEK_BAR_MAX = 1000;
    /**
     * Property name carried by every event that this class publishes.
     */
    private static final String PROPERTY_CHANGE_IS_PLAYING = "isPlaying";

    protected MediaPlayer mMediaPlayer;
    protected SeekBar mSeekBar;
    protected JSATickerRunnable mPlayTicker;
    /**
     * When true, touching the seek bar pauses playback until the touch ends.
     */
    protected boolean mPauseOnSeek;
    /**
     * Captured when a touch starts and read when it ends, to decide whether to resume.
     */
    protected boolean mPlayingOnSeekBarInteractionStart;
    /**
     * Every property-change event goes through this composite, and the three interface methods at
     * the end delegate to it.
     */
    protected JSACompositeEventListener<JSAPropertyChangeEvent> mListener = new JSACompositeEventListener<JSAPropertyChangeEvent>();

    public JSAMediaPlayerMixin() {
        this.mMediaPlayer = new MediaPlayer();
        initialise();
    }

    public JSAMediaPlayerMixin(MediaPlayer mediaPlayer) {

        if (mediaPlayer == null) {
            throw new IllegalArgumentException("media player cannot be null");
        }

        this.mMediaPlayer = mediaPlayer;
        initialise();
    }

    public JSAMediaPlayerMixin(MediaPlayer mediaPlayer, SeekBar seekBar) {

        if (mediaPlayer == null) {
            throw new IllegalArgumentException("media player cannot be null");
        }

        this.mMediaPlayer = mediaPlayer;
        this.mSeekBar = seekBar;
        initialise();
    }

    public JSAMediaPlayerMixin(SeekBar seekBar) {
        this.mMediaPlayer = new MediaPlayer();
        this.mSeekBar = seekBar;
        initialise();
    }

    protected void initialise() {

        // The seek bar starts disabled; load enables it and stop disables it again, so it cannot
        // be dragged before a source is prepared.
        if (mSeekBar != null) {
            mSeekBar.setEnabled(false);
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seekBarStartTrackingTouchHandler();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekBarStopTrackingTouchHandler();
                }
            });
        }
    }

    protected void seekBarStartTrackingTouchHandler() {

        // store playing state, before any pause, to determine if playing should start again
        this.mPlayingOnSeekBarInteractionStart = this.mMediaPlayer.isPlaying();

        // if necessary pause the player
        if (this.mPauseOnSeek) {
            // pause publishes isPlaying false only if the player was actually playing.
            pause();
        }
    }

    protected void seekBarStopTrackingTouchHandler() {

        // retrieve the seek bar progress and scale to media player
        int duration = this.mMediaPlayer.getDuration();
        // With zero duration the touch ends without seeking or resuming.
        if (duration == 0) {
            return;
        }
        // The arithmetic is done in double, multiplying before dividing. Progress 250 of max 1000
        // with duration 120000 gives 30000 ms. Integer 250/1000 would truncate to 0.
        double progressPercentage = (double)this.mSeekBar.getProgress() * duration / this.mSeekBar.getMax();
        int seekMillis = (int)progressPercentage;
        this.mMediaPlayer.seekTo(seekMillis);

        // play the audio if necessary
        if ((this.mMediaPlayer.isPlaying() == false) && (this.mPlayingOnSeekBarInteractionStart)) {
            // Resume only if audio was playing when the touch began and is not playing now, e.g.
            // after a pause-on-seek.
            play();
        }
    }

    /**
     * Supplies the player, creating one only when the field is null; the public methods reach the
     * player through this.
     */
    protected MediaPlayer createMediaPlayerIfRequired() {

        if (this.mMediaPlayer != null) {
            return this.mMediaPlayer;
        } else {
            this.mMediaPlayer = new MediaPlayer();
            return this.mMediaPlayer;
        }
    }

    public void load(String url) throws IllegalArgumentException, IllegalStateException, IOException {

        if (this.mSeekBar != null) {
            this.mSeekBar.setEnabled(true);
        }

        // reset returns the player to its idle state, so setDataSource works even after an earlier
        // source. prepare is synchronous and blocks until the source is ready.
        createMediaPlayerIfRequired().reset();
        this.mMediaPlayer.setDataSource(url);
        this.mMediaPlayer.prepare();
    }

    public void play(String url) throws IllegalArgumentException, IllegalStateException, IOException {
        load(url);
        play();
    }

    public void play() {

        createMediaPlayerIfRequired().start();

        // listen for completion
        this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onMediaCompletion();
            }
        });

        // The same ticker instance is started on every play and stopped by pause, stop and
        // completion.
        createPlayTickerIfRequired().start();

        // Published on every call, even if the player was already playing.
        this.mListener.onEvent(new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, true));
    }

    public void pause() {

        // Pausing a player that is not playing does nothing and publishes nothing.
        if (createMediaPlayerIfRequired().isPlaying()) {
            this.mMediaPlayer.pause();
            createPlayTickerIfRequired().stop();

            this.mListener.onEvent(new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, false));
        }
    }

    public void stop() {

        // After MediaPlayer.stop the player must be prepared again before it can play, which load
        // does through reset and prepare.
        createMediaPlayerIfRequired().stop();
        createPlayTickerIfRequired().stop();

        // Unlike pause, stop publishes isPlaying false even when nothing was playing.
        this.mListener.onEvent(new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, false));

        if (this.mSeekBar != null) {
            this.mSeekBar.setEnabled(false);
            this.mSeekBar.setProgress(0);
        }
    }

    /**
     * @see MediaPlayer#isLooping()
     */
    public boolean isLooping() {
        return createMediaPlayerIfRequired().isLooping();
    }

    /**
     * @see MediaPlayer#isPlaying()
     */
    public boolean isPlaying() {
        return createMediaPlayerIfRequired().isPlaying();
    }

    public boolean getPauseOnSeek() {
        return this.mPauseOnSeek;
    }

    public void setPauseOnSeek(boolean pause) {
        this.mPauseOnSeek = pause;
    }

    protected void onMediaCompletion() {
        createPlayTickerIfRequired().stop();

        this.mListener.onEvent(new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, false));

        if (this.mSeekBar != null) {
            // While the user holds the thumb, it is left where they put it.
            if (this.mSeekBar.isPressed() == false) {
                updateSeekBarProgress();
                this.mSeekBar.setProgress(0);
            }
        }
    }

    /**
     * Created once and then reused, so each start and stop acts on the same ticker.
     */
    protected JSATickerRunnable createPlayTickerIfRequired() {

        if (this.mPlayTicker != null) {
            return this.mPlayTicker;
        } else {
            this.mPlayTicker = new JSATickerRunnable(SEEK_BAR_PROGRESS_UPDATE_INTERVAL) {
                @Override
                public void tick() {
                    playTickerTick();
                }
            };
            return this.mPlayTicker;
        }
    }

    protected void playTickerTick() {

        // only update the seek bar while playing and while the user is not dragging it
        if (this.mMediaPlayer.isPlaying() && this.mSeekBar != null && this.mSeekBar.isPressed() == false) {
            updateSeekBarProgress();
        }
    }

    protected void updateSeekBarProgress() {
        if (this.mSeekBar != null) {

            // The max is set on every update, so any other max on the seek bar is overwritten with
            // 1000.
            this.mSeekBar.setMax(SEEK_BAR_MAX);

            // work out percentage of how far through the audio is
            int progressPosition = this.mMediaPlayer.getCurrentPosition();
            int progressMax = this.mMediaPlayer.getDuration();
            // Converted to double before dividing: 45000 / 180000 gives 0.25, whereas integer
            // division would give 0.
            double progressPercentage = (double)progressPosition / (double)progressMax;

            // use percentage to scale to our seek bar
            double doubleProgress = progressPercentage * SEEK_BAR_MAX;
            // Rounds to the nearest step: 0.2504 × 1000 = 250.4 becomes 250.
            int progress = (int)Math.round(doubleProgress);

            this.mSeekBar.setProgress(progress);
        }
    }

    public MediaPlayer getMediaPlayer() {
        return this.mMediaPlayer;
    }

    public SeekBar getSeekBar() {
        return this.mSeekBar;
    }

    @Override
    public boolean isListenerRegistered(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        // With no composite, every query answers false instead of throwing.
        return this.mListener == null ? false : this.mListener.isListenerRegistered(listener);
    }

    @Override
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return this.mListener == null ? false : this.mListener.registerListener(listener);
    }

    @Override
    public boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
        return this.mListener == null ? false : this.mListener.unregisterListener(listener);
    }
}
