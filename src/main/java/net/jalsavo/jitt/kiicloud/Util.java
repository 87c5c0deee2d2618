package net.jalsavo.jitt.kiicloud;

import org.json.JSONException;
import org.json.JSONObject;

import com.brivelor.cloud.storage.exception.CloudExecutionException;
import com.brivelor.cloud.storage.exception.app.AppException;

/**
 * Texts for the cloud's answers.
 */
public class Util {

	/** The alert for a request the cloud refused: the server's own message, else the reason. */
	public static String generateAlertMessage(CloudExecutionException e) {
		if (e instanceof AppException && ((AppException) e).getBody() != null) {
			try {
				// A body that isn't a JSON object, or has no "message", falls back to the
				// exception's own message.
				String message = new JSONObject(((AppException) e).getBody()).optString("message", null);
				if (message != null) return message;
			} catch (JSONException notJson) {
			}
		}
		return e.getMessage();
	}
}
