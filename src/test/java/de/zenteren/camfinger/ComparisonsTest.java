/*
 * Sets up two users, each with one image and one pattern on the backend, then asks the page's
 * callbacks to queue one random comparison of each kind for the current user. Both must finish
 * with a pce of 0 against the other user, and each kind must be queued once. The second half acts
 * on the queued action again after the page loads and expects the page to get it as onAction, with
 * no second finished comparison.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

public class ComparisonsTest extends AppTest {

    /**
     * Saves a row owned by the current user; with a filename it is an image that is not training
     * data, without one it is a bare row such as a pattern.
     */
    private static ParseObject row(String className, String filename) throws Exception {
        ParseObject row = new ParseObject(className);
        row.put("user", ParseUser.getCurrentUser());
        if (filename != null) {
            row.put("filename", filename);
            row.put("trainingData", false);
        }
        row.save();
        return row;
    }

    @Test
    public void queuedComparisonsFinishAndAFinishedJobIsHandedOnWithoutPolling() throws Exception {
        start();
        awaitLogin();
        // The session token is kept so the test can switch back with become, because signUp makes
        // the other user current.
        String mine = ParseUser.getCurrentUser().getSessionToken();
        String image = "F" + TestApp.ANDROID_ID + "_own.jpg";
        row("Image", image);
        ParseObject pattern = row("Pattern", null);
        ParseUser other = new ParseUser();
        other.setUsername("other" + TestApp.ANDROID_ID);
        other.setPassword("other");
        other.signUp();
        // Saved while the other user is current, so this image and the next pattern belong to that
        // user.
        row("Image", "F" + other.getUsername() + "_own.jpg");
        row("Pattern", null);
        ParseUser.become(mine);

        page(activity.mainJsWebView).queueRandomPatternForImage(image);
        page(activity.mainJsWebView).queueRandomImageForPattern(pattern.getObjectId());
        await("comparisons", () -> actions(Action.Type.RANDOM_COMPARISON_FINISHED).count() == 2);
        assertEquals(1, actions(Action.Type.RANDOM_PATTERN_FOR_IMAGE_QUEUED).count());
        assertEquals(1, actions(Action.Type.RANDOM_IMAGE_FOR_PATTERN_QUEUED).count());
        for (Action finished : actions(Action.Type.RANDOM_COMPARISON_FINISHED).getElements()) {
            assertEquals(0, finished.job.getJSONObject("comparison").getInt("pce"));
            assertNotEquals(ParseUser.getCurrentUser().getObjectId(), finished.job.getJSONObject("otherUser").getString("objectId"));
        }

        // Marks the page loaded so the onAction call below is not held back waiting for it.
        pageLoaded(activity.mainJsWebView);
        runFor(1000);
        Action queued = actions(Action.Type.RANDOM_PATTERN_FOR_IMAGE_QUEUED).getElements().get(0);
        queued.act();
        runFor(2000);
        assertEquals("onAction(" + queued.toJSONObject() + ")", lastJs(activity.mainJsWebView));
        // Still two: acting again handed on the finished job instead of starting a new comparison.
        assertEquals(2, actions(Action.Type.RANDOM_COMPARISON_FINISHED).count());
    }
}
