/*
 * Carries an uploaded image as a serializable event. The data is kept as a JSON string, built from
 * JSON or from a Parse object via Utils.jsonize, and parsed back on request.
 */
package de.zenteren.camfinger.events;

import android.util.Log;

import com.parse.ParseObject;

import de.zenteren.camfinger.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thrown whenever an image has been succesfully uploaded to the server.
 */
@SuppressWarnings("serial")
public class ImageUploadDoneEvent implements Serializable {

	private static final String TAG = "ImageUploadDoneEvent";
	private final String image;

	/**
	 * Needs the Parse SDK!
	 */
	public ImageUploadDoneEvent(ParseObject image) {
		this(Utils.jsonize(image));
	}

	public ImageUploadDoneEvent(final JSONObject image) {
		// Stored as text because JSONObject is not Serializable.
		this.image = image.toString();
	}

	public JSONObject getImage() {
		try {
			// Each call parses a fresh copy, so changes made by the caller do not affect the
			// event.
			return new JSONObject(image);
		} catch (JSONException e) {
			Log.e(TAG, "Error deserializing the image data. This should never happen.", e);
			throw new IllegalStateException("Something bad happened. Could not deserialize internal data.", e);
		}
	}
}
