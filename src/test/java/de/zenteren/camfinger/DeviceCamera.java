/*
 * Robolectric shadow of android.hardware.Camera that AppTest installs. autoFocus reports success
 * at once, and takePicture calls the shutter callback and then the JPEG callback in the same call,
 * with a freshly encoded 16 by 16 bitmap, so a capture completes without camera hardware.
 */
package de.zenteren.camfinger;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's camera: focuses at once and delivers a real JPEG.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        callback.onAutoFocus(true, camera);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        shutter.onShutter();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The raw callback is never called; only the JPEG bytes, at quality 90, are delivered.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
