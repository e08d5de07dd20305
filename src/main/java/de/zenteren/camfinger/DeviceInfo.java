/*
 * Collects the phone's build facts from android.os.Build into a new map of string keys to string
 * values, which RegisterTest compares field by field with the user stored on the backend.
 */
package de.zenteren.camfinger;

import android.os.Build;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * This phone's make, model and OS facts, stored on the user at sign-up.
 */
public class DeviceInfo {

    @NonNull
    public Map<String, String> getAll() {
        final Map<String, String> info = new HashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("device", Build.DEVICE);
        info.put("product", Build.PRODUCT);
        info.put("osVersion", Build.VERSION.RELEASE);
        // SDK_INT is an int, so it is turned into text to fit the all-string map.
        info.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        return info;
    }
}
