/*
 * Runs the whole training flow and checks that the server's pattern, recorded as a PATTERN_DONE
 * action, was built from 20 images and belongs to the logged-in user.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

public class PatternTest extends AppTest {

    @Test
    public void afterTwentyUploadsTheServersPatternIsRecorded() throws Exception {
        takeAndUploadTrainingPhotos();
        await("pattern", () -> actions(Action.Type.PATTERN_DONE).exist());
        JSONObject pattern = actions(Action.Type.PATTERN_DONE).getElements().get(0).pattern;
        assertEquals(20, pattern.getInt("imageCount"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), pattern.getJSONObject("user").getString("objectId"));
    }
}
