// Stand-in for grafika's hardware video encoder core (com.android.grafika.gles.VideoEncoderCore): no
// codec; it opens the output file and gives an input Surface of the asked size. Frames drawn to it
// are not encoded, so the file stays empty.
package com.android.grafika.gles;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class VideoEncoderCore {
    private static final Map<Surface, Point> inputSizes = Collections.synchronizedMap(new WeakHashMap<Surface, Point>());

    final OutputStream output;
    private final Surface inputSurface;

    /**
     * bitRate is ignored; grafika's sets it on the codec's format.
     */
    public VideoEncoderCore(int width, int height, int bitRate, File outputFile) throws IOException {
        output = new FileOutputStream(outputFile);
        inputSurface = new Surface(new SurfaceTexture(0));
        inputSizes.put(inputSurface, new Point(width, height));
    }

    /** The Surface the frames to encode are drawn to. */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /** Size of an encoder's input surface, or null for any other surface. */
    static Point inputSize(Surface surface) {
        return surface != null ? inputSizes.get(surface) : null;
    }
}
