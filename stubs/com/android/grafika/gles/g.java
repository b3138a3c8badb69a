// Stand-in for grafika's encoder session (com.android.grafika.gles.g in the callers' naming): it
// takes frames from its caller, and when stopped closes the encoder's output and reports the end, or
// the failure, to its callbacks (null entries are skipped).
package com.android.grafika.gles;

import java.io.IOException;

public class g {
    /** Told when the session has finished, or has failed. */
    public interface c_2 {
        void a(g encoder);

        void a(g encoder, Throwable error);
    }

    private final h encoder;
    private final c_2[] callbacks;

    public g(h encoder, c_2[] callbacks) {
        this.encoder = encoder;
        this.callbacks = callbacks;
    }

    /** A frame has been drawn to the encoder's input surface. */
    public void c() {
    }

    /** Stops the session: ends the output and tells the callbacks. */
    public void d() {
        IOException error = null;
        try {
            encoder.output.close();
        } catch (IOException e) {
            error = e;
        }
        for (c_2 callback : callbacks) {
            if (callback == null)
                continue;
            if (error == null)
                callback.a(this);
            else
                callback.a(this, error);
        }
    }
}
