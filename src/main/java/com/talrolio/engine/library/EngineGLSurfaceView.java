/*
 * A GLSurfaceView that picks OpenGL ES 1 or 2 at construction, runs an EngineRenderer, and keeps
 * the wanted system UI flags in uiFlags_ so updateUI can put them back whenever the view's own
 * flags differ.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The game's GL view: the renderer drives the engine, and the system UI flags that the engine
 * asks for are remembered and re-applied by the UI tick, as Android drops them when the user
 * brings the bars back.
 */
public class EngineGLSurfaceView extends GLSurfaceView
{
    private static final int IMMERSIVE_FLAGS = SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private final EngineRenderer renderer_;
    private volatile int uiFlags_;

    public EngineGLSurfaceView(Context context, libActivity activity, boolean useGL2) {
        super(context);
        // The context version has to be set before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(useGL2 ? 2 : 1);
        // When the context is not kept, onSurfaceCreated fires again after resume and the engine
        // has to rebuild its GL objects.
        setPreserveEGLContextOnPause(libActivity.canPreserveGLcontext());
        renderer_ = new EngineRenderer(activity, useGL2);
        setRenderer(renderer_);
    }

    public EngineRenderer GetRenderer() { return renderer_; }

    /** The engine calls these from its own thread, so the flags are applied on the UI thread. */
    public void changeToFullscreenImmersive() { uiFlags_ |= IMMERSIVE_FLAGS; post(this::updateUI); }
    /**
     * Low profile is switched on or off without touching the immersive bits.
     */
    public void setDimUI(boolean dim) { uiFlags_ = dim ? uiFlags_ | SYSTEM_UI_FLAG_LOW_PROFILE : uiFlags_ & ~SYSTEM_UI_FLAG_LOW_PROFILE; post(this::updateUI); }
    /**
     * Flags are set only when they differ from the view's current ones, so calling this on every
     * tick changes nothing while they match.
     */
    public void updateUI() { if (getSystemUiVisibility() != uiFlags_) setSystemUiVisibility(uiFlags_); }
}
