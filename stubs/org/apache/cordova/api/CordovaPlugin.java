// Stands in for Apache Cordova 2.x's plug-in API, which no registry serves: only what the plug-ins call.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONException;

/** A plug-in that the host creates by class name; it sets cordova, then calls execute for each action. */
public class CordovaPlugin {
	/**
	 * The tests set this directly, while Cordova's initialize method sets both this and a webView
	 * field.
	 */
	public CordovaInterface cordova;

	/** Returns whether the action was handled. */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}
}
