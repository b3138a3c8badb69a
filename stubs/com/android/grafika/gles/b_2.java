// Stand-in for grafika's EGL core (com.android.grafika.gles.b_2 in the callers' naming): no EGL
// display or context; it keeps which of its surfaces is current and whether it was released.
package com.android.grafika.gles;

import android.opengl.EGLContext;

public class b_2 {
    i current;
    boolean released;

    public b_2(EGLContext sharedContext, int flags) {
    }

    /** GL version of the context: OpenGL ES 2, the API its users call (GLES20). */
    public int a() {
        return 2;
    }

    /** Makes no surface current. */
    public void b() {
        current = null;
    }

    /** Releases the context. */
    public void c() {
        current = null;
        released = true;
    }
}
