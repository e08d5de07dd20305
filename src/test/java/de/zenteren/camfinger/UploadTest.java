/*
 * Runs uploads through the upload service inside the test and reads the resulting Image rows back
 * through Parse. It checks the stored fields, that uploading the same filename again keeps one
 * row, and that a filename with no file on disk finishes the activity with an error toast.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends AppTest {

    /**
     * Writes a five-byte file that starts with the JPEG marker bytes 0xFF 0xD8, or only builds a
     * path without creating a file. It then starts the upload and runs the service intent it
     * queued, and returns the file so callers can check it was removed.
     */
    private File upload(String filename, boolean withFile) throws Exception {
        File file = withFile ? photoFile(filename, new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3})
                : new File(app.getFilesDir(), filename);
        activity.startImageUpload(filename);
        runUpload(nextStartedService());
        return file;
    }

    private static List<ParseObject> imageRows(String filename) throws Exception {
        return ParseQuery.getQuery("Image").whereEqualTo("filename", filename).find();
    }

    @Test
    public void uploadStoresFileAndImageRowReusesAnExistingRowAndFinishesOnALostFile() throws Exception {
        start();
        awaitLogin();
        String name = "F" + TestApp.ANDROID_ID + "_upload.jpg";
        assertFalse(upload(name, true).exists());
        ParseObject row = imageRows(name).get(0);
        assertTrue(row.getBoolean("trainingData"));
        // Five bytes, matching the payload written by upload.
        assertEquals(5, row.getParseFile("data").getData().length);
        assertEquals(ParseUser.getCurrentUser().getObjectId(), row.getParseUser("user").getObjectId());
        assertEquals(Prefs.getInstance().getCameraWidth(), row.getInt("width"));
        assertEquals(Prefs.getInstance().getCameraHeight(), row.getInt("height"));
        assertTrue(row.getBoolean("autofocus"));
        await("upload done", () -> actions(Action.Type.IMAGE_UPLOAD_DONE).filter(a -> name.equals(a.filename)).count() == 1);

        assertFalse(upload(name, true).exists());
        // The second upload reuses the row found by filename rather than adding one.
        assertEquals(1, imageRows(name).size());
        await("second upload done", () -> actions(Action.Type.IMAGE_UPLOAD_DONE).filter(a -> name.equals(a.filename)).count() == 2);

        upload("F" + TestApp.ANDROID_ID + "_lost.jpg", false);
        await("finish", () -> activity.isFinishing());
        assertEquals("Something went terribly wrong. We are sorry but you might have to clear data and start over. :/",
                ShadowToast.getTextOfLatestToast());
    }
}
