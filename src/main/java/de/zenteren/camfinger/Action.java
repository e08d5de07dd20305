/*
 * Action is an immutable record of one step in the app's workflow: a photo taken, an image
 * uploaded or processed, a pattern started or finished, or a random comparison queued or finished.
 * It carries a Type, optional JSON copies of the image, pattern, user and job, an optional
 * filename and a pattern image count. Static factories fill a Builder, whose build() draws the
 * next id from a counter seeded by the number of actions stored in Prefs. act() posts an action on
 * the default EventBus and saveToPrefs() stores it. toJson() and the JSONObject constructor
 * convert it to and from JSON, restoring absent fields as null and a missing count as -1.
 */
package de.zenteren.camfinger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.parse.ParseObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {

    /**
     * Sentinel with id -1 and no payload. It is built with the explicit-id constructor, so it
     * never touches nextId, which is null while this initializer runs and is only assigned later
     * in the static block.
     */
    @NonNull
    public static final Action EMPTY = new Action(-1, Type.EMPTY, null, null, null, null, null, -1);
    @NonNull
    private static final String TAG = "Action";
    /**
     * Source of ids for actions made through the Builder; getAndIncrement hands out each value
     * once, even when called from several threads.
     */
    @NonNull
    private static AtomicInteger nextId;
    @NonNull
    private static final EventBus bus = EventBus.getDefault();
    @NonNull
    final Type type;
    @Nullable
    final JSONObject image;
    @Nullable
    final JSONObject pattern;
    @Nullable
    final JSONObject user;
    @Nullable
    final JSONObject job;
    @Nullable
    final String filename;
    /**
     * -1 means no count: toJSONObject then leaves the key out, and the JSON constructor turns a
     * missing key back into -1.
     */
    final int patternImageCount;
    final int id;

    static {
        // Seeds ids with the number of stored actions, so with 5 actions in Prefs the next built
        // action gets id 5, then 6, 7 and so on.
        nextId = new AtomicInteger(Prefs.getInstance().getActions().size());
    }

    /**
     * Records PATTERN_DONE with the pattern's JSON form; filename and image stay null.
     */
    @NonNull
    public static Action doneGeneratingPattern(@Nullable final ParseObject pattern) {
        return new Builder()
            .setType(Type.PATTERN_DONE)
            .setPattern(pattern)
            .build();
    }

    /**
     * Records IMAGE_PROCESSING_DONE, taking the filename from the image's "filename" field and
     * keeping the whole image as JSON.
     */
    @NonNull
    public static Action doneProcessingImage(@NonNull final ParseObject image) {
        return new Builder()
            .setType(Type.IMAGE_PROCESSING_DONE)
            .setFilename(image.getString("filename"))
            .setImage(image)
            .build();
    }

    /**
     * The local photo path becomes the filename of an IMAGE_UPLOADING action, while image stays
     * null.
     */
    @NonNull
    public static Action doneTakingPhoto(@NonNull final String localPath) {
        return new Builder()
            .setType(Type.IMAGE_UPLOADING)
            .setFilename(localPath)
            .build();
    }

    @NonNull
    public static Action doneUploadingImage(@NonNull final ParseObject image) {
        return doneUploadingImage(Utils.jsonize(image));
    }

    /**
     * Reads the filename from the JSON image. When the key is missing, the error is logged and the
     * fixed name dummy.jpg is used, so an action is still built.
     */
    @NonNull
    public static Action doneUploadingImage(@NonNull final JSONObject image) {
        String filename;
        try {
            filename = image.getString("filename");
        } catch (JSONException e) {
            Log.e(TAG, "Ooops, something happened. We got an image without filename. We shouldn't get here.", e);
            filename = "dummy.jpg";
        }
        return new Builder()
            .setType(Type.IMAGE_UPLOAD_DONE)
            .setFilename(filename)
            .setImage(image)
            .build();
    }

    @NonNull
    private static String emptyIfNull(@Nullable final Object obj) {
        return emptyIfNull("", obj);
    }

    @NonNull
    private static String emptyIfNull(@NonNull final String label, @Nullable final Object obj) {
        return emptyIfNull(label, obj, "");
    }

    /**
     * Renders optional parts of toString: a null obj yields "" with no label at all, and otherwise
     * the result is label + obj + postfix, with a null label or postfix treated as empty. Example:
     * (", filename='", "a.jpg", "'") gives ", filename='a.jpg'".
     */
    @NonNull
    private static String emptyIfNull(@NonNull final String label, @Nullable final Object obj, @Nullable String postfix) {
        if (postfix == null) {
            postfix = "";
        }
        if (obj != null) {
            return (label != null ? label :  "") + obj.toString() + postfix;
        } else {
            return "";
        }
    }

    /**
     * Marks the end of the tutorial as a PATTERN_STARTED action carrying the given pattern count.
     */
    @NonNull
    public static Action finishedTutorial(final int patternCount) {
        return new Builder()
            .setPatternImageCount(patternCount)
            .setType(Type.PATTERN_STARTED)
            .build();
    }

    /**
     * Malformed JSON or a missing id or type is logged and rethrown as IllegalArgumentException.
     * An unknown type name fails inside Type.valueOf with the same exception type.
     */
    @NonNull
    public static Action fromJson(@NonNull final String json) {
        try {
            return new Action(new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, "Error creating action from json: " + json, e);
            throw new IllegalArgumentException("Illegal json received: " + json);
        }
    }

    /**
     * Absent keys come back as null, matching toJSONObject, which omits null fields.
     */
    @Nullable
    private static JSONObject jsonObjectOrNull(@NonNull final JSONObject jsonObject, final String field) throws JSONException {
        return jsonObject.has(field) ? jsonObject.getJSONObject(field) : null;
    }

    /**
     * Counterpart of the patternImageCount >= 0 check in toJSONObject: an absent key comes back as
     * -1.
     */
    private static int minus1OrInt(final JSONObject jsonObject, final String name) throws JSONException {
        if (jsonObject.has(name)) {
            return jsonObject.getInt(name);
        } else {
            return -1;
        }
    }

    /**
     * This factory and the next two differ only in Type; each stores the job as JSON and leaves
     * every other field empty.
     */
    @NonNull
    public static Action randomComparisonFinished(@NonNull final ParseObject job) {
        return new Builder()
                .setType(Type.RANDOM_COMPARISON_FINISHED)
                .setJob(job)
                .build();
    }

    @NonNull
    public static Action randomImageForPatternQueued(@NonNull final ParseObject job) {
        return new Builder()
                .setType(Type.RANDOM_IMAGE_FOR_PATTERN_QUEUED)
                .setJob(job)
                .build();
    }

    @NonNull
    public static Action randomPatternForImageQueued(@NonNull final ParseObject job) {
        return new Builder()
                .setType(Type.RANDOM_PATTERN_FOR_IMAGE_QUEUED)
                .setJob(job)
                .build();
    }

    @Nullable
    private static String stringOrNull(@NonNull final JSONObject jsonObject, final String key) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getString(key) : null;
    }

    /**
     * Keeps the given id as is. It is used for EMPTY and for actions read back from JSON, so it
     * does not advance nextId.
     */
    Action(final int id, @NonNull final Type type
            , @Nullable final JSONObject image
            , @Nullable final JSONObject pattern
            , @Nullable final JSONObject user
            , @Nullable final JSONObject job
            , @Nullable final String filename
            , final int patternCount) {

        this.id = id;
        this.type = type;
        this.image = image;
        this.pattern = pattern;
        this.user = user;
        this.job = job;
        this.filename = filename;
        patternImageCount = patternCount;
    }

    /**
     * Draws a fresh id, so every Builder.build() call uses up one id even if the action is never
     * saved.
     */
    Action(@NonNull final Type type
            , @Nullable final JSONObject image
            , @Nullable final JSONObject pattern
            , @Nullable final JSONObject user
            , @Nullable final JSONObject job
            , @Nullable final String filename
            , final int patternCount) {
        this(nextId.getAndIncrement(), type, image, pattern, user, job, filename, patternCount);
    }

    /**
     * Rebuilds an action written by toJSONObject and keeps its stored id; id and type are
     * required, and the other keys are optional.
     */
    public Action(@NonNull final JSONObject jsonObject) throws JSONException {
        this(
            jsonObject.getInt("id"),
            Type.valueOf(jsonObject.getString("type")),
            jsonObjectOrNull(jsonObject, "image"),
            jsonObjectOrNull(jsonObject, "pattern"),
            jsonObjectOrNull(jsonObject, "user"),
            jsonObjectOrNull(jsonObject, "job"),
            stringOrNull(jsonObject, "filename"),
            minus1OrInt(jsonObject, "patternImageCount")
        );
    }

    /**
     * Delivers this action to the EventBus subscribers for Action; nothing is stored here.
     */
    public void act() {
        bus.post(this);
    }

    /**
     * Action does not override equals, so this is an identity check: only the EMPTY instance
     * itself counts as empty, not another action with the same values.
     */
    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    @NonNull
    public Action saveToPrefs() {
        return Prefs.getInstance().insertAction(this);
    }

    /**
     * Null fields are dropped, because JSONObject.put removes the key when the value is null, and
     * the count is written only when it is 0 or more. The JSON constructor relies on both rules to
     * restore nulls and -1. A serialization error is logged and the partly filled object is
     * returned.
     */
    @NonNull
    public JSONObject toJSONObject() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("type", type.toString());
            jsonObject.put("image", image);
            jsonObject.put("pattern", pattern);
            jsonObject.put("user", user);
            jsonObject.put("job", job);
            jsonObject.put("filename", filename);
            if (patternImageCount >= 0) {
                jsonObject.put("patternImageCount", patternImageCount);
            }
        } catch (JSONException e) {
            Log.e(TAG, "An error occured while serializing " + this, e);
        }
        return jsonObject;
    }

    @NonNull
    public String toJson() {
        return toJSONObject().toString();
    }

    @Override
    @NonNull
    public String toString() {
        // Optional parts appear only when set, and the count is never shown, for example
        // Action{type=IMAGE_UPLOADING id=3, filename='x.jpg'}.
        return "Action{" +
                "type=" + type +
                " id=" + id +
                emptyIfNull(", image=", image) +
                emptyIfNull(", pattern=", pattern) +
                emptyIfNull(", user=", user) +
                emptyIfNull(", job=", job) +
                emptyIfNull(", filename='", filename, "\'") +
                '}';
    }

    /**
     * Constants are saved in JSON by name and read back with valueOf, so a renamed constant makes
     * stored actions with the old name fail to load.
     */
    public enum Type {
        EMPTY,
        PATTERN_STARTED,
        PATTERN_DONE,
        IMAGE_UPLOADING,
        IMAGE_UPLOAD_DONE,
        IMAGE_PROCESSING_DONE,
        RANDOM_PATTERN_FOR_IMAGE_QUEUED,
        RANDOM_IMAGE_FOR_PATTERN_QUEUED,
        RANDOM_COMPARISON_FINISHED
    }

    /**
     * Collects the fields for one action: unset objects stay null, the count stays -1, and type
     * has no default.
     */
    public static class Builder {
        private Type type;
        @Nullable
        private JSONObject image = null;
        @Nullable
        private JSONObject pattern = null;
        @Nullable
        private JSONObject user = null;
        @Nullable
        private JSONObject job = null;
        @Nullable
        private String filename;
        private int patternImageCount = -1;

        @NonNull
        public Action build() {
            return new Action(type, image, pattern, user, job, filename, patternImageCount);
        }

        @NonNull
        public Builder setFilename(@NonNull final String filename) {
            this.filename = filename;

            return this;
        }

        /**
         * The ParseObject overloads convert the object with Utils.jsonize and then delegate to the
         * JSONObject setters.
         */
        @NonNull
        public Builder setImage(@NonNull final ParseObject image) {
            return setImage(Utils.jsonize(image));
        }

        @NonNull
        public Builder setImage(@NonNull final JSONObject image) {
            this.image = image;

            return this;
        }

        @NonNull
        public Builder setJob(@NonNull final ParseObject job) {
            return setJob(Utils.jsonize(job));
        }

        @NonNull
        public Builder setJob(@NonNull final JSONObject job) {
            this.job = job;

            return this;
        }

        @NonNull
        public Builder setPattern(@NonNull final ParseObject pattern) {
            return setPattern(Utils.jsonize(pattern));
        }

        @NonNull
        public Builder setPattern(@NonNull final JSONObject pattern) {
            this.pattern = pattern;

            return this;
        }

        @NonNull
        public Builder setPatternImageCount(final int count) {
            this.patternImageCount = count;
            return this;
        }

        @NonNull
        public Builder setType(@NonNull final Type type) {
            this.type = type;
            return this;
        }

        @NonNull
        public Builder setUser(@NonNull final ParseObject user) {
            return setUser(Utils.jsonize(user));
        }

        @NonNull
        public Builder setUser(@NonNull final JSONObject user) {
            this.user = user;

            return this;
        }
    }
}
