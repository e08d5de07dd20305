/*
 * Creates Job objects in Parse for the current user and returns a task that yields the saved job,
 * retrying failed saves with a growing delay.
 */
package de.zenteren.camfinger;

import android.support.annotation.NonNull;
import android.util.Log;

import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseUser;

public class JobCreator {

    @NonNull
    private static final String TAG = "JobCreator";

    /**
     * Holders for the strings passed to createJob as the func, type and object-type fields of a
     * job.
     */
    public static class JobFuncs {

        @NonNull
        public static final String compareToRandom = "compareTypeToRandomType";
    }

    public static class JobTypes {

        @NonNull
        public static final String COMPARISON = "Comparison";
    }

    public static class ObjectTypes {

        public static final String Image = "Image";
        public static final String Pattern = "Pattern";
    }

    @NonNull
    public static Task<ParseObject> createJob(@NonNull final String type
            , @NonNull final String func
            , @NonNull final String ownId
            , @NonNull final String ownType
            , @NonNull final String otherType) {
        // Starts with a 250 ms delay and 3 retries, so a save is tried at most 4 times.
        return createJob(type, func, ownId, ownType, otherType, 250, 3);
    }

    @NonNull
    private static Task<ParseObject> createJob(@NonNull final String type
            , @NonNull final String func
            , @NonNull final String ownId
            , @NonNull final String ownType
            , @NonNull final String compType
            , final int delayMs
            , final int retriesLeft) {
        // Each attempt builds a new Job object, and the result task carries the one whose save
        // succeeded.
        final ParseObject job = new ParseObject("Job");
        job.put("type", type);
        job.put("user", ParseUser.getCurrentUser());
        job.put("func", func);
        job.put("ownId", ownId);
        job.put("ownType", ownType);
        job.put("otherType", compType);
        return job.saveInBackground().continueWithTask(t -> {
            if (t.isFaulted()) {
                Log.e(TAG, "Error saving job. Retrying.", t.getError());
                // retriesLeft 0 means the last allowed attempt failed, so the save error is
                // replaced by a generic exception.
                if (retriesLeft == 0) {
                    return Task.forError(new Exception("Error creating job."));
                } else {
                    // The wait doubles on each retry, 250 then 500 then 1000 ms, while retriesLeft
                    // counts 3, 2, 1 down to 0.
                    final int newDelayMs = delayMs * 2;
                    final int newRetriesLeft = retriesLeft - 1;
                    return Task.delay(delayMs).continueWithTask(t2 -> createJob(type, func, ownId, ownType, compType, newDelayMs, newRetriesLeft));
                }
            } else {
                return Task.forResult(job);
            }
        });
    }
}
