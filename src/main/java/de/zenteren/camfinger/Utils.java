/*
 * Converts Parse objects to and from JSON by calling non-public Parse methods through reflection,
 * and deletes file trees. The three static fields are looked up once, in declaration order, when
 * the class initializes. If any lookup fails, initialization throws and the class cannot be used.
 * jsonize walks an object graph through toRest, and parsify rebuilds an object through fromJSON.
 */
package de.zenteren.camfinger;

import android.util.Log;

import com.parse.ParseObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class Utils {

	private static final String TAG = "Utils";

	private static Object pointerEncoder = getParsePointerEncoder();

	private static Method parseToRest = getParseToRestMethod();
	private static Method parseFromJson = getParseFromJSONMethod();

	private static Method getParseFromJSONMethod() {

		try {
			Method ret = ParseObject.class.getDeclaredMethod("fromJSON", JSONObject.class, String.class, boolean.class);
			ret.setAccessible(true);
			return ret;
		} catch (NoSuchMethodException e) {
			throw logException(e);
		}
	}

	private static Object getParsePointerEncoder() {

		try {
			Class<?> pointerEncoderClz = Class.forName("com.parse.PointerEncoder");
			Method pointerEncoderGet = pointerEncoderClz.getDeclaredMethod("get");
			pointerEncoderGet.setAccessible(true);
			return pointerEncoderGet.invoke(null);
		} catch (Exception e) {
			throw logException(e);
		}
	}

	private static Method getParseToRestMethod() {

		try {
			Class<?> parseEncoderClz = Class.forName("com.parse.ParseEncoder");
			Method ret = ParseObject.class.getDeclaredMethod("toRest", parseEncoderClz);
			ret.setAccessible(true);
			return ret;
		} catch (Exception e) {
			throw logException(e);
		}
	}

	/**
	 * Starts with an empty cache and an empty path, so o is treated as the root and is returned
	 * even when marked incomplete.
	 */
	public static JSONObject jsonize(ParseObject o) {
		return jsonize(o, new HashMap<ParseObject, JSONObject>(), new HashSet<ParseObject>());
	}

	/**
	 * Serializes a ParseObject with all data and sub-objects to JSON.
	 * 
	 * Circular references are left as pointers. Only sub-objects stored
	 * directly under a key are resolved.
	 */
	private static JSONObject jsonize(ParseObject o, HashMap<ParseObject, JSONObject> alreadyDone, Set<ParseObject> path) {

		try {

			// Exit early if we've been using this object before.
			JSONObject prevResult = alreadyDone.get(o);
			// An object reached through several keys ends up as the same JSONObject instance in
			// each parent. Objects still being processed are not cached yet; the path set guards
			// against those.
			if (prevResult != null) {
				return prevResult;
			}

			// Copy the object's data without resolving pointers
			JSONObject result = (JSONObject) parseToRest.invoke(o, pointerEncoder);

			// Exit early if incomplete and not root.
			if (!result.getBoolean("__complete") && path.size() != 0) {
				// Returning null leaves the parent's value under that key as the pointer that
				// toRest produced.
				return null;
			}

			// Remove "__xxx" property names - except __type.
			Iterator<String> keys = result.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("__") && !key.equals("__type")) {
					keys.remove();
				}
			}

			// Objects on the current path, used to skip circular references.
			Set<ParseObject> copy = new HashSet<>(path);
			// Each level copies the path, so only ancestors are skipped and not siblings. Example:
			// with A.b = B and B.a = A, jsonize(A) resolves B with path {A}, and B.a stays a
			// pointer.
			copy.add(o);

			// Recursively resolve all ParseObjects.
			for (String key : o.keySet()) {
				Object sub = o.get(key);
				if (sub instanceof ParseObject && !copy.contains(sub)) {
					// A failing child, including the IllegalStateException from the nested call,
					// is only logged, so the rest of the graph is still serialized.
					try {
						JSONObject resolved = jsonize((ParseObject) sub, alreadyDone, copy);
						if (resolved != null) {
							result.put(key, resolved);
						}
					} catch (Exception _e) {
						Log.d(TAG, "Not resolving " + ((ParseObject) sub).getClassName() + " " + ((ParseObject) sub).getObjectId() + " -> Probably not fetched.", _e);
					}
				}
			}

			alreadyDone.put(o, result);

			return result;

		} catch (Exception e) {
			Log.e(TAG, "Something went wrong while interfacging with Parse. Either the Input is wrong or the Parse SDK changed.", e);
			// Also reached when the __complete key is missing. The original cause appears only in
			// the log.
			throw new IllegalStateException("Unhandled Error. Parse SDK may have changed.");
		}
	}

	/**
	 * Throws rather than returns, so the throw at each call site never completes.
	 */
	private static IllegalStateException logException(Exception e) {
		Log.e(TAG, "Something went wrong while getting Parse deserializer. Maybe the Parse SDK changed. Try 1.13.1.", e);
		throw new IllegalStateException("Parse SDK has changed", e);
	}

	public static ParseObject parsify(JSONObject object) {
		return parsify(object, "");
	}

	/**
	 * Creates a ParseObject from JSON with all the necessary reflection magic.
	 */
	public static ParseObject parsify(JSONObject object, String defaultClassname) {
		try {
			// Exceptions raised inside fromJSON arrive wrapped by reflection and also go through
			// logException.
			return (ParseObject) parseFromJson.invoke(null, object, defaultClassname, true);
		} catch (Exception e) {
			throw logException(e);
		}
	}

	/**
	 * Deletes depth-first, because a directory must be empty before it can be deleted. Failures
	 * are only logged, and a parent whose child survived then fails and logs as well.
	 */
	public static void removeRecursive(File file) {
		if (file.exists()) {
			try {
				Log.d(TAG, "Removing " + file.getName());
				if (file.isDirectory()) {
					File[] removablesInDir = file.listFiles();
					if (removablesInDir != null) {
						for (File removeAble : removablesInDir) {
							removeRecursive(removeAble);
						}
					}
				}
				if (!file.delete()) {
					throw new IOException("Delete returned false");
				}
			} catch (IOException e) {
				Log.w(TAG, "Could not delete " + file.getAbsolutePath(), e);
			}
		} else {
			Log.d(TAG, "File " + file.getName() + " does not exist.");
		}
	}

}
