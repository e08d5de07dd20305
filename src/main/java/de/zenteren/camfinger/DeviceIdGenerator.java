/*
 * Supplies a device id from ANDROID_ID and caches it in a private SharedPreferences file named
 * deviceId, so later calls skip the settings lookup.
 */
package de.zenteren.camfinger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class DeviceIdGenerator {

    private final Context ctx;

    public DeviceIdGenerator(Context context) {
        this.ctx   = context;
    }

    /**
     * Returns the device id derived from ANDROID_ID.
     */
    @SuppressLint("HardwareIds")
    private String detectDeviceId() {
        // use ANDROID_ID
        return getAndroidId();
    }

    private String getAndroidId() {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private boolean isNonempty(String a) {
        // Accepts only values longer than 6 characters that are not "unknown" in any letter case,
        // so a cached value shorter than 7 characters is detected again.
        return a!=null && !a.isEmpty() && !a.equalsIgnoreCase("unknown") && a.length()>6;
    }

    /**
     * Returns a cached version of the current device id
     */
    public String getDeviceId() {
        SharedPreferences prefs = ctx.getSharedPreferences("deviceId", Context.MODE_PRIVATE);

        String prefDeviceId = prefs.getString("deviceId", "");
        if (isNonempty(prefDeviceId))
            return prefDeviceId;

        // else
        String detectedDeviceId = detectDeviceId();
        // The detected value is stored even when it fails isNonempty; in that case the next call
        // detects it again.
        prefs.edit().putString("deviceId", detectedDeviceId).apply();
        return detectedDeviceId;
    }
}
