// Stands in for Apache Cordova 2.x's plug-in API, which no registry serves: only what the plug-ins call.
package org.apache.cordova.api;

import android.app.Activity;

/** What the host hands a plug-in: the app's activity. */
public interface CordovaInterface {
	/**
	 * Cordova's interface has more methods than this one, such as startActivityForResult, so it
	 * cannot be implemented with a lambda.
	 */
	Activity getActivity();
}
