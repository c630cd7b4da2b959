// Stands in for Apache Cordova 2.x's plug-in API, which no registry serves: only what the plug-ins call.
package org.apache.cordova.api;

/** What goes back to the page: a status and a message. */
public class PluginResult {
	/**
	 * There are only three statuses here, while Cordova has more; its class keeps the status as an
	 * int behind getStatus instead of public fields.
	 */
	public enum Status { OK, INVALID_ACTION, ERROR }

	public final Status status;
	public final String message;

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}
}
