/*
 * Drives photo capture end to end. The camera is released on pause and rebuilt on resume, and two
 * button presses give eight uploads whose names, files and service intents are checked. Three more
 * presses reach twenty images, after which capture is marked finished and the pattern page is
 * shown.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TrainingPhotosTest extends AppTest {

    @Test
    public void captureTakesBurstsOfFourUntilTwentyThenShowsThePatternView() throws Exception {
        start();
        startCamera();
        Camera camera = activity.preview.camera;
        // Pausing must release the camera, so resume waits for a new preview before any capture.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        await("camera again", () -> activity.preview != null);
        MainActivity.JsCallbacks button = page(activity.buttonWebView);
        button.capture();
        button.capture();
        // Each press yields a burst of four photos, so two presses give eight.
        await("two bursts", () -> actions(Action.Type.IMAGE_UPLOADING).count() == 8);

        Map<String, Boolean> uploads = new HashMap<>();
        // Drains every started service intent into pairs of filename and training flag; a missing
        // flag reads as false and fails the check below.
        for (Intent upload = nextStartedService(); upload != null; upload = nextStartedService()) {
            uploads.put(upload.getStringExtra(UploadService.EXTRA_FILENAME), upload.getBooleanExtra(UploadService.EXTRA_TRAINING_DATA, false));
        }
        List<Action> photos = actions(Action.Type.IMAGE_UPLOADING).getElements();
        for (int i = 0; i < 8; i++) {
            String name = photos.get(i).filename;
            // The first number counts across bursts and the second is the position within the
            // burst, e.g. i = 5 gives _5-1_.
            assertTrue(name, name.matches("F" + TestApp.ANDROID_ID + "_" + i + "-" + (i % 4) + "_[0-9_-]+\\.jpg"));
            assertTrue(new File(app.getFilesDir(), name).length() > 0);
            assertTrue(uploads.get(name));
        }
        assertEquals(8, uploads.size());

        for (int i = 0; i < 3; i++) {
            button.capture();
        }
        await("pattern view", () -> activity.mainJsWebView.getVisibility() == View.VISIBLE);
        // Eight photos plus three bursts of four equals twenty.
        assertEquals(20, actions(Action.Type.IMAGE_UPLOADING).count());
        assertTrue(Prefs.getInstance().isCaptureFinished());
        assertEquals(View.GONE, activity.findViewById(R.id.photoOverlayText).getVisibility());
        assertEquals(HTML + "index.html", lastUrl(activity.mainJsWebView));
    }
}
