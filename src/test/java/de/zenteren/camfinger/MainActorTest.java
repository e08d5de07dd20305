/*
 * Feeds photo and upload actions straight to the actor, without camera or upload service. The
 * nineteenth photo must leave the tutorial page, while the twentieth switches to index.html and
 * starts polling for the pattern. A later upload of a non-training image must yield a score, and
 * acting on that upload again must not add a second result.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

public class MainActorTest extends AppTest {

    /**
     * Saves and acts on a taken-photo action and an upload-done action for one filename, which
     * together count as one finished training photo.
     */
    private static void photo(String filename) throws Exception {
        Action.doneTakingPhoto(filename).saveToPrefs().act();
        Action.doneUploadingImage(new JSONObject().put("filename", filename)).saveToPrefs().act();
    }

    @Test
    public void twentyUniquePhotosShowThePatternViewAndPollForPatternThenLaterOnesForTheirScore() throws Exception {
        start();
        awaitLogin();
        ParseObject pattern = new ParseObject("Pattern");
        pattern.put("user", ParseUser.getCurrentUser());
        pattern.save();
        ParseObject image = new ParseObject("Image");
        image.put("user", ParseUser.getCurrentUser());
        image.put("filename", "Fcomparison.jpg");
        image.put("trainingData", false);
        image.save();

        // Starts at 1, so the loop makes one photo fewer than TRAINING_IMAGE_COUNT; with a count
        // of 20 that is F1 to F19.
        for (int i = 1; i < MainActivity.TRAINING_IMAGE_COUNT; i++) {
            photo("F" + i + ".jpg");
        }
        runFor(1000);
        assertEquals(HTML + "tutorial.html", lastUrl(activity.mainJsWebView));
        assertFalse(actions(Action.Type.PATTERN_DONE).exist());

        photo("F20.jpg");
        assertEquals(HTML + "index.html", lastUrl(activity.mainJsWebView));
        await("pattern", () -> actions(Action.Type.PATTERN_DONE).exist());

        Action upload = Action.doneUploadingImage(image).saveToPrefs();
        upload.act();
        await("score", () -> actions(Action.Type.IMAGE_PROCESSING_DONE).exist());
        assertEquals(100, actions(Action.Type.IMAGE_PROCESSING_DONE).getElements().get(0).image.getInt("userPatternPCE"));
        // Acting on the same upload a second time must not score it again.
        upload.act();
        runFor(1000);
        assertEquals(1, actions(Action.Type.IMAGE_PROCESSING_DONE).count());
    }
}
