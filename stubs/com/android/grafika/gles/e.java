// Stand-in for grafika's GL utilities (com.android.grafika.gles.e in the callers' naming): nothing is
// drawn, so no GL error can arise; textures are names handed out in order.
package com.android.grafika.gles;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicInteger;

public class e {
    private static final AtomicInteger lastTextureName = new AtomicInteger();

    /** Checks for a GL error after the named operation. */
    public static void a(String op) {
    }

    /** Loads the bitmap into a new texture and returns the texture's name (always above 0). */
    public static int a(Bitmap bitmap) {
        return newTextureName();
    }

    static int newTextureName() {
        return lastTextureName.incrementAndGet();
    }
}
