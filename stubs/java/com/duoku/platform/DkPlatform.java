/* Stand-in for the Baidu game SDK (sign-in and billing): no sign-in and no payment take place.
   init, pay and destroy log what they get (tag DkPlatform); login and pay answer at once with the
   state codes below; the floating window's callback is kept where a test can fire it. */
package com.duoku.platform;

import android.content.Context;
import android.util.Log;

import com.baidu.platformsdk.PayOrderInfo;

import java.util.UUID;

public class DkPlatform {

	private static final String TAG = "DkPlatform";

	/** What login answers: 1021 logged in; 1106 cancelled, 1022 failed, 1004 session expired. */
	public static int loginStateCode = 1021;
	/** What pay answers: -3002 failed, as nothing is paid here; 0 paid, set by tests only. */
	public static int payStateCode = -3002;
	/** The callback of the floating window, which the SDK calls when the player switches accounts. */
	public static IDKSDKCallBack suspendWindowCallBack = null;

	public static void init(Context context, DkPlatformSettings settings) {
		Log.i(TAG, "init " + settings.category + " appid=" + settings.appid + " appkey=" + settings.appkey + " orient=" + settings.orient);
	}

	public static void setDKSuspendWindowCallBack(IDKSDKCallBack callBack) {
		suspendWindowCallBack = callBack;
	}

	/**
	 * Answers as a guest, with a new session id each time.
	 */
	public static void login(IDKSDKCallBack callBack) {
		String answer = "{\"state_code\":" + loginStateCode + ",\"user_id\":\"guest\",\"user_name\":\"Guest\",\"user_sessionid\":\""
				+ UUID.randomUUID() + "\"}";
		Log.i(TAG, "login " + answer);
		callBack.onResponse(answer);
	}

	public static void pay(IDKSDKCallBack callBack, PayOrderInfo order) {
		Log.i(TAG, "pay " + order);
		callBack.onResponse("{\"state_code\":" + payStateCode + ",\"resultDesc\":\"" + (0 == payStateCode ? "paid" : "not paid") + "\"}");
	}

	public static void destroy(Context context) {
		Log.i(TAG, "destroy");
	}
}
