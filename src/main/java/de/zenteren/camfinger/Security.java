/*
 * Tracks login state from image processing results: an IMAGE_PROCESSING_DONE action whose
 * userPatternPCE is at least 20 and whose id is newer than the last stored login id logs in and
 * becomes the new last login. With LOGIN_NEEDED false, isLoggedIn returns true whatever loggedIn
 * holds.
 */
package de.zenteren.camfinger;

import android.util.Log;

import org.json.JSONException;

public class Security {
    private static final String TAG = "ContentValues";
    public static final boolean WATCHDOG = false;
    public static final boolean WIPE_ON_WATCHDOG = false;
    public static final boolean LOGIN_NEEDED = false;
    public static final int MIN_PCE = 20;
    private static Prefs prefs = Prefs.getInstance();
    private static boolean loggedIn = false;
    /**
     * -1 marks not yet loaded; the first getLastLoginId reads the stored value, defaulting to 0.
     */
    private static int lastLogin = -1;
    public static boolean loggingIn = false;

    public static int getLastLoginId() {
        if (lastLogin < 0) {
            lastLogin = prefs.getInt("LAST_LOGIN_ID", 0);
        }

        return lastLogin;
    }

    public static boolean isLoggedIn() {
        return !LOGIN_NEEDED || loggedIn;
    }

    /**
     * A missing or non-integer PCE counts as not enough rather than as an error.
     */
    public static boolean isPceEnough(Action a) {
        try {
            return a.type == Action.Type.IMAGE_PROCESSING_DONE && a.image.getInt("userPatternPCE") >= MIN_PCE;
        } catch (JSONException e) {
            Log.w(TAG, "PCE not found in image for action " + a);
            return false;
        }
    }

    public static boolean mayLogIn(Action action) {
        return isPceEnough(action) && action.id > getLastLoginId();
    }

    public static void setLoggedIn(Action action) {
        // Persisting the id keeps an older action from logging in again after a restart.
        prefs.put("LAST_LOGIN_ID", action.id);
        loggingIn = false;
        loggedIn = true;
        lastLogin = action.id;

    }

    public static boolean tryLogin(Action action) {
        if (mayLogIn(action)) {
            setLoggedIn(action);
            return true;
        } else {
            return false;
        }
    }

    public static void wipeOnWatchdogIfRequested() {
        Log.d(TAG, "Not wiping this time. I'll be back.");
    }
}
