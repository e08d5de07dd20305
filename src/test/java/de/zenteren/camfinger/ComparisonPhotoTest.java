/*
 * Follows one photo taken after training. It must become the 21st IMAGE_UPLOADING action with a
 * COMPARISON name, be saved on the backend with trainingData false, and come back as processed
 * with a score of 100.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.parse.ParseQuery;

import org.junit.Test;

public class ComparisonPhotoTest extends AppTest {

    @Test
    public void afterTrainingOnePhotoIsTakenUploadedAsComparisonAndScored() throws Exception {
        takeAndUploadTrainingPhotos();
        page(activity.mainJsWebView).takePhoto();
        await("camera", () -> activity.mainJsWebView.getVisibility() == View.GONE);
        page(activity.buttonWebView).capture();
        // The 20 training photos come first, so the new one is the 21st, found at index 20.
        await("photo", () -> actions(Action.Type.IMAGE_UPLOADING).count() == 21);
        String name = actions(Action.Type.IMAGE_UPLOADING).getElements().get(20).filename;
        assertTrue(name, name.startsWith("F" + TestApp.ANDROID_ID + "_COMPARISON_20_"));

        runStartedUploads();
        // Looked up by filename on the backend: a comparison photo must not count as training
        // data.
        assertFalse(ParseQuery.getQuery("Image").whereEqualTo("filename", name).getFirst().getBoolean("trainingData"));
        await("processing", () -> actions(Action.Type.IMAGE_PROCESSING_DONE).exist());
        Action processed = actions(Action.Type.IMAGE_PROCESSING_DONE).getElements().get(0);
        assertEquals(name, processed.filename);
        assertEquals(100, processed.image.getInt("userPatternPCE"));
    }
}
