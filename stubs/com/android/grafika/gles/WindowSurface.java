// Stand-in for grafika's EGL window surface (com.android.grafika.gles.WindowSurface): it draws
// nothing; it knows its size (an encoder's input surface has the encoder's size, any other surface is
// a window filling the display), becomes current, and swaps while current and unreleased.
package com.android.grafika.gles;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Surface;

public class WindowSurface {
    private final EglCore eglCore;
    private final Surface surface;
    private final boolean releaseSurface;
    private final int width;
    private final int height;
    private boolean released;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        // Size is looked up here, not asked of EGL as grafika's surface does with eglQuerySurface.
        Point size = VideoEncoderCore.inputSize(surface);
        if (size == null) {
            DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
            size = new Point(display.widthPixels, display.heightPixels);
        }
        width = size.x;
        height = size.y;
    }

    /** Makes this surface current. */
    public void makeCurrent() {
        eglCore.current = this;
    }

    /** Swaps buffers; false when the surface or its context is gone or the surface is not current. */
    public boolean swapBuffers() {
        return !released && !eglCore.released && eglCore.current == this;
    }

    /** Releases the surface, and the Surface it was given if asked to. */
    public void release() {
        if (eglCore.current == this)
            eglCore.current = null;
        if (releaseSurface && surface != null)
            surface.release();
        released = true;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Presentation time of the next frame, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
    }
}
