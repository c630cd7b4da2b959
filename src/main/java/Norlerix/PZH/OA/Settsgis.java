/*
 * A Cordova plugin that handles only the "starttsgis" action: it starts a fixed activity in
 * another package, then reports success. A failed launch is only logged, so the callback succeeds
 * whether or not the activity started.
 */
package Norlerix.PZH.OA;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Settsgis extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {

		boolean handled=false;
		if("starttsgis".equals(action)){
			Log.e("服务gps","gps");
			try{
				Intent intent = new Intent(Intent.ACTION_MAIN);
		        intent.setComponent(new ComponentName("norlerix.gis", "norlerix.gis.tsgisActivity"));
				cordova.getActivity().startActivity(intent);
			}
			catch(Exception e1)
			{
				Log.e("服务gps",e1.getMessage());
			}
			// On an empty argument array, data.getString(0) throws JSONException out of execute.
			// That happens after the launch attempt but before success is sent.
			Log.e("服务gps","启动服务gps"+data.getString(0));
			callbackContext.success();
			handled=true;
		}
		// False is returned for every other action, so Cordova treats that action as unknown.
		return handled;
	}
}
