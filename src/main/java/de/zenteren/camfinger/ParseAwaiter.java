/*
 * Polls the Parse backend until a query returns a row, and turns each result into an Action that
 * is saved to Prefs and acted on. awaitObject runs a query at once or after the retry delay, and
 * loop re-posts itself on the main looper every 8000 ms while the result is empty, completing a
 * Bolts task with the first row or with the error. One shared finishing flag, set by a
 * FinishActivityEvent and cleared by every await method, cancels any poll at its next empty
 * result. A failed query posts that event itself, and this registered singleton receives it too.
 */
package de.zenteren.camfinger;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.zenteren.camfinger.events.FinishActivityEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseAwaiter {
    private static final int PATTERN_IMAGE_RETRY_TIMEOUT = 8000;
    private static final String TAG = "ParseAwaiter";
    private static ParseAwaiter instance = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean finishing = false;
    /**
     * Keeps a second pattern poll from starting while one is pending; cleared when that poll's
     * task completes, or before the one-second retry when no user is logged in.
     */
    private boolean awaitingPattern = false;

    private ParseAwaiter() {
        EventBus.getDefault().register(this);
    }

    private Task<ParseObject> awaitObject(ParseQuery<?> query, String info, boolean doNow) {
        TaskCompletionSource<ParseObject> task = new TaskCompletionSource<>();

        Runnable r = loop(query, task, info);

        if (doNow) {
            r.run();
        } else {
            // With doNow false, even the first query waits the full retry timeout.
            mainHandler.postDelayed(r, PATTERN_IMAGE_RETRY_TIMEOUT);
        }

        return task.getTask();
    }

    private void finish() {
        EventBus.getDefault().post(
                new FinishActivityEvent("Please check you internet connection and try again. :("));
    }

    public synchronized static ParseAwaiter getInstance() {
        return instance == null ? (instance = new ParseAwaiter()) : instance;
    }

    private Runnable loop(final ParseQuery<?> query, final TaskCompletionSource<ParseObject> task) {
        return loop(query, task, "");
    }

    private Runnable loop(final ParseQuery<?> query, final TaskCompletionSource<ParseObject> task, String info) {
        // Only the first row is used; each await query narrows to one match, by objectId or a
        // limit of 1.
        return () -> query.findInBackground().continueWith(t -> {
            if (t.isFaulted()) {
                Log.e(TAG, "Fetch for " + query.getClassName() + " resulted in an error. " + info, t.getError());
                task.setError(t.getError());
            } else if (t.getResult().size() == 0) {
                Log.i(TAG, "Fetch of " + query.getClassName() + " not done yet. Waiting. " + info);
                // Once finishing is set, the pending task is cancelled instead of rescheduled, and
                // the await callbacks ignore cancelled tasks.
                if (!finishing) {
                    mainHandler.postDelayed(loop(query, task, info), PATTERN_IMAGE_RETRY_TIMEOUT);
                } else {
                    task.setCancelled();
                }
            } else {
                if (t.getResult().get(0) instanceof ParseObject) {
                    task.setResult((ParseObject) t.getResult().get(0));
                }
            }

            return null;
        });
    }

    public void awaitComparisonResult(String jobId) {
        // Clears finishing so an earlier finish event doesn't cancel this new poll.
        finishing = false;

        ParseQuery<ParseObject> q = ParseQuery.getQuery("Job");
        // The job only matches once its comparison field exists; the includes fetch comparison and
        // otherUser together with the job.
        q.whereEqualTo("objectId", jobId)
                .whereExists("comparison")
                .orderByDescending("createdAt")
                .include("comparison")
                .include("otherUser")
                .setLimit(1);

        awaitObject(q, " Job " + jobId).continueWith(t -> {
            if (t.isFaulted()) {
                finish();
            } else if (!t.isCancelled()) {
                ParseObject job = t.getResult();
                Log.i(TAG, "Got comparison result " + job.get("comparison"));
                Action.randomComparisonFinished(job).saveToPrefs().act();
            }

            return null;
        });
    }

    void awaitImageProcessingDone(JSONObject jimg) {
        finishing = false;
        try {
            ParseQuery<ParseObject> q = ParseQuery.getQuery("Image");
            q.whereEqualTo("objectId", jimg.get("objectId"))
                    .whereExists("userPatternPCE");

            awaitObject(q, " Image " + jimg.get("objectId")).continueWith(t -> {
                if (t.isFaulted()) {
                    finish();
                } else if (!t.isCancelled()) {
                    ParseObject pImg = t.getResult();
                    Action.doneProcessingImage(pImg).saveToPrefs().act();
                }

                return null;
            });
        } catch (JSONException e) {
            // If jimg has no objectId, nothing is polled and the error is only logged.
            Log.e(TAG, "Got an empty image. This should never happen.", e);
        }
    }

    public Task<ParseObject> awaitObject(ParseQuery<?> query, String info) {
        return awaitObject(query, info, true);
    }


    public void awaitPattern() {
        finishing = false;
        // A second call while a poll is pending returns at once, though it has already cleared
        // finishing.
        if (awaitingPattern) {
            return;
        }
        awaitingPattern = true;

        // Without a current Parse user the query can't be built, so it retries every second until
        // one exists.
        if (ParseUser.getCurrentUser() == null) {
            Log.w(TAG, "No user object. Parse not logged in (yet)");
            Task.delay(1000L).continueWith(t -> {
                awaitingPattern = false;
                awaitPattern();
                return null;
            });
            return;
        }

        ParseQuery<ParseObject> patterns = ParseQuery.getQuery("Pattern");
        patterns.whereEqualTo("user", ParseUser.getCurrentUser())
                .orderByDescending("createdAt")
                .setLimit(1);

        awaitObject(patterns, "my pattern, user " + ParseUser.getCurrentUser().getObjectId()).continueWith(t -> {
            awaitingPattern = false;
            if (t.isFaulted()) {
                finish();
            } else if (!t.isCancelled()) {
                ParseObject pattern = t.getResult();
                Log.i(TAG, "Got pattern: " + pattern);
                Action.doneGeneratingPattern(pattern).saveToPrefs().act();
            }

            return null;
        });
    }

    @Subscribe
    public void onFinish(FinishActivityEvent event) {
        // Also runs for the event this class posts in finish, so one failed poll stops the others
        // at their next empty result.
        finishing = true;
    }
}
