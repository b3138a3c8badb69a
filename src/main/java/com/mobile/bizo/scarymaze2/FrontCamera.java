/*
 * Wraps the legacy android.hardware.Camera API to open the first front-facing camera, pick a
 * preview size and stream the preview into a SurfaceTexture. Every public method is synchronized
 * on the instance, so the opened and previewing flags stay consistent with the camera field across
 * threads. The size is the first entry of preferredSizes that the camera supports exactly. If none
 * matches, it is the supported size closest to the target size. startPreview opens the camera on
 * demand, and close stops any preview before releasing.
 */
package com.mobile.bizo.scarymaze2;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Pair;

import com.android.grafika.gles.CameraUtils;

import java.util.List;

public class FrontCamera {
	protected boolean opened;
	protected boolean previewing;
	protected Point targetSize;
	protected Point previewSize;
	protected Point[] preferredSizes;
	protected Camera camera;

	public FrontCamera(int width, int height, Point[] preferredSizes) {
		this.targetSize = new Point(width, height);
		this.preferredSizes = preferredSizes;
		opened = false;
		previewing = false;
	}

	public synchronized Point getPreviewSize() {
		return previewSize;
	}

	public synchronized void open() throws RuntimeException {
		if (opened)
			return; // Already open. We can skip opening.

		Camera.CameraInfo info = new Camera.CameraInfo();

		// Try to find front facing camera
		Pair<Camera.CameraInfo, Integer> frontCam = null;
		int numCams = Camera.getNumberOfCameras();
		for (int i = 0; i < numCams; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCam = new Pair<>(info, i);
				break;
			}
		}

		// Did we find the camera?
		if (frontCam != null) {
			// The loop stops at the first front-facing camera, so with several front cameras the
			// lowest index is used.
			camera = Camera.open(frontCam.second);
		}

		// camera stays null here when no front camera was found, because it starts null and
		// close() resets it to null.
		if (camera == null) {
			throw new RuntimeException("Front camera not found");
		}

		// Set parameters
		Camera.Parameters parameters = camera.getParameters();
		// Supported video sizes are preferred because recording is hinted below. A null or empty
		// list makes the code fall back to the preview sizes.
		List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
		if (sizes == null || sizes.isEmpty()) {
			sizes = parameters.getSupportedPreviewSizes();
		}

		Camera.Size selectedSize = null;
		if (preferredSizes != null) {
			// preferredSizes is checked in array order, so earlier entries win. Only an exact
			// width-and-height match counts.
			for (Point ps : preferredSizes) {
				int pw = ps.x;
				int ph = ps.y;
				for (Camera.Size size : sizes) {
					if (size.width == pw && size.height == ph) {
						selectedSize = size;
						break;
					}
				}
				if (selectedSize != null) {
					break;
				}
			}
		}
		if (selectedSize == null) {
			selectedSize = CameraUtils.chooseClosestSize(sizes, targetSize.x, targetSize.y);
		}

		parameters.setPreviewSize(selectedSize.width, selectedSize.height);
		parameters.setRecordingHint(true);

		// A size the camera refuses fails here; the camera is released, so a later open can take it again.
		try {
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			camera.release();
			camera = null;
			throw e;
		}

		// previewSize is set only after the parameters are accepted, so it reflects the size
		// actually in use.
		previewSize = new Point(selectedSize.width, selectedSize.height);

		opened = true;
	}

	/**
	 * The preview is stopped before release, and each step runs only when its flag is set, so
	 * calling close() repeatedly does nothing after the first call.
	 */
	public synchronized void close() {
		if (previewing) {
			camera.stopPreview();
			previewing = false;
		}
		if (opened) {
			camera.release();
			camera = null;

			previewSize = null;

			opened = false;
		}
	}

	public synchronized void startPreview(SurfaceTexture sf) throws RuntimeException {
		if (previewing) {
			return;
		}

		if (!opened) {
			open();

			if (!opened) {
				throw new RuntimeException("Camera not opened");
			}
		}

		try {
			camera.setPreviewTexture(sf);
			camera.startPreview();
			previewing = true;
		} catch (Exception e) {
			// setPreviewTexture throws a checked IOException; it and any other failure are
			// rethrown unchecked. In that case previewing stays false.
			throw new RuntimeException("Failed to start camera preview", e);
		}
	}
}
