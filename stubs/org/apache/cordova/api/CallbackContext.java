// Stands in for Apache Cordova 2.x's plug-in API, which no registry serves: only what the plug-ins call.
package org.apache.cordova.api;

/** Takes what a plug-in sends back to the page; the last result sent is kept in sent. */
public class CallbackContext {
	public PluginResult sent;

	public void success() {
		// This keeps the result in a field, where Cordova's success() sends an OK result to the
		// web view.
		sent = new PluginResult(PluginResult.Status.OK, "");
	}
}
