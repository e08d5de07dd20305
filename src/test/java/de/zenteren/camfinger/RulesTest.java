/*
 * Rules of the action list, its storage, filenames and the login check, run without the backend.
 * Actions are selected by type, by the first occurrence of a value, by a predicate and by position
 * around an id. A stored action must survive a JSON round trip and land at the end of the cached
 * list in prefs. Filenames keep letters, digits, underscore, dash and dot behind a leading F.
 * Login needs a processed result with at least MIN_PCE, and a success records its id so that only
 * newer results may log in afterwards.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.zenteren.camfinger.Action.Type;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTest {

    /**
     * Sets only id, type, image and filename; -1 is the pattern image count, the same value
     * fromJson gives when that field is absent.
     */
    private static Action action(int id, Type type, String filename, JSONObject image) {
        return new Action(id, type, image, null, null, null, filename, -1);
    }

    /**
     * Reduces a selection to its ids in order, so each assertion compares plain lists.
     */
    private static List<Integer> ids(Actions actions) {
        return actions.map(a -> a.id);
    }

    private static Action processed(int id, int pce) throws Exception {
        return action(id, Type.IMAGE_PROCESSING_DONE, "F.jpg", new JSONObject().put("userPatternPCE", pce));
    }

    @Test
    public void actionsSelectByTypeUniqueValueFilterAndId() {
        Actions all = Actions.from(Arrays.asList(action(1, Type.IMAGE_UPLOADING, "a", null),
                action(2, Type.IMAGE_UPLOAD_DONE, "a", null), action(3, Type.IMAGE_UPLOADING, "b", null),
                action(4, Type.IMAGE_UPLOADING, "a", null)));
        assertEquals(Arrays.asList(1, 3, 4), ids(all.ofType(Type.IMAGE_UPLOADING)));
        assertFalse(all.ofType(Type.PATTERN_DONE).exist());
        // unique keeps the first action for each filename, so 4, with filename a again, is
        // dropped.
        assertEquals(Arrays.asList(1, 3), ids(all.ofType(Type.IMAGE_UPLOADING).unique(a -> a.filename)));
        assertEquals(Arrays.asList(3), ids(all.filter(a -> "b".equals(a.filename))));
        // before and after both leave out the action with the given id itself.
        assertEquals(Arrays.asList(1, 2), ids(all.before(3)));
        assertEquals(Arrays.asList(4), ids(all.after(3)));
    }

    @Test
    public void storedActionsRoundTripThroughJsonAndPrefs() throws Exception {
        Actions before = Actions.fromPrefs();
        // A second fromPrefs returns the same cached object.
        assertSame(before, Actions.fromPrefs());
        Action stored = new Action.Builder().setType(Type.IMAGE_PROCESSING_DONE).setFilename("F.jpg")
                .setImage(new JSONObject().put("userPatternPCE", 42)).setPatternImageCount(20).build().saveToPrefs();
        Action copy = Action.fromJson(stored.toJson());
        assertEquals(stored.id, copy.id);
        assertEquals(stored.type, copy.type);
        assertEquals("F.jpg", copy.filename);
        assertEquals(42, copy.image.getInt("userPatternPCE"));
        assertEquals(20, copy.patternImageCount);
        // A missing patternImageCount reads as -1.
        assertEquals(-1, Action.fromJson(new JSONObject().put("id", 1).put("type", "PATTERN_DONE").toString()).patternImageCount);

        Actions after = Actions.fromPrefs();
        assertEquals(before.count() + 1, after.count());
        // The very object saved is appended to the cached list at its old end.
        assertSame(stored, after.getElements().get(before.count()));
        // The list in prefs ends with the same JSON text as the stored action.
        JSONArray saved = new JSONArray(Prefs.getInstance().getString(Prefs.ACTION_LIST, "[]"));
        assertEquals(stored.toJson(), saved.getJSONObject(saved.length() - 1).toString());
    }

    @Test
    public void filenamesKeepOnlySafeCharactersBehindAnF() {
        // Space and colon are dropped and F is put in front: "id 7:x.jpg" becomes "Fid7x.jpg".
        assertEquals("Fid7x.jpg", MainActivity.escapeStringAsFilename("id 7:x.jpg"));
        // Slash, backslash and the non-ASCII ü are dropped too.
        assertEquals("Fa_b-c.d", MainActivity.escapeStringAsFilename("a_b-c.d/\\ü"));
    }

    @Test
    public void loginNeedsEnoughPceFromAResultNewerThanTheLastLogin() throws Exception {
        assertFalse(Security.isPceEnough(processed(100, Security.MIN_PCE - 1)));
        // An image with no userPatternPCE at all is not enough.
        assertFalse(Security.isPceEnough(action(100, Type.IMAGE_PROCESSING_DONE, "F.jpg", new JSONObject())));
        // Only IMAGE_PROCESSING_DONE counts; a score of 50 on an upload action is rejected.
        assertFalse(Security.isPceEnough(action(100, Type.IMAGE_UPLOAD_DONE, "F.jpg", processed(0, 50).image)));
        assertFalse(Security.tryLogin(processed(100, Security.MIN_PCE - 1)));

        assertTrue(Security.tryLogin(processed(101, Security.MIN_PCE)));
        // A successful login keeps its action id both in memory and under LAST_LOGIN_ID in prefs.
        assertEquals(101, Security.getLastLoginId());
        assertEquals(101, Prefs.getInstance().getInt("LAST_LOGIN_ID", 0));
        // Result 101 cannot log in a second time.
        assertFalse(Security.tryLogin(processed(101, 50)));
        // mayLogIn refuses 90, older than the last login 101, and accepts 102.
        assertFalse(Security.mayLogIn(processed(90, 50)));
        assertTrue(Security.mayLogIn(processed(102, 50)));
    }
}
