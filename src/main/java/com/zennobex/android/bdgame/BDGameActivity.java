/*
 * Sets up a BDGamePlatform bound to this activity once the parent onCreate has run, and passes
 * onDestroy on to it after the parent's own teardown.
 */
package com.zennobex.android.bdgame;

import android.os.Bundle;

import com.zennobex.android.jgxcore.SimpleActivity;

public class BDGameActivity extends SimpleActivity {

	private BDGamePlatform platform = null; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		platform = new BDGamePlatform(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		platform.onDestroy();
	}
}
