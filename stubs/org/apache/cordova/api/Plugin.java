// Stands in for Apache Cordova 2.x's plug-in API, which no registry serves: only what the plug-ins call.
package org.apache.cordova.api;

import org.json.JSONArray;

/** The older plug-in form, whose execute returns the result for the page. */
public abstract class Plugin extends CordovaPlugin {
	/**
	 * Cordova's Plugin overrides the CallbackContext form of execute to call this method; here
	 * that call still returns false.
	 */
	public abstract PluginResult execute(String action, JSONArray args, String callbackId);
}
