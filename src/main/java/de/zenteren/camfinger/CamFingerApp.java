/*
 * This Application subclass initializes Parse, keeps the application Context for static access,
 * and makes sure a Parse user exists for this device. The username is the device id cached in
 * Prefs, and the password is a random secret also kept in Prefs. On start it either reports an
 * already authenticated user to MainActivity, or looks up the device id and then signs up or logs
 * in. The flow ends in MainActivity.loginFinished on success, or in MainActivity.finish with a
 * message on failure.
 */
package de.zenteren.camfinger;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.parse.Parse;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;

public class CamFingerApp extends Application {

    @NonNull
    private static final String APP_ID = "YOUR_PARSE_APP_ID";
    @NonNull
    private static final String CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
    @NonNull
    private static final String TAG = "CamFingerApp";

    /**
     * Assigned in onCreate, so getContext returns null before that runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * Wraps the callback-based signUpInBackground in a TaskCompletionSource so it can be chained
     * like logInInBackground. The new user gets every DeviceInfo entry as a field, plus
     * os=Android.
     */
    private Task<ParseUser> signup() {
        final TaskCompletionSource<ParseUser> signupCompletionSource = new TaskCompletionSource<>();
        // signup
        ParseUser user = new ParseUser();
        user.setUsername(getOrCreateDeviceId());
        user.setPassword(getPassword());
        for (Map.Entry<String, String> e : new DeviceInfo().getAll().entrySet()) {
            user.put(e.getKey(), e.getValue());
        }
        user.put("os", "Android");

        user.signUpInBackground(e -> {
            if (e != null) {
                // error
                Log.e(TAG, "an Error occured", e);
                signupCompletionSource.setError(e);
            } else {
                Log.d(TAG, "Done");
                signupCompletionSource.setResult(user);
            }
        });
        return signupCompletionSource.getTask();
    }

    /**
     * Returns the characters in reverse order, e.g. "abc" gives "cba".
     */
    @NonNull
    public String reverse(@NonNull final String str) {
        return new StringBuilder(str).reverse().toString();
    }

    /**
     * Synchronized so two threads cannot both find no id and write different ones. The
     * DeviceIdGenerator value is stored once and read back from Prefs afterwards.
     */
    @AnyThread
    public synchronized String getOrCreateDeviceId() {
        // if there's no deviceId in prefs, generate a new one
        if (Prefs.getInstance().getDeviceId() == null) {
            // get id
            final DeviceIdGenerator dIdGen = new DeviceIdGenerator(this);
            // save id
            Prefs.getInstance().setDeviceId(dIdGen.getDeviceId());
        }
        // return saved id
        return Prefs.getInstance().getDeviceId();
    }

    /**
     * A random secret made once and kept on this phone; the username is the device id, which
     * others can know, so the password is not derived from it.
     */
    @NonNull
    public synchronized String getPassword() {
        // 130 random bits written in base 32 give at most 26 characters. The secret is made only
        // when no PASSWORD is stored, under the same lock as getOrCreateDeviceId.
        if (Prefs.getInstance().getString("PASSWORD", null) == null) {
            Prefs.getInstance().put("PASSWORD", new BigInteger(130, new SecureRandom()).toString(32));
        }
        return Prefs.getInstance().getString("PASSWORD", null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so static callers reached from the later login steps get a non-null context.
        context = getApplicationContext();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .clientKey(CLIENT_KEY)
                .applicationId(APP_ID)
                .server(getString(R.string.parse_server))
                .build()
        );

        // already logged in?
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated()) {
            Log.d(TAG, "Already logged in: " + ParseUser.getCurrentUser());
            MainActivity.loginFinished(this);
        } else if (ParseUser.getCurrentUser() != null) {
            Log.d(TAG, "ParseUser was still logged in");
        } else {
            // not authenticated, login/signup
            Log.d(TAG, "Not authenticated. Logging in.");

            // either login or signup
            ParseQuery<ParseUser> existingUserQuery = ParseUser.getQuery();
            existingUserQuery.whereEqualTo("username", getOrCreateDeviceId());
            existingUserQuery.getFirstInBackground().continueWithTask(t -> {
                // A null result means no account was found for this device id, so signup runs; a
                // failed query task also yields null here, because this continuation runs either
                // way. Otherwise the code logs in with the device id and the stored password.
                if (t.getResult() == null) {
                    // no previous user found. Signup NOW
                    return signup();
                }
                // previous user found, let's login
                return ParseUser.logInInBackground(getOrCreateDeviceId(), getPassword());
            })
            .continueWith(t -> {
                // An error from signup or login ends here, and MainActivity.finish receives the
                // message shown to the user; success calls loginFinished.
                if (t.getError() != null) {
                    Log.e(TAG, "An error occured logging in", t.getError());
                    MainActivity.finish(this, "Error signing up :( - Make sure you're connected and try again.");
                } else {
                    Log.d(TAG, "Logged in successfullly: " + t.getResult());
                    MainActivity.loginFinished(this);
                }
                return null;
            });
        }
    }

}
