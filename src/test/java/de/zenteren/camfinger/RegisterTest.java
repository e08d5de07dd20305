/*
 * Checks that the first start signs the phone up with TestApp.ANDROID_ID as username and the
 * device facts as user fields, and that another start logs back in as that same single user.
 */
package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Map;

import org.junit.Test;

public class RegisterTest extends AppTest {

    @Test
    public void newPhoneSignsUpAndKnownPhoneLogsIn() throws Exception {
        awaitLogin();
        String userId = ParseUser.getCurrentUser().getObjectId();
        ParseUser stored = ParseUser.getQuery().whereEqualTo("username", TestApp.ANDROID_ID).getFirst();
        assertEquals(userId, stored.getObjectId());
        assertEquals("Android", stored.getString("os"));
        for (Map.Entry<String, String> info : new DeviceInfo().getAll().entrySet()) {
            assertEquals(info.getValue(), stored.getString(info.getKey()));
        }

        ParseUser.logOut();
        try {
            // A password made of salt and the reversed id must be refused with OBJECT_NOT_FOUND.
            ParseUser.logIn(TestApp.ANDROID_ID, "salt" + ((CamFingerApp) app).reverse(TestApp.ANDROID_ID));
            fail("the password follows from the username");
        } catch (ParseException e) {
            assertEquals(ParseException.OBJECT_NOT_FOUND, e.getCode());
        }
        // Runs the app's start-up again; it must log in as the old user rather than sign up a
        // second one.
        app.onCreate();
        awaitLogin();
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());
        assertEquals(1, ParseUser.getQuery().whereEqualTo("username", TestApp.ANDROID_ID).count());
    }
}
