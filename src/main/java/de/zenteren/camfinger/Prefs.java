/*
 * Keeps the app's persistent settings, counters and action log in one Tray preferences module,
 * reached through a single eagerly created instance. The action log is stored as one JSON array
 * string and parsed into an in-memory list on first read. insertAction appends to that list and
 * writes the whole array back. Access to the action list is serialized on the ACTION_LIST
 * constant, while the counters' read-modify-write methods lock the instance.
 */
package de.zenteren.camfinger;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.grandcentrix.tray.TrayPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class Prefs extends TrayPreferences {
    private static final String TAG = "Prefs";
    public static final String LAST_OPENED_TIMESTAMP = "LAST_OPENED_TIMESTAMP";
    public static final String IS_LEARNING = "IS_LEARNING";
    public static final String HAS_SEEN_TUTORIAL = "HAS_SEEN_TUTORIAL";
    public static final String ACTION_LIST = "ACTION_LIST";
    public static final String UPLOAD_COUNT = "UPLOAD_COUNT";
    /**
     * Null until the first successful parse; after that it is the very list getActions returns, so
     * insertAction's add is also seen by callers already holding it.
     */
    private List<Action> actionCache = null;
    /**
     * Built during class initialization, so CamFingerApp's context must already be available when
     * Prefs is first touched.
     */
    private static Prefs ourInstance = new Prefs();

    public static Prefs getInstance() {
        return ourInstance;
    }

    private Prefs() {
        super(CamFingerApp.getContext(), "Prefs", 1);
    }

    private void setLastOpenedTimestamp(long lastOpenedTimestamp) {
        put(LAST_OPENED_TIMESTAMP, lastOpenedTimestamp);
    }

    public List<Action> getActions() {
        // The lock is the constant string, also taken by insertAction, so reading and appending
        // the list don't interleave.
        synchronized (ACTION_LIST) {
            if (this.actionCache == null) {
                try {
                    String actionStr = getString(ACTION_LIST, "[]");
                    JSONArray actions = new JSONArray(actionStr);
                    ArrayList<Action> actionList = new ArrayList<>();
                    // An entry that can't be read is skipped, so it can't take the others with it.
                    for (int i = 0; i < actions.length(); i++) {
                        try {
                            Action a = new Action(actions.getJSONObject(i));
                            actionList.add(a);
                        } catch (JSONException e) {
                            Log.e(TAG, "Skipping action " + i + " that can't be deserialized", e);
                        }
                    }
                    return this.actionCache = actionList;
                } catch (JSONException e) {
                    Log.e(TAG, "Error deserializing actions", e);
                }
                // If the list itself can't be parsed, nothing is cached, so the next call tries
                // deserializing again.
                return new ArrayList<>();
            } else {
                return this.actionCache;
            }
        }
    }

    public int getCameraHeight() {
        // -1 means no camera size has been stored yet.
        return getInt("CAMERA_HEIGHT", -1);
    }

    public int getCameraWidth() {
        return getInt("CAMERA_WIDTH", -1);
    }

    public String getDeviceId() {
        return getString("DEVICE_ID", null);
    }

    public long getLastOpenedTimestamp() {
        return getLong(LAST_OPENED_TIMESTAMP, -1);
    }

    public synchronized int getTakenPhotos() {
        return getInt("TAKEN_PHOTOS", 0);
    }

    public synchronized int getUploadCount() {
        return getInt(UPLOAD_COUNT, 0);
    }

    public boolean hasSeenTutorial() {
        return getBoolean(HAS_SEEN_TUTORIAL, false);
    }

    public synchronized void increaseTakenPhotos() {
        increaseTakenPhotos(1);
    }

    /**
     * Reading and writing under the instance lock keeps two concurrent increments from reading the
     * same old value; with 3 stored, increments of 1 and 2 end at 6.
     */
    public synchronized void increaseTakenPhotos(int howMuch) {
        setTakenPhotos(getTakenPhotos() + howMuch);
    }

    public synchronized void increaseUploadCount() {
        increaseUploadCount(1);
    }

    public synchronized void increaseUploadCount(int amount) {
        setUploadCount(getUploadCount() + amount);
    }

    public Action insertAction(Action action) {
        Log.d(TAG, "Adding new action " + action);
        synchronized (ACTION_LIST) {
            // The cached list itself is extended, so the cache holds the new action without a
            // re-parse.
            List<Action> actions = getActions();
            actions.add(action);
            JSONArray jActions = new JSONArray();
            for (Action a : actions) {
                jActions.put(a.toJSONObject());
            }

            // The whole list is rewritten on each insert, so the stored string matches the cache
            // including this action.
            put(ACTION_LIST, jActions.toString());
        }
        return action;
    }


    public boolean isCaptureFinished() {
        // Compares photos taken, not uploads, against the training count.
        return getTakenPhotos() >= MainActivity.TRAINING_IMAGE_COUNT;
    }

    public void setCameraHeight(int height) {
        put("CAMERA_HEIGHT", height);
    }

    public void setCameraWidth(int width) {
        put("CAMERA_WIDTH", width);
    }

    public void setDeviceId(String deviceId) {
        put("DEVICE_ID", deviceId);
    }

    public void setLastOpenedTimestamp() {
        setLastOpenedTimestamp(new Date().getTime());
    }

    public void setLastUploadUrl(String parseFileUrl) {
        put("LAST_UPLOAD_URL", parseFileUrl);
    }

    public void setSeenTutorial() {
        put(HAS_SEEN_TUTORIAL, true);
    }

    public synchronized void setTakenPhotos(int count) {
        put("TAKEN_PHOTOS", count);
    }

    public synchronized void setUploadCount(int uploadCount) {
        put(UPLOAD_COUNT, uploadCount);
    }
}
