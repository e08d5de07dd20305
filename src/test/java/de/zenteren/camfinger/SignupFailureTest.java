package de.zenteren.camfinger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The manifest's own CamFingerApp: the host gives no ANDROID_ID, so the phone has no user name.
 */
@Config(application = CamFingerApp.class)
public class SignupFailureTest extends AppTest {

    @Test
    public void failedSignUpFinishesTheActivityWithItsMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        start();
        // The activity finishes asynchronously after sign-up fails, so wait before reading the
        // toast.
        await("finish", () -> activity.isFinishing());
        assertEquals("Error signing up :( - Make sure you're connected and try again.", ShadowToast.getTextOfLatestToast());
    }
}
