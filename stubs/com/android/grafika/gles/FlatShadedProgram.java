// Stand-in for grafika's flat-colour shader program (com.android.grafika.gles.FlatShadedProgram): no
// shader is compiled.
package com.android.grafika.gles;

public class FlatShadedProgram {
    /** Releases the program. */
    public void release() {
    }
}
