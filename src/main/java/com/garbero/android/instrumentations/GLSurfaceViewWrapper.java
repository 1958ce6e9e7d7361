/*
 * Captures a GLSurfaceView's frame. The view installs this object as its GL wrapper, so wrap keeps
 * the GL object; savePixels later reads the frame buffer, flips it upright, reorders each pixel's
 * channels and builds a Bitmap. An optional cache keeps the pixel buffer for later calls of the
 * same size.
 */
package com.garbero.android.instrumentations;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the GL of a GLSurfaceView so that its pixels can be read for a screenshot. savePixels must
 * run on the view's rendering thread (queueEvent).
 */
public class GLSurfaceViewWrapper implements GLSurfaceView.GLWrapper {

    private final GLSurfaceView view;
    private GL10 gl;
    private boolean screenshotCacheEnabled;
    private IntBuffer cache;

    public GLSurfaceViewWrapper(GLSurfaceView view) {
        this.view = view;
    }

    @Override
    public GL wrap(GL gl) {
        this.gl = (GL10) gl;
        return gl;
    }

    /** With the cache on, the pixel buffer is kept between screenshots. */
    public void setScreenshotCacheEnabled(boolean enabled) {
        screenshotCacheEnabled = enabled;
        if (!enabled) {
            cache = null;
        }
    }

    /** @return the view's pixels, or null while it has no GL yet */
    public Bitmap savePixels() {
        int w = view.getWidth();
        int h = view.getHeight();
        if (gl == null || w <= 0 || h <= 0) {
            return null;
        }
        // The cached buffer is reused only while its size still equals w·h; after a resize a new
        // one is made, and it is kept only while caching is on.
        IntBuffer buffer = (cache != null && cache.capacity() == w * h) ? cache : IntBuffer.allocate(w * h);
        if (screenshotCacheEnabled) {
            cache = buffer;
        }
        buffer.position(0);
        gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        int[] rgba = buffer.array();
        int[] argb = new int[w * h];
        // GL rows run bottom-up, and each pixel holds R, G, B, A bytes: flip and swap R and B
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = rgba[y * w + x];
                // E.g. p = 0x80332211 gives 0x80002200 | 0x00110000 | 0x33 = 0x80112233, and
                // source row 0 lands in row h-1; the mask on p >> 16 drops the copied sign bits.
                argb[(h - 1 - y) * w + x] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }
}
