/*
 * Reacts on the main thread to each Action posted on the EventBus, moving the upload, login and
 * pattern flow of the activity it was built with forward, then hands every action to the main web
 * view. Counts are rebuilt from the actions stored in Prefs on each event. Waiting on server
 * results is left to the ParseAwaiter singleton, whose results come back later as new actions. The
 * constructor registers the instance, and stop must be called to unregister it and drop the
 * activity reference.
 */
package de.zenteren.camfinger;

import android.util.Log;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class MainActor {
    private static final String TAG = "MainActor";
    /**
     * Set to null by stop; act checks it first, so an event delivered after stop is dropped
     * instead of touching a finished activity.
     */
    private MainActivity activity;
    private Prefs prefs;

    public MainActor(MainActivity activity) {
        this.activity = activity;
        prefs = Prefs.getInstance();
        EventBus.getDefault().register(this);
    }

    /**
     * Polling for the user's pattern starts only when no PATTERN_DONE action is stored, so a
     * pattern already received is not requested again.
     */
    private void getPattern() {
        if (Actions.fromPrefs().ofType(Action.Type.PATTERN_DONE).exist()) {
            Log.d(TAG, "Already got a pattern.");
        } else {
            ParseAwaiter.getInstance().awaitPattern();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void act(Action action) throws JSONException {
        if (activity == null) {
            Log.e(TAG, "Already stopped");
            return;
        }

        Log.d(TAG, "Acting upon " + action);
        JsWebView mainWebView = activity.mainJsWebView;

        switch (action.type) {
            case IMAGE_PROCESSING_DONE:
                // Only an action newer than the last successful login counts, so an already used
                // processing result can't log in a second time.
                if (Security.loggingIn && action.id > Security.getLastLoginId()) {
                    if (Security.tryLogin(action)) {
                        activity.hideLoginProgressDialog();
                        activity.showPatternView();
                    } else {
                        final String msg = "Login failed. PCE: " + action.image.getString("userPatternPCE") + "  Please try again.";
                        MainActivity.finish(activity, msg);
                    }
                }
                break;
            case IMAGE_UPLOADING:
                // Counts distinct filenames among earlier stored uploading actions and adds one
                // for this action; with two earlier entries for one file and one for another, the
                // count is 3.
                int uploadingCount = Actions.fromPrefs().ofType(Action.Type.IMAGE_UPLOADING).unique(a -> a.filename).filter(a -> a.id < action.id).count() + 1;
                if (uploadingCount >= MainActivity.TRAINING_IMAGE_COUNT) {
                    activity.showPatternView();
                    // Login starts only once more than the training count has been uploaded, and
                    // only for an image whose processing result hasn't been stored yet.
                    if (uploadingCount > MainActivity.TRAINING_IMAGE_COUNT
                            && !Security.isLoggedIn()
                            && action.id > Security.getLastLoginId()
                            && !Actions.fromPrefs().ofType(Action.Type.IMAGE_PROCESSING_DONE).filter(a -> action.filename.equals(a.filename)).exist()) {
                        Security.loggingIn = true;
                        Toast.makeText(activity.getApplicationContext(), "Please be patient.", Toast.LENGTH_LONG).show();
                    } else if (!Security.isLoggedIn()) {
                        Toast.makeText(CamFingerApp.getContext(), "Upload image to log in.", Toast.LENGTH_LONG).show();
                    }
                }
                activity.buttonWebView.runAction(action);
                break;
            case IMAGE_UPLOAD_DONE:
                int imageUploadDoneCount = Actions.fromPrefs().ofType(Action.Type.IMAGE_UPLOAD_DONE).unique(a -> a.filename).filter(a -> a.id < action.id).count() + 1;
                Log.d(TAG, "Uploadeded " + imageUploadDoneCount + " Images");
                if (imageUploadDoneCount >= MainActivity.TRAINING_IMAGE_COUNT) {
                    getPattern();
                    if (imageUploadDoneCount > MainActivity.TRAINING_IMAGE_COUNT
                                    && !Actions.fromPrefs().ofType(Action.Type.IMAGE_PROCESSING_DONE).filter(a -> action.filename != null && action.filename.equals(a.filename)).exist()) {
                        ParseAwaiter.getInstance().awaitImageProcessingDone(action.image);
                        if (Security.loggingIn) {
                            activity.showLoginProgressDialog();
                        }
                    }
                }
                break;
            case PATTERN_STARTED:
                Log.d(TAG, "finishedTutorial called");
                // Camera start, web view fade and navigation run as one chain, so navigation
                // happens only after the camera is ready and the fade has run.
                if (!"patternview".equals(activity.displayed)) {
                    mainWebView.startLoading();
                    activity
                            .initCamera(true)
                            .continueWith(t -> mainWebView.animate(1, 0, MainActivity.ANIMATION_TIME))
                            .continueWithTask(t -> activity.navigateWebView("patternview"));
                }
                break;
            case PATTERN_DONE:
                break;
            case RANDOM_IMAGE_FOR_PATTERN_QUEUED:
            case RANDOM_PATTERN_FOR_IMAGE_QUEUED:
                String id = action.job.getString("objectId");
                // If the comparison for this job is already stored, polling is skipped and the
                // action is forwarded before returning, so it isn't forwarded twice.
                for (Action a : Prefs.getInstance().getActions()) {
                    if (Action.Type.RANDOM_COMPARISON_FINISHED.equals(a.type)
                            && id.equals(a.job.getString("objectId"))) {
                        Log.d(TAG, "Already got job response for " + id);
                        mainWebView.runAction(action);
                        return;
                    }
                }
                ParseAwaiter.getInstance().awaitComparisonResult(id);
                break;
            case RANDOM_COMPARISON_FINISHED:
                break;
            default:
                Log.e(TAG, "Unknown action type: " + action.type);
                break;
        }

        // Every other case, including unknown types, reaches this forward.
        mainWebView.runAction(action);
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
        activity = null;
    }
}
