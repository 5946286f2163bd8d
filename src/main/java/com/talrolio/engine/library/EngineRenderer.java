/*
 * The GL-thread half of the engine: surface creation and size changes go straight to native code,
 * and each frame runs libActivity.update, the native render and then the frame-cap sleep, in that
 * order. It also turns Bitmaps into GL textures, which has to happen on this thread while the
 * context is current.
 */
package com.talrolio.engine.library;

import android.graphics.Bitmap;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread: each frame updates the activity, hands the frame to the engine, then
 * waits out the frame cap.
 */
public class EngineRenderer implements GLSurfaceView.Renderer
{
    private final libActivity activity_;
    private final boolean useGL2_;

    EngineRenderer(libActivity activity, boolean useGL2) { activity_ = activity; useGL2_ = useGL2; }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) { nativeSurfaceCreated(); }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) { nativeResize(width, height); }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Each frame runs these three steps in this order on the GL thread.
        activity_.update();
        nativeRender();
        activity_.sleepIfFrameCapped();
    }

    /**
     * Uploads the bitmap into a new texture of the current context and returns its id.
     */
    public int convertBitmapToGLTexture(Bitmap bitmap) {
        final boolean mipmaps = libActivity.canUseMipmaps();
        int[] ids = new int[1];
        // Must run on the GL thread, since the texture belongs to whichever context is current
        // there.
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // With mipmaps the minification is trilinear; without them it is GL_LINEAR, since a mipmap
        // filter on a texture without its levels leaves it incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // ES 1 builds the mipmaps on upload, ES 2 after it.
        if (mipmaps && !useGL2_) GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, GLES20.GL_TRUE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (mipmaps && useGL2_) GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        // The new texture stays bound to GL_TEXTURE_2D, and the caller owns it from here.
        return ids[0];
    }

    private native void nativeSurfaceCreated();
    private native void nativeResize(int width, int height);
    private native void nativeRender();
}
