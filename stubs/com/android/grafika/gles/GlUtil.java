// Stand-in for grafika's GL utilities (com.android.grafika.gles.GlUtil): nothing is drawn, so no GL
// error can arise; textures are names handed out in order.
package com.android.grafika.gles;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * checkGlError never throws; grafika's throws RuntimeException on GL errors.
 */
public class GlUtil {
    private static final AtomicInteger lastTextureName = new AtomicInteger();

    /** Checks for a GL error after the named operation. */
    public static void checkGlError(String op) {
    }

    /** Loads the bitmap into a new texture and returns the texture's name (always above 0). */
    public static int createImageTexture(Bitmap bitmap) {
        return newTextureName();
    }

    static int newTextureName() {
        return lastTextureName.incrementAndGet();
    }
}
