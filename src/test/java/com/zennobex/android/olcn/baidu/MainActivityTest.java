package com.zennobex.android.olcn.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.duoku.platform.DkPlatformSettings;
import com.zennobex.android.bdgame.BDGamePlatform;
import com.zennobex.android.bdgame.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the host launches MainActivity and later closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Returns the messages of that tag in order, from the start of the test. Callers compare sizes
	 * before and after a call to find its new entries.
	 */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void startsThePlatformAndTheAdsAndClosesTheSdk() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

		assertTrue(logs("jgxbdgame").contains("setJavaObject"));
		// The stub logs its settings, so this checks the game category, app id, key and landscape
		// orientation that init was given.
		assertTrue(logs("DkPlatform").contains("init ONLINE_Game appid=YOUR_APP_ID appkey=YOUR_APP_KEY orient="
				+ DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE));
		assertTrue(logs("Kong").contains("setConfigData YOUR_CHANNEL_ID YOUR_CHANNEL_ID"));

		// Destroying the activity must reach DkPlatform.destroy.
		controller.pause().stop().destroy();
		assertTrue(logs("DkPlatform").contains("destroy"));
	}

	@Test
	public void aPortraitGameInitsTheSdkInPortrait() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The orientation is changed after the activity was built, so a new BDGamePlatform is
		// made. Its init is then the last DkPlatform log entry.
		Constants.ScreenOrientation = Constants.ORIENTATION_PORTRAIT;
		new BDGamePlatform(activity);
		List<String> sdk = logs("DkPlatform");
		assertEquals("init ONLINE_Game appid=YOUR_APP_ID appkey=YOUR_APP_KEY orient="
				+ DkPlatformSettings.SCREEN_ORIENTATION_PORTRAIT, sdk.get(sdk.size() - 1));
	}
}
