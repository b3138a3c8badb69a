// Stand-in for grafika's encoder session (com.android.grafika.gles.EncoderSession, named here by its
// use): it takes frames from its caller, and when stopped closes the encoder's output and reports the
// end, or the failure, to its callbacks (null entries are skipped).
package com.android.grafika.gles;

import java.io.IOException;

public class EncoderSession {
    /** Told when the session has finished, or has failed. */
    public interface Callback {
        void onFinished(EncoderSession encoder);

        void onFailed(EncoderSession encoder, Throwable error);
    }

    private final VideoEncoderCore encoder;
    private final Callback[] callbacks;

    public EncoderSession(VideoEncoderCore encoder, Callback[] callbacks) {
        this.encoder = encoder;
        this.callbacks = callbacks;
    }

    /** A frame has been drawn to the encoder's input surface. */
    public void frameAvailableSoon() {
    }

    /** Stops the session: ends the output and tells the callbacks. */
    public void stopRecording() {
        IOException error = null;
        try {
            encoder.output.close();
        } catch (IOException e) {
            error = e;
        }
        for (Callback callback : callbacks) {
            if (callback == null)
                continue;
            if (error == null)
                callback.onFinished(this);
            else
                callback.onFailed(this, error);
        }
    }
}
