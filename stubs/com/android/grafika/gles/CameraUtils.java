// Stand-in for grafika's camera utilities (com.android.grafika.gles.CameraUtils): the size choice
// only.
package com.android.grafika.gles;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {
    /**
     * The size closest to width x height (smallest sum of the width and height differences; the
     * first one on a tie), or null for an empty list.
     */
    public static Camera.Size chooseClosestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (distance < closestDistance) {
                closest = size;
                closestDistance = distance;
            }
        }
        return closest;
    }
}
