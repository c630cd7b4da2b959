/*
 * Robolectric tests for the Settsgis plug-in: each test gives the plug-in a real activity through
 * its cordova field, calls execute once, then checks what the stub CallbackContext kept and which
 * activity the shadow recorded as started. "starttsgis" must launch a main-action intent at one
 * fixed component and send OK; any other action returns false, sends nothing and starts nothing.
 */
package Norlerix.PZH.OA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettsgisTest {
	private Activity activity;
	private Settsgis plugin;
	/**
	 * JUnit builds a new test instance for each test method, so sent starts out null in every
	 * test.
	 */
	private final CallbackContext callbackContext = new CallbackContext();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		plugin = new Settsgis();
		// A lambda works here because the stub CordovaInterface declares only getActivity.
		plugin.cordova = () -> activity;
	}

	@Test
	public void starttsgisStartsTheGisAppAndReportsSuccess() throws Exception {
		assertTrue(plugin.execute("starttsgis", new JSONArray("[\"hello\"]"), callbackContext));
		assertEquals(PluginResult.Status.OK, callbackContext.sent.status);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertEquals(new ComponentName("norlerix.gis", "norlerix.gis.tsgisActivity"), intent.getComponent());
	}

	@Test
	public void otherActionsAreLeftUnhandled() throws Exception {
		assertFalse(plugin.execute("stoptsgis", new JSONArray("[\"hello\"]"), callbackContext));
		assertNull(callbackContext.sent);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
