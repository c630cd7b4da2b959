// The host's part, as Cordova 2.x plays it, for running one plug-in action by hand under Robolectric:
// mvn -q test -Dtest=CordovaHost -Dservice=CLASS -Daction=ACTION -Dargs='[JSON]' [-Dsdcard=DIR]
package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.file.Paths;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CordovaHost {
	@Test
	public void exec() throws Exception {
		// Defaults to target/sdcard, resolved against the working directory.
		ShadowEnvironment.setExternalStorageDirectory(
				Paths.get(System.getProperty("sdcard", "target/sdcard")).toAbsolutePath());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The class named by -Dservice needs a no-argument constructor that this test can call.
		CordovaPlugin plugin = (CordovaPlugin) Class.forName(System.getProperty("service"))
				.getDeclaredConstructor().newInstance();
		plugin.cordova = () -> activity;
		String action = System.getProperty("action");
		JSONArray args = new JSONArray(System.getProperty("args", "[]"));
		// Plugin subclasses return their result directly; other plug-ins report only whether they
		// handled the action, and whatever they sent is read from the stub CallbackContext.
		if (plugin instanceof Plugin) {
			PluginResult result = ((Plugin) plugin).execute(action, args, "host");
			// Throws NullPointerException if execute returns null.
			System.out.println("result: " + result.status + " " + result.message);
		} else {
			CallbackContext callbackContext = new CallbackContext();
			boolean handled = plugin.execute(action, args, callbackContext);
			PluginResult sent = callbackContext.sent;
			System.out.println("handled: " + handled + ", sent: "
					+ (sent == null ? "nothing" : sent.status + " " + sent.message));
		}
		// Shows only the first activity that was started; toUri(0) prints its action, component,
		// data and extras.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + started.toUri(0));
		}
	}
}
