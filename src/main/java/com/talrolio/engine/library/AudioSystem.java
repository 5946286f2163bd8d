/*
 * Plays the game's audio and video from APK assets: music and voice each use one MediaPlayer that
 * is replaced on every play, sound effects go through one SoundPool made on first load, and videos
 * play in a VideoView laid over libActivity's overlay layout. SoundPool and VideoView read from
 * files, so those assets are first copied once into the cache directory. The music player can also
 * host a Visualizer bound to its audio session, which is torn down whenever the music stops.
 */
package com.talrolio.engine.library;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.audiofx.Visualizer;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Music and voice each have a player of their own; sounds go through a SoundPool, videos play over
 * the game in the overlay layout. Every path is an APK asset.
 */
public class AudioSystem
{
    private static final String TAG = "engine_library";

    private final Activity activity_;
    private final libActivity lib_;
    MediaPlayer music_, voice_;
    Visualizer visualizer_;
    SoundPool soundPool_;
    private final SparseIntArray streams_ = new SparseIntArray(); // sound id -> its last stream

    public AudioSystem(Activity activity, libActivity lib) { activity_ = activity; lib_ = lib; }

    /** A new player playing the asset, or null when it can't. */
    private MediaPlayer play(String path, boolean loop) {
        MediaPlayer player = new MediaPlayer();
        // The descriptor is closed when the block ends, which is fine once setDataSource has
        // returned.
        try (AssetFileDescriptor fd = activity_.getAssets().openFd(path)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setLooping(loop);
            // prepare is synchronous, so this call blocks until the asset is ready and start can
            // follow at once.
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            Log.v(TAG, "cannot play " + path + " " + e);
            // A player that failed anywhere is released here, so it holds no native resources.
            player.release();
            return null;
        }
    }

    private static void stop(MediaPlayer player) { if (player != null) { player.stop(); player.release(); } }

    /**
     * The previous music is stopped and released first; false means no music is playing now.
     */
    public boolean musicPlay(String path, boolean repeat) { musicStop(); music_ = play(path, repeat); return music_ != null; }
    public void musicPause() { if (music_ != null) music_.pause(); }
    public void musicResume() { if (music_ != null) music_.start(); }
    /**
     * The visualizer is bound to this player's audio session, so it is disabled and released
     * before the player, and enableVisualizer makes a new one for the next track.
     */
    public void musicStop() { enableVisualizer(false); if (visualizer_ != null) visualizer_.release(); visualizer_ = null; stop(music_); music_ = null; }
    public void musicVolume(float value) { if (music_ != null) music_.setVolume(value, value); }

    public boolean voicePlay(String path, boolean loop) { voiceStop(); voice_ = play(path, loop); return voice_ != null; }
    public void voicePause() { if (voice_ != null) voice_.pause(); }
    public void voiceResume() { if (voice_ != null) voice_.start(); }
    public void voiceStop() { stop(voice_); voice_ = null; }
    public void voiceVolume(float value) { if (voice_ != null) voice_.setVolume(value, value); }

    /** Attaches to the music's audio session; false with no music or when the effect can't be had. */
    public boolean enableVisualizer(boolean enable) {
        if (music_ == null) return false;
        try {
            // Made once per track; a RuntimeException means the effect can't be created or enabled
            // on this session.
            if (visualizer_ == null) visualizer_ = new Visualizer(music_.getAudioSessionId());
            return visualizer_.setEnabled(enable) == Visualizer.SUCCESS;
        } catch (RuntimeException e) {
            Log.v(TAG, "no visualizer " + e);
            return false;
        }
    }

    /** SoundPool and VideoView take a file, so the asset is copied to the cache once. */
    private File assetFile(String path) {
        // Slashes become underscores, so nested asset paths map to one flat cache file:
        // "sfx/hit.ogg" becomes "sfx_hit.ogg".
        File file = new File(activity_.getCacheDir(), path.replace('/', '_'));
        // A copy already in the cache is reused without checking its contents.
        if (!file.exists()) {
            try (InputStream is = activity_.getAssets().open(path); FileOutputStream os = new FileOutputStream(file)) {
                byte[] bytes = new byte[is.available()];
                new DataInputStream(is).readFully(bytes);
                os.write(bytes);
            } catch (Exception e) {
                Log.v(TAG, "cannot open " + path);
                // A partial copy is deleted, so the next call retries the copy instead of reusing
                // a broken file.
                file.delete();
                return null;
            }
        }
        return file;
    }

    public int soundLoad(String path, int id) {
        File file = assetFile(path);
        if (file == null) return 0;
        // At most 16 streams play at once.
        if (soundPool_ == null) soundPool_ = new SoundPool.Builder().setMaxStreams(16).build();
        // The returned id is what soundPlay and soundUnload take, and 0 means the asset couldn't
        // be copied; SoundPool loads asynchronously, so a play right after may find the sound not
        // ready.
        return soundPool_.load(file.getPath(), 1);
    }

    /** pan runs from -1, left only, to 1, right only. */
    public int soundPlay(int id, float volume, float pan) {
        if (soundPool_ == null) return 0;
        // Each side is scaled by its distance from the other: volume 0.8 at pan 0.5 gives left 0.8
        // × 0.5 = 0.4 and right 0.8 × min(1, 1.5) = 0.8, while pan 0 plays both sides at full
        // volume.
        int streamId = soundPool_.play(id, volume * Math.min(1f, 1f - pan), volume * Math.min(1f, 1f + pan), 1, 0, 1f);
        // A failed play, stream 0, leaves the sound's earlier stream recorded.
        if (streamId != 0) streams_.put(id, streamId);
        return streamId;
    }

    /**
     * Only the sound's most recent stream stops; earlier overlapping plays of it keep going.
     */
    public void soundStop(int id) { if (soundPool_ != null) soundPool_.stop(streams_.get(id)); }
    public void soundUnload(int id) { if (soundPool_ != null) { soundPool_.unload(id); streams_.delete(id); } }
    /**
     * Takes a stream id returned by soundPlay, not a sound id.
     */
    public void soundVolume(int streamId, float volume) { if (soundPool_ != null) soundPool_.setVolume(streamId, volume, volume); }

    /** The video covers the overlay until it ends or fails. */
    public boolean videoPlay(String path) {
        final File file = assetFile(path);
        if (file == null || lib_.getRelativeParentLayout() == null) return false;
        // The file check runs on the calling thread and the view is built later on the UI thread,
        // so true means the video was queued; a later play error just removes the view.
        activity_.runOnUiThread(() -> {
            final RelativeLayout layout = lib_.getRelativeParentLayout();
            final VideoView view = new VideoView(activity_);
            // Removing the view on completion or error hands the overlay back to the game.
            view.setOnCompletionListener(player -> layout.removeView(view));
            // Returning true marks the error handled, so VideoView shows no error dialog of its
            // own.
            view.setOnErrorListener((player, what, extra) -> { layout.removeView(view); return true; });
            layout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            view.setVideoPath(file.getPath());
            view.start();
        });
        return true;
    }
}
