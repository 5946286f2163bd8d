/*
 * Android's part of a start, with Robolectric as the host: launches libActivity as the system
 * would, lets it run, and closes it. Run it with the README's start command; ANDROID_FLAGS, when
 * given as a system property, goes to the activity as the launch intent's extra.
 */
package com.talrolio.engine.stubs;

import android.content.Intent;

import com.talrolio.engine.library.libActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void run() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String flags = System.getProperty("ANDROID_FLAGS");
        if (flags != null) intent.putExtra("ANDROID_FLAGS", flags);
        ActivityController<libActivity> controller = Robolectric.buildActivity(libActivity.class, intent);
        controller.setup().windowFocusChanged(true);
        // Unlike a real launch, which runs until the user leaves, the activity gets two seconds of
        // main-looper time and is then closed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        controller.pause().stop().destroy();
        System.out.println("engine received flags " + EngineStub.flags + ", init " + EngineStub.init + ", done " + EngineStub.done);
    }
}
