/*
 * Leaves one photo taken but not uploaded and one fully uploaded, then checks that a new start
 * restarts the upload service only for the pending file.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RestartUploadsTest extends AppTest {

    @Test
    public void unfinishedUploadsRestartWhenTheAppStartsAgain() throws Exception {
        Action.doneTakingPhoto("Fpending.jpg").saveToPrefs();
        Action.doneTakingPhoto("Fdone.jpg").saveToPrefs();
        Action.doneUploadingImage(new JSONObject().put("filename", "Fdone.jpg")).saveToPrefs();

        start();
        List<String> restarted = new ArrayList<>();
        await("restarted upload", () -> {
            Intent upload = nextStartedService();
            if (upload != null) {
                restarted.add(upload.getStringExtra(UploadService.EXTRA_FILENAME));
            }
            return !restarted.isEmpty();
        });
        // Waits a little longer so that a late second restart would still show up.
        Thread.sleep(500);
        assertEquals(null, nextStartedService());
        assertEquals("[Fpending.jpg]", restarted.toString());
    }
}
