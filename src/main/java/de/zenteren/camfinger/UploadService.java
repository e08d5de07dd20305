/*
 * Uploads one captured image per intent to Parse on the IntentService worker thread, and tells the
 * app through MainActivity.reportImageDone. process first waits out any backoff delay, then saves
 * the file and creates an Image object holding it. When the local file is gone, it instead learns
 * from stored actions or the server whether an earlier attempt already finished. A ParseException
 * restarts the service with the same intent and a doubled delay and finishes the activity with a
 * message. The local file is deleted only after a successful upload, so its absence tells later
 * deliveries that an earlier one succeeded.
 */
package de.zenteren.camfinger;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import bolts.Task;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.util.List;

public class UploadService extends IntentService {
    public static final String EXTRA_TRAINING_DATA = "EXTRA_TRAINING_DATA";

    public static String EXTRA_FILENAME = "EXTRA_FILENAME";
    public static final String EXTRA_PATH = "EXTRA_PATH";
    private static final String TAG = "UploadService";
    static final int MAX_RETRIES = 3;
    /**
     * Base of the backoff: the first failure sets EXTRA_DELAY to 1000 ms, the next to 2000 ms.
     */
    final int START_DELAY = 500;

    public UploadService() {
        super("CamFinger UploadService");
        // Redelivers the intent if the process is killed during processing. Set before the first
        // start command, whose answer decides redelivery of that intent.
        setIntentRedelivery(true);
    }

    /**
     * Looks up the current user's Image by filename. If one exists, it is saved again with retries
     * incremented when the server hasn't set count, any leftover local file is deleted, and it is
     * returned; otherwise null.
     */
    private ParseObject getSavedImageIfExists(String filename, File file) throws ParseException {
        ParseQuery<ParseObject> imageQuery = new ParseQuery<>("Image");
        imageQuery.whereEqualTo("filename", filename);
        imageQuery.whereEqualTo("user", ParseUser.getCurrentUser());

        List<ParseObject> resp = imageQuery.find();
        if (resp.size() > 0) {
            ParseObject image = resp.get(0);

            if (!image.has("count")) {
                Log.w(TAG, "Count was not set. Resaving.");
                image.increment("retries");
                image.save();
            }
            Log.w(TAG, "Wouldn't have needed to reupload! Something went wrong for " + filename);
            if (file.exists()) {
                if (!file.delete()) {
                    Log.w(TAG, "Couldn't delete " + filename);
                }
            }

            return image;
        }

        return null;
    }

    private boolean handledError(Intent intent, Exception e) {
        if (e == null) {
            return false;
        }

        Log.e("Upload Service", "Error saving image", e);
        // Starts from 500 when no delay is stored, giving 1000, then 2000 and 4000 on later
        // failures of the same intent.
        intent.putExtra("EXTRA_DELAY", intent.getIntExtra("EXTRA_DELAY", START_DELAY) * 2);
        // The failed intent is queued again, carrying the new delay in its extras.
        startService(intent);

        MainActivity.finish(this,
                "Error uploading images :( - Make sure you're connected and try again.");
        return true;
    }

    private void process(final Intent intent) {
        try {
            // Back off by the delay set through a previous failed attempt
            try {
                // A first attempt has no EXTRA_DELAY and waits 0 ms.
                Thread.sleep(intent.getIntExtra("EXTRA_DELAY", 0));
            } catch (InterruptedException e) {
                handledError(intent, e);
                return;
            }

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            String path = intent.getStringExtra(EXTRA_PATH);

            Log.d(TAG, "Started uploading " + filename);

            File inputFile = new File(path + "/" + filename);
            if (!inputFile.exists()) {
                Log.d(TAG, "Image no longer exist. Upload probably already succeeded.");
                // A stored IMAGE_UPLOAD_DONE for this filename means the app was already told, so
                // nothing more is done.
                if (Actions.fromPrefs().ofType(Action.Type.IMAGE_UPLOAD_DONE).filter(a -> filename.equals(a.filename)).exist()) {
                    Log.d(TAG, "All good. We uploaded this already: " + filename);
                    return;
                }

                ParseObject existing = getSavedImageIfExists(filename, inputFile);


                if (existing != null) {
                    Log.d(TAG, "Already uploaded " + filename + " before. Informing app.");
                    MainActivity.reportImageDone(existing);
                    return;
                }

                Log.e(TAG, "Something went really wrong. We lost an image somewhere: " + inputFile);
                MainActivity.finish(this, "Something went terribly wrong. We are sorry but you might have to clear data and start over. :/");
                return;
            }


            ParseFile parseFile = new ParseFile(inputFile, filename);
            Prefs prefs = Prefs.getInstance();
            retrySave(parseFile);

            ParseQuery<ParseObject> imageQuery = new ParseQuery<>("Image");
            imageQuery.whereEqualTo("filename", filename);
            imageQuery.whereEqualTo("user", ParseUser.getCurrentUser());

            // An Image for this filename may exist from an interrupted earlier attempt; that
            // object is reported instead of creating a second one.
            List<ParseObject> resp = imageQuery.find();
            if (resp.size() > 0) {
                Log.w(TAG, "Wouldn't have needed to reupload! Something went wrong for " + filename);
                if (!inputFile.delete()) {
                    Log.w(TAG, "Couldn't delete " + filename);
                }

                MainActivity.reportImageDone(resp.get(0));
                return;
            }


            ParseObject image = ParseObject.create("Image");
            image.put("filename", filename);
            // Read before increaseUploadCount, so with a training count of N the first N uploads,
            // at counts 0 to N-1, are marked as training data.
            image.put("trainingData", prefs.getUploadCount() < MainActivity.TRAINING_IMAGE_COUNT);
            image.put("data", parseFile);
            image.put("user", ParseUser.getCurrentUser());
            image.put("width", Prefs.getInstance().getCameraWidth());
            image.put("height", Prefs.getInstance().getCameraHeight());
            image.put("autofocus", true);

            Log.d(TAG, "Saving data for image " + filename);

            retrySave(image);

            prefs.setLastUploadUrl(parseFile.getUrl());
            // The count only rises after the Image save succeeded, so a failed save isn't counted.
            prefs.increaseUploadCount();

            MainActivity.reportImageDone(image);

            // Two seconds after reporting, the Image is fetched on a background executor; if the
            // server still hasn't set count, retries is incremented and it is saved again.
            Task.delay(2000).continueWith(t -> {
                ParseObject i = image.fetch();
                if (!i.has("count")) {
                    Log.w(TAG, "Image has no count. Something went wrong on the Server :/ -> save again.");
                    i.increment("retries");
                    i.save();
                }
                return null;
            }, Task.BACKGROUND_EXECUTOR);

            // Deleting last means a redelivered intent for a finished upload finds the file gone
            // and takes the lookup path above.
            if (!inputFile.delete()) {
                Log.e(TAG, "Error deleting image file " + filename);
            }
        } catch (ParseException e) {
            handledError(intent, e);
        }
    }

    /**
     * Takes Object because ParseObject and ParseFile are saved through separate types. A
     * ParseException is retried at once without delay, and since retries++ > MAX_RETRIES lets four
     * failures pass, the fifth failed save rethrows. Any other type throws
     * IllegalArgumentException, which process doesn't catch.
     */
    private void retrySave(Object parseObject) throws ParseException {
        boolean success = false;
        int retries = 0;
        while (!success) {
            try {
                if (parseObject instanceof ParseObject) {
                    ((ParseObject) parseObject).save();
                } else if (parseObject instanceof ParseFile) {
                    ((ParseFile) parseObject).save();
                } else {
                    throw new IllegalArgumentException("Error: parseObject neither ParseObject nor ParseFile. " +
                            "Save not supported.");
                }
                success = true;
            } catch (ParseException e) {
                Log.w(TAG, "Error saving parseObject.", e);
                if (retries++ > MAX_RETRIES) {
                    throw e;
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        process(intent);
    }
}
