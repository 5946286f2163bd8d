/*
 * Plays music, voice, sounds and video through libActivity and reads the outcome from the
 * AudioSystem's own MediaPlayer, SoundPool, VideoView and Visualizer, using Robolectric shadows.
 * Music and voice use separate players, so one can be stopped while the other goes on.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

public class AudioSystemTest extends EngineTest
{
    AudioSystem audio;

    /** The host's part: what each data source holds. */
    @Before
    public void media() {
        // Every data source counts as 1000 ms long and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio = libActivity.audioSystem_;
    }

    @Test
    public void musicAndVoicePlayOnTheirOwn() {
        assertTrue(libActivity.musicPlay("music.ogg", true));
        assertTrue(libActivity.voicePlay("music.ogg", false));
        MediaPlayer music = audio.music_, voice = audio.voice_;
        assertTrue(music.isPlaying() && music.isLooping() && voice.isPlaying() && !voice.isLooping());
        libActivity.musicPause();
        assertFalse(music.isPlaying());
        libActivity.musicResume();
        assertTrue(music.isPlaying());
        libActivity.musicStop();
        // END is the shadow's state after release(), so stopping the music frees its player, while
        // the voice player keeps playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertTrue(voice.isPlaying());
        assertFalse(libActivity.musicPlay("missing.ogg", true));
    }

    @Test
    public void soundLoadsPlaysPannedAndUnloads() {
        int id = libActivity.soundLoad("music.ogg", 1);
        assertNotEquals(0, id);
        // A volume of 0.5 with a pan of -1 is expected to give 0.5 on the left and 0 on the right,
        // so all of the sound is on the left.
        assertNotEquals(0, libActivity.soundPlay(id, 0.5f, -1f));
        // The shadow records plays by path, and the test expects the sound to be loaded from a
        // file of the same name in the cache directory.
        ShadowSoundPool.Playback played = shadowOf(audio.soundPool_).getPathPlaybacks(activity.getCacheDir() + "/music.ogg").get(0);
        assertEquals(0.5f, played.leftVolume, 0f);
        assertEquals(0f, played.rightVolume, 0f);
        libActivity.soundStop(id);
        libActivity.soundUnload(id);
        // An id of 0 is the failure value for an asset that is not there.
        assertEquals(0, libActivity.soundLoad("missing.ogg", 2));
    }

    @Test
    public void videoCoversTheOverlayUntilItEnds() {
        assertTrue(libActivity.videoPlay("music.ogg"));
        // The video view is in the overlay only after the main looper has run what was posted to
        // it.
        ShadowLooper.idleMainLooper();
        VideoView video = (VideoView) activity.getRelativeParentLayout().getChildAt(0);
        // Calling the completion listener by hand acts as the video ending; after that the overlay
        // must be empty.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(0, activity.getRelativeParentLayout().getChildCount());
        assertFalse(libActivity.videoPlay("missing.mp4"));
    }

    @Test
    public void visualizerFollowsTheMusic() {
        // Enabling fails while no music has been played; once music plays, each call's flag passes
        // through to the Visualizer.
        assertFalse(libActivity.enableVisualizer(true));
        libActivity.musicPlay("music.ogg", true);
        assertTrue(libActivity.enableVisualizer(true));
        assertTrue(audio.visualizer_.getEnabled());
        assertTrue(libActivity.enableVisualizer(false));
        assertFalse(audio.visualizer_.getEnabled());
    }
}
