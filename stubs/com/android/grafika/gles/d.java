// Stand-in for grafika's flat-colour shader program (com.android.grafika.gles.d in the callers'
// naming): no shader is compiled.
package com.android.grafika.gles;

public class d {
    /** Releases the program. */
    public void a() {
    }
}
