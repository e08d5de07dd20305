/*
 * Opens the camera when constructed, chooses autofocus and the largest picture size, records the
 * size in Prefs, and turns the preview to match the display. It registers itself as its surface's
 * callback, and surfaceCreated then attaches the camera to the surface and starts the preview; the
 * other two callbacks do nothing.
 */
package de.zenteren.camfinger;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * The back camera's live preview. The camera is opened with the view; the preview starts once its
 * surface exists.
 */
public class LiveView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "LiveView";
    Camera camera;
    /**
     * Degrees the preview is turned clockwise to stand upright on the display.
     */
    int rotation;

    public LiveView(Context context) {
        super(context);
        // Camera.open() with no id opens the first back-facing camera.
        camera = Camera.open();

        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        Camera.Size largest = null;
        // Keeps the size with the most pixels; on a tie the first listed stays, since the
        // comparison is strict. For example, 4000x3000 (12,000,000) beats 4608x2592 (11,943,936).
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        if (largest != null) {
            parameters.setPictureSize(largest.width, largest.height);
        }
        camera.setParameters(parameters);
        // Read back after setParameters, so Prefs gets the size the camera actually uses, which is
        // its default when no size was listed.
        Camera.Size pictureSize = camera.getParameters().getPictureSize();
        Prefs.getInstance().setCameraWidth(pictureSize.width);
        Prefs.getInstance().setCameraHeight(pictureSize.height);

        // getRotation gives ROTATION_0 to ROTATION_270 as 0 to 3, so times 90 is degrees.
        int displayDegrees = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // Adding 360 keeps the difference non-negative before the modulo; a sensor at 90 with the
        // display at 270 gives (90 - 270 + 360) % 360 = 180.
        rotation = (backCameraOrientation() - displayDegrees + 360) % 360;
        camera.setDisplayOrientation(rotation);

        getHolder().addCallback(this);
    }

    /**
     * Mounting angle of the first back-facing camera, or 0 when none is found.
     */
    private static int backCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return info.orientation;
            }
        }
        return 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The surface must exist before it can show the preview, which is why this waits for
            // the callback instead of running in the constructor.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Error starting the camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
