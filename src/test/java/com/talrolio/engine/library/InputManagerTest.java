/*
 * Dispatches touches and keys through the window and checks three things: the engine gets them
 * only at the next update(), in arrival order; pause() drops the queue; and the isXperia checks
 * read Build's maker and model.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.talrolio.engine.stubs.EngineStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

public class InputManagerTest extends EngineTest
{
    @Test
    public void touchAndKeyReachTheEngineInOrderAtTheNextUpdate() {
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(EngineStub.events.isEmpty());
        activity.update();
        // ACTION_DOWN is 0 and KEYCODE_BUTTON_A is 96. Each line gives the action, then either the
        // pointer id and position or the key code.
        assertEquals(Arrays.asList("touch 0 0 10.0 20.0", "key 0 96"), EngineStub.events);
    }

    @Test
    public void pauseDropsWhatIsQueued() {
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 2f, 0));
        // Pause and then resume with no update in between; the queued touch must not survive.
        libActivity.inputManager_.pause();
        libActivity.inputManager_.resume();
        activity.update();
        assertTrue(EngineStub.events.isEmpty());
    }

    @Test
    public void xperiaPlayIsToldFromMakerAndModel() {
        ShadowBuild.setManufacturer("Sony Ericsson");
        ShadowBuild.setModel("R800i");
        assertTrue(libActivity.isXperia());
        // Of the two models from the same maker, only the second counts as having its X and O keys
        // swapped.
        assertFalse(libActivity.xperiaAreXOkeysSwapped());
        ShadowBuild.setModel("SO-01D");
        assertTrue(libActivity.xperiaAreXOkeysSwapped());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        assertFalse(libActivity.isXperia());
    }
}
