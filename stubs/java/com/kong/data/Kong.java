/* Stand-in for the Kong ad SDK: shows no ads; each call logs its arguments (tag Kong). */
package com.kong.data;

import android.content.Context;
import android.util.Log;

public class Kong {

	private static final String TAG = "Kong";

	public static void setConfigData(Context context, String appChannel, String adChannel) {
		Log.i(TAG, "setConfigData " + appChannel + " " + adChannel);
	}

	public static void startFullPage(Context context) {
		Log.i(TAG, "startFullPage");
	}

	public static void startNotifi(Context context) {
		Log.i(TAG, "startNotifi");
	}

	public static void startBanner(Context context) {
		Log.i(TAG, "startBanner");
	}

	public static void startAnimPage(Context context, int seconds) {
		Log.i(TAG, "startAnimPage " + seconds);
	}

	public static void setAction(Context context, int action) {
		Log.i(TAG, "setAction " + action);
	}
}
