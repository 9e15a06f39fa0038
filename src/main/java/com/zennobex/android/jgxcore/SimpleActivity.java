package com.zennobex.android.jgxcore;

import android.app.Activity;

public class SimpleActivity extends Activity {

	/**
	 * Made with the activity, so subclasses can set properties before calling super.onCreate.
	 */
	protected JNIApp mMainApp = new JNIApp();
}
