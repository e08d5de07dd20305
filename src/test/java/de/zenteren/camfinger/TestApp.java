package de.zenteren.camfinger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import com.parse.ParseReset;

import java.util.UUID;

/**
 * The manifest's CamFingerApp on a phone that has an ANDROID_ID, as a real phone does.
 */
public class TestApp extends CamFingerApp {
    /**
     * Random for each JVM run: "phone" plus 12 hex digits. Filename patterns in the tests embed
     * it.
     */
    static final String ANDROID_ID = "phone" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    @Override
    public void onCreate() {
        // Set before super.onCreate so the app reads it there.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Clears Parse state left by an earlier test so super.onCreate can initialize again.
        ParseReset.destroyIfInitialized();
        super.onCreate();
    }
}
