/*
 * Deletes the server session so the following backend calls fail. A queued job must then retry
 * with waits of 250, 500 and 1000 ms before giving up with a toast, and an image upload must
 * reschedule itself with a delay that doubles from 1000 to 2000 ms, keep the file, and finish the
 * activity with an error toast.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import bolts.Task;

import com.parse.ParseSession;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RetriesTest extends AppTest {

    @Test
    public void failedSavesRetryWithDoublingDelaysThenGiveUp() throws Exception {
        start();
        awaitLogin();
        Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        session.getResult().delete();

        long started = System.currentTimeMillis();
        page(activity.mainJsWebView).queueRandomPatternForImage("Fany.jpg");
        await("job failure", () -> "Oops, that didn't work. Please make sure you have internet and try again."
                .equals(ShadowToast.getTextOfLatestToast()));
        // At least 250 + 500 + 1000 = 1750 ms must have passed, the sum of the three waits.
        assertTrue(System.currentTimeMillis() - started >= 250 + 500 + 1000);
        assertFalse(actions(Action.Type.RANDOM_PATTERN_FOR_IMAGE_QUEUED).exist());

        File file = photoFile("Fretry.jpg", new byte[]{1, 2, 3});
        activity.startImageUpload(file.getName());
        runUpload(nextStartedService());
        Intent retry = nextStartedService();
        // The first failed run starts a retry intent carrying a 1000 ms delay.
        assertEquals(1000, retry.getIntExtra("EXTRA_DELAY", 0));
        started = System.currentTimeMillis();
        runUpload(retry);
        // The retry waits out its delay before trying again.
        assertTrue(System.currentTimeMillis() - started >= 1000);
        assertEquals(2000, nextStartedService().getIntExtra("EXTRA_DELAY", 0));
        assertTrue(file.exists());
        await("finish", () -> activity.isFinishing());
        assertEquals("Error uploading images :( - Make sure you're connected and try again.", ShadowToast.getTextOfLatestToast());
    }
}
