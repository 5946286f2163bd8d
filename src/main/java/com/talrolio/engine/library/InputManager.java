/*
 * Collects touch and key events on the UI thread by wrapping the window's callback in a proxy,
 * copies them into a lock-free queue, and lets the render thread drain that queue in poll, which
 * passes them to native code. Pausing or closing stops the capture and empties the queue, so
 * events from before a pause never reach the engine after it.
 */
package com.talrolio.engine.library;

import android.app.Activity;
import android.os.Build;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Takes the window's touch and key events on the UI thread, whatever view is on screen, and hands
 * them to the engine in order when the render thread polls.
 */
public class InputManager
{
    private final Activity activity_;
    /**
     * Filled on the UI thread and drained on the render thread; a concurrent queue needs no lock
     * between them.
     */
    private final ConcurrentLinkedQueue<InputEvent> events_ = new ConcurrentLinkedQueue<>();
    private volatile boolean paused_, closed_;

    public InputManager(Activity activity, libActivity lib) { activity_ = activity; }

    /** Wraps the window's callback: each event is queued, then passed on as before. */
    public void setup() {
        // The original callback is kept, so every method still reaches it, whether its event was
        // queued or not.
        final Window.Callback callback = activity_.getWindow().getCallback();
        activity_.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(), new Class<?>[] { Window.Callback.class },
            (proxy, method, args) -> {
                // Only the one-argument dispatch calls carry an event; every other callback method
                // passes straight through.
                if (!paused_ && !closed_ && args != null && args.length == 1) {
                    // Events are copied because the system reuses the originals after dispatch;
                    // poll recycles the MotionEvent copies once they are sent.
                    if (args[0] instanceof MotionEvent && method.getName().equals("dispatchTouchEvent")) events_.add(MotionEvent.obtain((MotionEvent) args[0]));
                    else if (args[0] instanceof KeyEvent && method.getName().equals("dispatchKeyEvent")) events_.add(new KeyEvent((KeyEvent) args[0]));
                }
                try {
                    // The event is queued even when the original callback consumes it, and that
                    // callback's return value is passed back unchanged.
                    return method.invoke(callback, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping rethrows the callback's own exception rather than the reflection
                    // wrapper.
                    throw e.getCause();
                }
            }));
    }

    /** Each pointer of a touch goes to the engine: the one that acted with the event's action, the others as moves. */
    public void poll() {
        InputEvent e;
        while ((e = events_.poll()) != null) {
            if (e instanceof KeyEvent) { nativeKey(((KeyEvent) e).getAction(), ((KeyEvent) e).getKeyCode()); continue; }
            MotionEvent m = (MotionEvent) e;
            // With two fingers down and the second lifting, pointer index 1 gets ACTION_POINTER_UP
            // and index 0 gets ACTION_MOVE; on a plain move the action index is 0 and every
            // pointer gets ACTION_MOVE.
            for (int i = 0; i < m.getPointerCount(); i++)
                nativeTouch(i == m.getActionIndex() ? m.getActionMasked() : MotionEvent.ACTION_MOVE, m.getPointerId(i), m.getX(i), m.getY(i));
            m.recycle();
        }
    }

    /**
     * Events queued before the pause are dropped, not delivered after resume.
     */
    public void pause() { paused_ = true; events_.clear(); }
    public void resume() { paused_ = false; }
    public void close() { closed_ = true; events_.clear(); }

    /** The Xperia Play: R800 models, the Z1i, and the Japanese SO-01D, whose circle and cross keys are exchanged. */
    public static boolean isXperia() { return Build.MANUFACTURER.startsWith("Sony") && (Build.MODEL.startsWith("R800") || Build.MODEL.equals("Z1i") || Build.MODEL.equals("SO-01D")); }
    public static boolean xperiaAreXOkeysSwapped() { return isXperia() && Build.MODEL.equals("SO-01D"); }

    private static native void nativeTouch(int action, int pointerId, float x, float y);
    private static native void nativeKey(int action, int keyCode);
}
