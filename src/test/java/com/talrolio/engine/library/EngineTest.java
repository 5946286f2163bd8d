/*
 * Base class of every test here. Each test starts with the EngineStub, Store and GamesService
 * statics cleared and a libActivity taken through Robolectric's setup().
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrolio.engine.stubs.AdNetwork;
import com.talrolio.engine.stubs.EngineStub;
import com.talrolio.engine.stubs.GamesService;
import com.talrolio.engine.stubs.Store;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Launches libActivity as Android does, with the stand-ins emptied. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest
{
    libActivity activity;

    @Before
    public void launch() {
        // These resets must come before the build, because setup() runs onCreate, which records
        // into the same static fields; LibActivityTest reads init and flags from that call.
        EngineStub.reset();
        Store.reset();
        GamesService.reset();
        AdNetwork.failRequests = false;
        activity = Robolectric.buildActivity(libActivity.class).setup().get();
    }

    /** Runs what waits on the UI thread, then on the render thread, then what that posted back. */
    void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind whatever the first idle sent to the render thread. The
        // 5-second limit turns a stuck render thread into a failed assertion instead of a hang.
        activity.runOnRenderThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // This second idle runs whatever the render thread posted back to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
