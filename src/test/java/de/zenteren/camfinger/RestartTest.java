/*
 * Stores a started pattern and 20 taken and uploaded photos in prefs before the activity starts.
 * The new activity must show index.html, and once both pages load, the last photo must be replayed
 * to the button page and the finished pattern to the main page.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

public class RestartTest extends AppTest {

    @Test
    public void storedActionsReplayPatternViewReturnsAndPollsResume() throws Exception {
        awaitLogin();
        ParseObject pattern = new ParseObject("Pattern");
        pattern.put("user", ParseUser.getCurrentUser());
        pattern.save();
        // Written as raw JSON so that the list holds a pattern started for 20 images before any
        // photo action exists.
        Prefs.getInstance().put(Prefs.ACTION_LIST, "[{\"id\":0,\"type\":\"PATTERN_STARTED\",\"patternImageCount\":20},{\"id\":1}]");
        Action photo = null;
        for (int i = 0; i < 20; i++) {
            photo = Action.doneTakingPhoto("F" + i + ".jpg").saveToPrefs();
            Action.doneUploadingImage(new JSONObject().put("filename", photo.filename)).saveToPrefs();
        }

        start();
        assertEquals(HTML + "index.html", lastUrl(activity.mainJsWebView));
        assertTrue(actions(Action.Type.PATTERN_STARTED).exist());
        pageLoaded(activity.buttonWebView);
        pageLoaded(activity.mainJsWebView);
        await("pattern", () -> actions(Action.Type.PATTERN_DONE).exist());
        // The button page's last script is the replay of the 20th photo's action.
        assertEquals("onAction(" + photo.toJSONObject() + ")", lastJs(activity.buttonWebView));
        await("pattern on the page", () -> ("onAction(" + actions(Action.Type.PATTERN_DONE).getElements().get(0).toJSONObject() + ")")
                .equals(lastJs(activity.mainJsWebView)));
    }
}
