package nz.co.meldavia.android.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * A sound box is an object that helps manage sounds. That is, it can be used to play sounds.
 * It does not have a preset number of sounds that it can play, nor does it bind services. It
 * is simply an abstract API that makes playing sounds much easier.
 * 
 * The way to use it is that you start and stop sounds on it, as opposed to a sound itself. Then,
 * starting a sound returns a token object that you can later use to stop or pause the sound.
 * These way, there is no need for sound instantiation, just direct play.
 * 
 * Sounds can be played from files, resource ids, paths (local and asset) or file descriptors.
 * Many sounds can be played at the one time.
 * Multiple sounds can be queued to be played at the one time. They will be played one after the other.
 */
public class JSASoundBox {

    /**
     * Static so that indices are unique across every sound box in the process. Tokens compare and
     * hash by this index alone, so two boxes never produce equal tokens.
     */
    private static int sTokenIndex = 0;
    /**
     * A token is active only while it has an entry here. Every per-token method looks it up and
     * ignores tokens that are missing.
     */
    private Map<SoundToken, QueuedMediaPlayer> mTokenMap = new HashMap<SoundToken, QueuedMediaPlayer>();
    private OnCompletionListener mOnCompletionListener;

    /**
     * converts the resource id into an array and calls the start(SoundToken, Context, int[]) method.
     * By passing a null SoundToken, a new token is generated and sent back.
     * @param context       the context of the app for finding resources
     * @param resourceId    the id of the resource to play
     * @return              the sound token
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(Context context, int resourceId) throws IOException {
        // A single resource is sent as a one-item queue, so one code path handles single and
        // multiple sounds.
        return start(null, context, new int[] { resourceId });
    }

    /**
     * converts the resource ids into an array and calls the start(SoundToken, Context, int[]) method.
     * By passing a null SoundToken, a new token is generated and sent back.
     * @param context       the context of the app for finding resources
     * @param resourceIds   the ids of the resources to play
     * @return              the sound token
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(Context context, List<Integer> resourceIds) throws IOException {
        // The list is converted to a primitive array, and the new token comes from the array
        // overload.
        return start(context, JSAArrayUtil.toPrimitiveInt(resourceIds));
    }

    /**
     * calls start(SoundToken, Context, int[]) with a null SoundToken.
     * This generates a new token and uses that to play the sounds.
     * The generated token is returned.
     * @param context       the context of the app for finding resources
     * @param resourceIds   the ids of the resources to play
     * @return              the sound token
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(Context context, int[] resourceIds) throws IOException {
        return start(null, context, resourceIds);
    }

    /**
     * converts the resource id into an array and calls the start(SoundToken, Context, int[]) method.
     * By passing a null SoundToken, a new token is generated and sent back.
     * @param token         the sound token of the currently playing audio (could be a generated one)
     * @param context       the context of the app for finding resources
     * @param resourceId    the id of the resource to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, Context context, int resourceId) throws IOException {
        return start(token, context, new int[] { resourceId });
    }

    /**
     * converts the resource ids into an array and calls the start(SoundToken, Context, int[]) method.
     * By passing a null SoundToken, a new token is generated and sent back.
     * @param token         the sound token of the currently playing audio (could be a generated one)
     * @param context       the context of the app for finding resources
     * @param resourceIds   the ids of the resources to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, Context context, List<Integer> resourceIds) throws IOException {
        return start(token, context, JSAArrayUtil.toPrimitiveInt(resourceIds));
    }

    /**
     * Play the sound from the resources (raw) folder with the int ids. Any sounds that were optionally
     * playing at the time with that token will be stopped.
     * After the current sound is done playing, it will start the next sound.
     * This method generates a new token if the one sent in is null.
     * @param token         the sound token of the currently playing audio (could be a generated one)
     * @param context       the context of the app for finding resources
     * @param resourceIds   the ids of the resources to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, Context context, int[] resourceIds) throws IOException {
        // Stopping here removes the token from the map and releases its player, so getToken below
        // never finds it and always makes a fresh token with a new index. Callers must keep the
        // returned token; the one passed in stays inert.
        if (token != null) {
            token.stop();
        }
        JSATuple<SoundToken, QueuedMediaPlayer> tuple = getToken(token);
        QueuedMediaPlayer player = tuple.getB();
        SoundToken playingToken = tuple.getA();
        try {
            player.start(context, resourceIds);
            return playingToken;
        } catch (IOException e) {
            mTokenMap.remove(playingToken);
            player.release();
            throw e;
        }
    }

    /**
     * converts the parameter to an array and calls the start(SoundToken, String[]) method.
     * By sending in a null SoundToken, a generated one will be returned.
     * @param path          the path of the file to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(String path) throws IOException {
        // The cast picks start(SoundToken, String[]) over start(Context, String[]), which a bare
        // null would make ambiguous. The same holds for a caller passing null to the two-argument
        // String overloads.
        return start((SoundToken) null, new String[] { path });
    }

    /**
     * converts the parameter to an array and calls the start(SoundToken, String[]) method.
     * By sending in a null SoundToken, a generated one will be returned.
     * @param paths         the path of the files to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(List<String> paths) throws IOException {
        return start((SoundToken) null, JSAArrayUtil.toArray(paths, String.class));
    }

    /**
     * calls and returns the result from a call to start(SoundToken, String[]) with a null SoundToken.
     * Returns a generated SoundToken.
     * @param paths         the path of the files to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(String[] paths) throws IOException {
        return start((SoundToken) null, paths);
    }

    /**
     * converts the parameter to an array and calls the start(SoundToken, String[]) method.
     * Returns the currently playing audio
     * @param token         the sound token of the currently playing audio (could be a generated one)
     * @param path          the path of the file to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, String path) throws IOException {
        return start(token, new String[] { path });
    }

    /**
     * converts the parameter to an array and calls the start(SoundToken, String[]) method.
     * Returns the currently playing audio (could be a generated one)
     * @param token         the sound token of the currently playing audio (could be a generated one)
     * @param paths         the path of the files to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, List<String> paths) throws IOException {
        return start(token, JSAArrayUtil.toArray(paths, String.class));
    }

    /**
     * Plays the sound with these paths with this token.
     * If the token is null, a new one will be generated.
     * That token will be returned.
     * @param token         the sound token of the currently playing audio (could be a generated one)
     * @param paths         the path of the file to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, String[] paths) throws IOException {
        if (token != null) {
            token.stop();
        }
        JSATuple<SoundToken, QueuedMediaPlayer> tuple = getToken(token);
        QueuedMediaPlayer player = tuple.getB();
        SoundToken playingToken = tuple.getA();
        try {
            player.start(paths);
            return playingToken;
        } catch (IOException e) {
            mTokenMap.remove(playingToken);
            player.release();
            throw e;
        }
    }

    /**
     *
     * @param file          the file to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(File file) throws IOException {
        // A null token makes the File[] overload create a new token.
        return start(null, new File[] {file});
    }

    /**
     *
     * @param files         the files to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(File[] files) throws IOException {
        return start(null, files);
    }

    /**
     *
     * @param token         the sound token of the currently playing audio (could be a generated one)
     * @param file          the file to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, File file) throws IOException {
        return start(token, new File[] {file});
    }

    /**
     * Plays the sound with these files with this token.
     * If the token is null, a new one will be generated.
     * That token will be returned.
     * @param token         the sound token of the currently playing audio (could be a generated one)
     * @param files         the files to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, File[] files) throws IOException {
        if (token != null) {
            token.stop();
        }
        JSATuple<SoundToken, QueuedMediaPlayer> tuple = getToken(token);
        QueuedMediaPlayer player = tuple.getB();
        SoundToken playingToken = tuple.getA();
        try {
            player.start(files);
            return playingToken;
        } catch (IOException e) {
            mTokenMap.remove(playingToken);
            player.release();
            throw e;
        }
    }

    /**
     *
     * @param fileDescriptor   the file descriptor to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(FileDescriptor fileDescriptor) throws IOException {
        return start(null, new FileDescriptor[] {fileDescriptor});
    }

    /**
     *
     * @param fileDescriptors   the file descriptors to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(FileDescriptor[] fileDescriptors) throws IOException {
        return start(null, fileDescriptors);
    }

    /**
     *
     * @param token         the sound token of the currently playing audio (could be a generated one)
     * @param fileDescriptor   the file descriptor to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, FileDescriptor fileDescriptor) throws IOException {
        return start(token, new FileDescriptor[] {fileDescriptor});
    }

    /**
     * Plays the sound with these file descriptors with this token.
     * If the token is null, a new one will be generated.
     * That token will be returned.
     * @param token         the sound token of the currently playing audio (could be a generated one)
     * @param fileDescriptors         the file descriptors to play
     * @return              the currently playing audio (could be a generated one)
     * @throws IOException  if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, FileDescriptor[] fileDescriptors) throws IOException {
        if (token != null) {
            token.stop();
        }
        JSATuple<SoundToken, QueuedMediaPlayer> tuple = getToken(token);
        QueuedMediaPlayer player = tuple.getB();
        SoundToken playingToken = tuple.getA();
        try {
            player.start(fileDescriptors);
            return playingToken;
        } catch (IOException e) {
            mTokenMap.remove(playingToken);
            player.release();
            throw e;
        }
    }

    /**
     * converts the asset path to an array and calls the start(SoundToken, Context, String[]) method.
     * By passing a null SoundToken, a new token is generated and sent back.
     * @param context           the context of the app for finding resources
     * @param assetPath         the asset path of the resource to play
     * @return                  the currently playing audio (could be a generated one)
     * @throws IOException      if there is an IO error of some sort
     */
    public SoundToken start(Context context, String assetPath) throws IOException {
        return start(null, context, new String[] { assetPath });
    }

    /**
     * converts the asset path to an array and calls the start(SoundToken, Context, String[]) method.
     * By passing a null SoundToken, a new token is generated and sent back.
     * @param context           the context of the app for finding resources
     * @param assetPaths         the asset path of the resources to play
     * @return                  the currently playing audio (could be a generated one)
     * @throws IOException      if there is an IO error of some sort
     */
    public SoundToken start(Context context, String[] assetPaths) throws IOException {
        return start(null, context, assetPaths);
    }

    /**
     * converts the asset path to an array and calls the start(SoundToken, Context, String[]) method.
     * By passing a null SoundToken, a new token is generated and sent back.
     * @param context           the context of the app for finding resources
     * @param token             the sound token of the currently playing audio (could be a generated one)
     * @param assetPath         the asset path of the resources to play
     * @return                  the currently playing audio (could be a generated one)
     * @throws IOException      if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, Context context, String assetPath) throws IOException {
        return start(token, context, new String[] { assetPath });
    }

    /**
     * Play the sound from the resources (assets) folder with the string paths. Any sounds that were optionally
     * playing at the time with that token will be stopped.
     * After the current sound is done playing, it will start the next sound.
     * This method generates a new token if the one sent in is null.
     * @param token             the sound token of the currently playing audio (could be a generated one)
     * @param context           the context of the app for finding resources
     * @param assetPaths        the asset path of the resources to play
     * @return                  the currently playing audio (could be a generated one)
     * @throws IOException      if there is an IO error of some sort
     */
    public SoundToken start(SoundToken token, Context context, String[] assetPaths) throws IOException {
        if (token != null) {
            token.stop();
        }
        JSATuple<SoundToken, QueuedMediaPlayer> tuple = getToken(token);
        QueuedMediaPlayer player = tuple.getB();
        SoundToken playingToken = tuple.getA();
        try {
            player.start(context, assetPaths);
            return playingToken;
        } catch (IOException e) {
            mTokenMap.remove(playingToken);
            player.release();
            throw e;
        }
    }

    /**
     * Retrieves (or generates) the the token and player to be used.
     * The passed in token will be null when a new player needs to be started.
     * The returned tuple will contain the token and the player, whether
     * they're existing or newly created.
     * @param  token    the token of the player (may be null)
     * @return          the token and player tupled together
     */
    protected JSATuple<SoundToken, QueuedMediaPlayer> getToken(SoundToken token) {
        // A token that was stopped or belongs to nothing in the map is not reused. A new token and
        // player are made instead, so the returned token can differ from the argument.
        JSATuple<SoundToken, QueuedMediaPlayer> tuple;
        if (token == null) {
            tuple = newToken();
        } else {
            QueuedMediaPlayer player = mTokenMap.get(token);
            if (player != null) {
                tuple = new JSATuple<SoundToken, QueuedMediaPlayer>(token, player);
            } else {
                tuple = newToken();
            }
        }
        return tuple;
    }

    /**
     * Creates a new token (and player associated with that token) and puts them in the map.
     * The returned tuple will contain them.
     * @return          the token and player tupled together
     */
    protected JSATuple<SoundToken, QueuedMediaPlayer> newToken() {
        // Post-increment, so the first token made in the process has index 0.
        final SoundToken token = new SoundToken(this, sTokenIndex++);
        QueuedMediaPlayer player = newMediaPlayer(token);
        // The listener captures the token rather than the player. onPlayerCompletion then goes
        // through the map and sees whether the token was stopped.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlayerCompletion(token);
            }
        });
        mTokenMap.put(token, player);
        return new JSATuple<SoundToken, QueuedMediaPlayer>(token, player);
    }

    /**
     * Generates the media player object.
     * Can be overridden to add additional actions upon startup.
     * @param token     the token the player is created for
     * @return  the new player
     */
    protected QueuedMediaPlayer newMediaPlayer(SoundToken token) {
        // Override point for subclasses. The player returned is not yet given a data source.
        return new QueuedMediaPlayer();
    }

    /**
     * This method is called when the player has completed.
     * Action is taken to play the next item if necessary.
     */
    protected void onPlayerCompletion(SoundToken token) {
        try {
            if (mOnCompletionListener != null) {
                // Runs after every finished sound, not only the last, and before the next one is
                // loaded. The index passed is the token's own index, not the position in the
                // queue.
                mOnCompletionListener.onCompletion(token, token.mIndex);
            }
            // The listener above may have stopped the token, so the player is looked up again. A
            // missing player means there is nothing to advance.
            QueuedMediaPlayer player = mTokenMap.get(token);
            if (player != null) {
                boolean nextStarted = player.startNext();
                if (!nextStarted) {
                    // The queue is exhausted, so the player is released and the token dropped from
                    // the map. Later calls with that token do nothing.
                    stop(token);
                }
            }
        } catch (IOException e) {
            // A sound that fails to load ends the whole queue for this token. The exception is not
            // passed on, because this runs inside the completion callback.
            stop(token);
        }
    }

    /**
     * Plays the sounds with this token.
     * If there is no active player for the token, nothing happens.
     * @param token the token to use when playing
     */
    public void start(SoundToken token) {
        // A null token is rejected outright, unlike an unknown token, which is silently ignored.
        if (token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if (player != null) {
            player.start();
        }
    }

    public void pause(SoundToken token) {
        if (token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if (player != null) {
            player.pause();
        }
    }

    /**
     * After this is called, the token will be removed from the internal token mapping,
     * so any methods called on it after the stop call will be ignored.
     * Stopping will also remove all sounds queued to play after the current one has finished.
     * @param token the token to remove and stop
     */
    public void stop(SoundToken token) {
        if (token == null) {
            throw new IllegalArgumentException();
        }
        // Removed before stopping and releasing, so no later lookup can return a released player.
        MediaPlayer player = mTokenMap.remove(token);
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    public int getCurrentPosition(SoundToken token) {
        if (token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        // A stopped or unknown token reports 0, the same as a sound at its start.
        return player == null ? 0 : player.getCurrentPosition();
    }

    public int getDuration(SoundToken token) {
        if (token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        // Returns 0 for a token with no player rather than throwing.
        return player == null ? 0 : player.getDuration();
    }

    /**
     * Doesn't care if the player is finished previously or not.
     * @param token the token to seek for
     * @param msec  the position in milliseconds to seek to
     */
    public void seekTo(SoundToken token, int msec) {
        if (token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if (player != null) {
            // The position is passed to the player unchecked; only null tokens are rejected.
            player.seekTo(msec);
        }
    }

    public void setOnBufferingUpdateListener(SoundToken token, MediaPlayer.OnBufferingUpdateListener listener) {
        if (token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if (player != null) {
            // The listener is attached to this token's player only and is dropped with it when the
            // token stops.
            player.setOnBufferingUpdateListener(listener);
        }
    }

    /**
     * Doesn't care if the player is finished previously or not.
     * @param token the token to set looping on
     * @param looping   the parameter to set the player to. Can be true or false.
     */
    public void setLooping(SoundToken token, boolean looping) {
        if (token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if (player != null) {
            // Applies only to the sound now loaded in the player. While looping, MediaPlayer does
            // not report completion, so the queue does not move on.
            player.setLooping(looping);
        }
    }

    /**
     * One listener serves every token of this box; passing null turns notifications off.
     */
    public void setCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Receives completion events for every token of the box. It is called once per finished sound
     * in a queue.
     */
    public interface OnCompletionListener {

        /**
         * Notifies that a sound of a token has just finished playing
         * @param token SoundToken
         * @param index the index of the token
         */
        void onCompletion(SoundToken token, int index);
    }

    /**
     * A handle whose methods all delegate to the box that made it. After the box stops it, they do
     * nothing, or return 0.
     */
    public static class SoundToken {

        protected int mIndex;
        protected JSASoundBox mBox;

        /**
         * Only the box creates tokens, so the index always comes from the shared counter.
         */
        protected SoundToken(JSASoundBox box, int index) {
            mIndex = index;
            mBox = box;
        }

        public void start() {
            mBox.start(this);
        }

        public void pause() {
            mBox.pause(this);
        }

        public void stop() {
            mBox.stop(this);
        }

        public int getCurrentPosition() {
            return mBox.getCurrentPosition(this);
        }

        public int getDuration() {
            return mBox.getDuration(this);
        }

        /**
         * Doesn't care if the player is finished previously or not.
         * @param msec  the position in milliseconds to seek to
         */
        public void seekTo(int msec) {
            mBox.seekTo(this, msec);
        }

        /**
         * Doesn't care if the player is finished previously or not.
         * @param looping   the parameter to set the player to. Can be true or false.
         */
        public void setLooping(boolean looping) {
            mBox.setLooping(this, looping);
        }

        public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
            mBox.setOnBufferingUpdateListener(this, listener);
        }

        /**
         * Equality uses the index only, not the box. This is enough because the static counter
         * never hands out the same index twice.
         */
        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof SoundToken) {
                SoundToken token = (SoundToken) o;
                if (token.mIndex == mIndex) {
                    equals = true;
                }
            }
            return equals;
        }

        @Override
        public int hashCode() {
            return mIndex;
        }
    }

    /**
     * Exactly one source array is non-null at a time. Each start overload clears the others, and
     * startNext relies on this when it picks the source to load from.
     */
    protected static class QueuedMediaPlayer extends JSAStatefulMediaPlayer {

        private Context mContext;
        private File[] mFiles;
        private int[] mResourceIds;
        private FileDescriptor[] mFileDescriptors;
        private String[] mPaths;
        private String[] mAssetPaths;
        private int mIndex;

        /**
         * Play the sound from the files starting at index 0.
         * @param files         the files to play
         * @throws IOException  if there is an IO error of some sort
         */
        protected void start(File[] files) throws IOException {
            // A null array is rejected before any state changes. A null element surfaces only when
            // that item is loaded.
            if (files == null) {
                throw new IllegalArgumentException();
            }

            mContext = null;
            mFiles = files;
            mFileDescriptors = null;
            mResourceIds = null;
            mPaths = null;
            mAssetPaths = null;
            // Starts one before the first item, because startNext increments before it reads. The
            // first sound played is index 0.
            mIndex = -1;

            startNext();
        }

        /**
         * Play the sound from the files starting at index 0.
         * @param fileDescriptors         the fileDescriptors to play
         * @throws IOException  if there is an IO error of some sort
         */
        protected void start(FileDescriptor[] fileDescriptors) throws IOException {
            if (fileDescriptors == null) {
                throw new IllegalArgumentException();
            }

            mContext = null;
            mFiles = null;
            mFileDescriptors = fileDescriptors;
            mResourceIds = null;
            mPaths = null;
            mAssetPaths = null;
            mIndex = -1;

            startNext();
        }

        /**
         * Play the sound from the resources at index 0.
         * @param context       the context of the app for finding resources
         * @param resourceIds   the ids of the resources to play
         * @throws IOException  if there is an IO error of some sort
         */
        protected void start(Context context, int[] resourceIds) throws IOException {
            // The context is needed here because resource ids are resolved through it when each
            // sound is loaded.
            if (context == null || resourceIds == null) {
                throw new IllegalArgumentException();
            }

            mContext = context;
            mFiles = null;
            mFileDescriptors = null;
            mResourceIds = resourceIds;
            mPaths = null;
            mAssetPaths = null;
            mIndex = -1;

            startNext();
        }

        /**
         * Play the sound from the paths starting at index 0.
         * @param paths     the paths to play
         * @throws IOException  if there is an IO error of some sort
         */
        protected void start(String[] paths) throws IOException {
            if (paths == null) {
                throw new IllegalArgumentException();
            }

            mContext = null;
            mFiles = null;
            mFileDescriptors = null;
            mResourceIds = null;
            mPaths = paths;
            mAssetPaths = null;
            mIndex = -1;

            startNext();
        }

        /**
         * Play the sound from the resources with the string paths.
         * @param context       the context of the app for finding resources
         * @param assetPaths    the paths of the assets to play
         * @throws IOException  if there is an IO error of some sort
         */
        protected void start(Context context, String[] assetPaths) throws IOException {
            // The context is needed here to open each asset when its turn in the queue comes.
            if (context == null || assetPaths == null) {
                throw new IllegalArgumentException();
            }

            mContext = context;
            mFiles = null;
            mFileDescriptors = null;
            mResourceIds = null;
            mPaths = null;
            mAssetPaths = assetPaths;
            mIndex = -1;

            startNext();
        }

        /**
         * Plays the next sound of the multiple sounds queued. If there is no sounds remaining, false is returned.
         * @return true if there is a sound queued to be played, or false otherwise.
         * @throws IOException  if there is an IO error of some sort
         */
        protected boolean startNext() throws IOException {
            boolean started = false;
            // Incremented even when the queue is exhausted, so mIndex ends one past the last item.
            mIndex++;
            // Null arrays pass their test, so only the one non-null source limits the queue. With
            // 3 files, mIndex 0, 1 and 2 play and 3 returns false. An empty array returns false at
            // once, so nothing plays but the token stays mapped until stopped.
            if (((mFiles == null || mFiles.length > mIndex) &&
                    (mFileDescriptors == null || mFileDescriptors.length > mIndex) &&
                    (mResourceIds == null || mResourceIds.length > mIndex) &&
                    (mPaths == null || mPaths.length > mIndex)) &&
                    (mAssetPaths == null || mAssetPaths.length > mIndex)) {
                // Returns the player to the idle state so setDataSource is accepted after an
                // earlier sound has played or failed.
                reset();
                if (mFiles != null) {
                    FileInputStream fis = new FileInputStream(mFiles[mIndex]);
                    try {
                        setDataSource(fis.getFD());
                    } finally {
                        // MediaPlayer lets the caller close the descriptor once setDataSource
                        // returns, so the stream is not kept open during playback.
                        fis.close();
                    }
                } else if (mFileDescriptors != null) {
                    // These descriptors belong to the caller and are not closed here.
                    setDataSource(mFileDescriptors[mIndex]);
                } else if (mResourceIds != null) {
                    AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(mResourceIds[mIndex]);
                    // A raw resource is a region inside the package file, so the offset and length
                    // are needed to play just that region.
                    try {
                        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } finally {
                        afd.close();
                    }
                } else if (mPaths != null) {
                    setDataSource(mPaths[mIndex]);
                } else {
                    // openFd throws IOException for assets it cannot expose as a descriptor. That
                    // reaches the caller from start, or ends the queue from onPlayerCompletion.
                    AssetFileDescriptor afd = mContext.getAssets().openFd(mAssetPaths[mIndex]);
                    try {
                        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } finally {
                        afd.close();
                    }
                }

                // Preparation is synchronous and runs on the calling thread. That is the thread of
                // the start call for the first sound and the completion callback for the rest.
                prepare();
                // This is the no-argument start inherited from the player, not one of the queue
                // overloads above.
                start();
                started = true;
            }
            return started;
        }
    }
}
