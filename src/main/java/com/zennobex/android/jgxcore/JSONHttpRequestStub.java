package com.zennobex.android.jgxcore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request made by JSONHttpRequest: the caller's data, and the reply once it is done.
 */
public class JSONHttpRequestStub {

	/** The reply when it is a JSON object. */
	public JSONObject mJSONObject = null;
	/** The reply when it is a JSON array. */
	public JSONArray mJSONArray = null;
	public Object mUserData = null;
}
