// Stand-in for grafika's EGL core (com.android.grafika.gles.EglCore): no EGL display or context; it
// keeps which of its surfaces is current and whether it was released.
package com.android.grafika.gles;

import android.opengl.EGLContext;

public class EglCore {
    /** The surfaces are to be recorded (read by a video encoder). */
    public static final int FLAG_RECORDABLE = 0x01;
    /** Ask for OpenGL ES 3 and fall back to 2. */
    public static final int FLAG_TRY_GLES3 = 0x02;

    WindowSurface current;
    boolean released;

    public EglCore(EGLContext sharedContext, int flags) {
    }

    /** GL version of the context: OpenGL ES 2, the API its users call (GLES20). */
    public int getGlVersion() {
        // Always 2; grafika's EglCore returns 3 when FLAG_TRY_GLES3 obtained an ES 3 context.
        return 2;
    }

    /** Makes no surface current. */
    public void makeNothingCurrent() {
        current = null;
    }

    /** Releases the context. */
    public void release() {
        current = null;
        released = true;
    }
}
