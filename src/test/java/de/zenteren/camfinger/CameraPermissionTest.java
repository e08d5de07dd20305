/*
 * Drives the camera permission request through the page's initCamera callback and gives the
 * activity each possible answer. askForCamera starts the activity, waits for a request and checks
 * that it is for CAMERA. A grant must put a LiveView as the preview frame's first child; a refusal
 * must show a toast and finish the activity.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CameraPermissionTest extends AppTest {

    private void askForCamera() throws InterruptedException {
        start();
        page(activity.mainJsWebView).initCamera();
        await("permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void grantedStartsThePreview() throws Exception {
        askForCamera();
        // Calls the result handler directly, taking the place of the system dialog.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0) instanceof LiveView);
    }

    @Test
    public void refusedShowsTheMessageAndFinishes() throws Exception {
        askForCamera();
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals("This app needs to access the camera to function. Thank you anyway. :)", ShadowToast.getTextOfLatestToast());
    }
}
