/*
 * Checks the GL side of libActivity. A PNG becomes a GL texture whose size is written back, and
 * system UI flags are set and then restored by a periodic tick. One renderer frame both runs the
 * game update and renders.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.*;

import android.view.View;

import com.talrolio.engine.stubs.EngineStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class EngineGLSurfaceViewTest extends EngineTest
{
    @Test
    public void imageBecomesAGLTextureOfItsSize() {
        int[] dimensions = new int[2];
        // The 1 is the first name EngineStub.Gl hands out after a reset, because its counter goes
        // from 0 to 1.
        assertEquals(1, libActivity.convertLoadedTextureToGLTexture(4, LibActivityTest.png(4, 2, 0xFFFF0000), dimensions));
        assertArrayEquals(new int[] { 4, 2 }, dimensions);
    }

    @Test
    public void systemUIFlagsAreSetAndReappliedByTheTick() {
        View view = activity.getSurfaceView();
        libActivity.systemChangeToFullscreenImmersive();
        libActivity.systemUILowProfile(true);
        ShadowLooper.idleMainLooper();
        int flags = view.getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE));
        // Clearing the flags by hand and then idling for 500 ms puts the same flags back, so the
        // tick must run within that time.
        view.setSystemUiVisibility(0);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(flags, view.getSystemUiVisibility());
        libActivity.systemUILowProfile(false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Test
    public void aFrameUpdatesTheGameThenRendersIt() {
        libActivity.exitGame();
        // Only the renderer callbacks are driven, not onSurfaceCreated, so no "surface" event
        // appears. The finishing activity shows that the frame ran the update that acts on
        // exitGame.
        activity.getSurfaceView().GetRenderer().onSurfaceChanged(null, 640, 480);
        activity.getSurfaceView().GetRenderer().onDrawFrame(null);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("resize 640 480", "render"), EngineStub.events);
    }
}
