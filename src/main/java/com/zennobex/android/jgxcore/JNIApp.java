package com.zennobex.android.jgxcore;

import java.util.HashMap;

public class JNIApp {

	/**
	 * The engine's properties (texts, ids), by name.
	 */
	private final HashMap<String, String> mProperties = new HashMap<String, String>();

	public void setProperty(String name, String value) {
		mProperties.put(name, value);
	}
}
