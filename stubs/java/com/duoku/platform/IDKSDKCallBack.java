/* Stand-in for the Baidu game SDK (sign-in and billing): the callback of its calls, which gets
   their answer as a JSON text. */
package com.duoku.platform;

public interface IDKSDKCallBack {

	void onResponse(String paramString);
}
