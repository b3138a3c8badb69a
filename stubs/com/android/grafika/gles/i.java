// Stand-in for grafika's EGL window surface (com.android.grafika.gles.i in the callers' naming): it
// draws nothing; it knows its size (an encoder's input surface has the encoder's size, any other
// surface is a window filling the display), becomes current, and swaps while current and unreleased.
package com.android.grafika.gles;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Surface;

public class i {
    private final b_2 eglCore;
    private final Surface surface;
    private final boolean releaseSurface;
    private final int width;
    private final int height;
    private boolean released;

    public i(b_2 eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        Point size = h.inputSize(surface);
        if (size == null) {
            DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
            size = new Point(display.widthPixels, display.heightPixels);
        }
        width = size.x;
        height = size.y;
    }

    /** Makes this surface current. */
    public void c() {
        eglCore.current = this;
    }

    /** Swaps buffers; false when the surface or its context is gone or the surface is not current. */
    public boolean e() {
        return !released && !eglCore.released && eglCore.current == this;
    }

    /** Releases the surface, and the Surface it was given if asked to. */
    public void f() {
        if (eglCore.current == this)
            eglCore.current = null;
        if (releaseSurface && surface != null)
            surface.release();
        released = true;
    }

    public int b() {
        return width;
    }

    public int a() {
        return height;
    }

    /** Presentation time of the next frame, in nanoseconds. */
    public void a(long nsecs) {
    }
}
