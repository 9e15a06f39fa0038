/*
 * Holds static settings: two orientation codes, a payment request URL, and an app id, key and
 * orientation that are left unset.
 */
package com.zennobex.android.bdgame;

public class Constants {

	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_LANDSCAPE = 2;
	
	public static String mRequestURL = "http://pay.example/pay/baiduyun";
	
	public static String AppId = null;
	public static String AppKey = null;
	/**
	 * -1 matches neither orientation code until a value is assigned.
	 */
	public static int ScreenOrientation = -1;
	
}
