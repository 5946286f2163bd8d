/*
 * Stand-in for the game's native engine (game_ndk_library with ogg and vorbis, C++, not in this
 * repo) and for the GL driver under it. It is not the engine: a Robolectric shadow that implements
 * the native methods in Java and keeps what reaches them, so that runs and tests can read it.
 */
package com.talrolio.engine.stubs;

import android.opengl.GLES20;

import com.talrolio.engine.library.AdvertManager;
import com.talrolio.engine.library.EngineRenderer;
import com.talrolio.engine.library.InputManager;
import com.talrolio.engine.library.OnlineManager;
import com.talrolio.engine.library.PurchaseManager;
import com.talrolio.engine.library.libActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(libActivity.class)
public class EngineStub extends ShadowActivity
{
    public static final List<String> flags = new CopyOnWriteArrayList<>();
    /** What reaches the engine from the managers and the renderer, one line a call. */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    public static volatile boolean init, done, preferLandscape, handleBack, handleMenu;
    public static volatile byte[] stream = new byte[0];
    public static volatile int[] pixels;
    public static volatile byte[] textPixels;
    /** width, height, channels of nativeTextureData; font and texture sizes of the text. */
    public static volatile int[] sizes;
    public static volatile int alertOption = -1, degrees = -1, textures;

    @Resetter
    public static void reset() {
        flags.clear(); events.clear();
        init = done = preferLandscape = handleBack = handleMenu = false;
        stream = new byte[0]; pixels = null; textPixels = null; sizes = null;
        alertOption = degrees = -1; textures = 0;
    }

    @Implementation protected void nativeInit() { init = true; }
    @Implementation protected void nativeDone() { done = true; }
    @Implementation protected void nativeQuitFromJava() { events.add("quit"); }
    @Implementation protected void nativePassFlags(String f) { flags.add(f); }
    @Implementation protected boolean nativeDoesPreferLandscape() { return preferLandscape; }
    @Implementation protected boolean nativeHandleBack() { return handleBack; }
    @Implementation protected boolean nativeHandleMenu() { return handleMenu; }
    @Implementation protected void nativeSetOrientationDegrees(int rot) { degrees = rot; }
    @Implementation protected static void nativeHandleAlertOption(int option) { alertOption = option; }
    /** The game keeps what it loaded and saves it back. */
    @Implementation protected static void nativeIFStream(byte[] data, int size) { stream = Arrays.copyOf(data, size); }
    @Implementation protected static int nativeOFStreamSize() { return stream.length; }
    @Implementation protected static void nativeOFStreamRead(byte[] data) { System.arraycopy(stream, 0, data, 0, data.length); }
    @Implementation protected static void nativeTextureData(int[] data, int width, int height, int numChannels) {
        pixels = data; sizes = new int[] { width, height, numChannels };
    }
    @Implementation protected static boolean nativeTextureFromStringCallback(byte[] data, int fontWidth, int fontHeight, int textureWidth, int textureHeight) {
        textPixels = data; sizes = new int[] { fontWidth, fontHeight, textureWidth, textureHeight };
        return true;
    }

    /** The GL driver: hands out texture names. */
    @Implements(GLES20.class)
    public static class Gl
    {
        /**
         * Unlike GLES20, this needs no current GL context. It hands out names from one counter
         * shared by all calls, starting at 1 after a reset and never reusing a name.
         */
        @Implementation protected static void glGenTextures(int n, int[] ids, int offset) { for (int i = 0; i < n; i++) ids[offset + i] = ++textures; }
    }

    @Implements(EngineRenderer.class)
    public static class Renderer
    {
        @Implementation protected void nativeSurfaceCreated() { events.add("surface"); }
        @Implementation protected void nativeResize(int width, int height) { events.add("resize " + width + " " + height); }
        @Implementation protected void nativeRender() { events.add("render"); }
    }

    @Implements(InputManager.class)
    public static class Input
    {
        @Implementation protected static void nativeTouch(int action, int pointerId, float x, float y) { events.add("touch " + action + " " + pointerId + " " + x + " " + y); }
        @Implementation protected static void nativeKey(int action, int keyCode) { events.add("key " + action + " " + keyCode); }
    }

    @Implements(PurchaseManager.class)
    public static class Purchase
    {
        @Implementation protected static void nativePurchaseResult(String id, boolean bought) { events.add("purchase " + id + " " + bought); }
    }

    @Implements(OnlineManager.class)
    public static class Online
    {
        @Implementation protected static void nativeLeaderboardScores(String leaderboardId, boolean prefetch, String[] names, int[] scores, int[] ranks) {
            for (int i = 0; i < names.length; i++) events.add("score " + leaderboardId + " " + ranks[i] + " " + names[i] + " " + scores[i]);
        }
    }

    @Implements(AdvertManager.class)
    public static class Advert
    {
        @Implementation protected static void nativeAdvertEvent(String gameObjectName, String event) { events.add("advert " + gameObjectName + " " + event); }
    }
}
