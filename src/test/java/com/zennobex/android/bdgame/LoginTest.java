package com.zennobex.android.bdgame;

import static com.zennobex.android.olcn.baidu.MainActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duoku.platform.DkPlatform;
import com.zennobex.android.olcn.baidu.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Login, session id, relogin and account switch, as the game's native code drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private BDGamePlatform platform;

	@Before
	public void startApp() throws Exception {
		// The cancel test changes this static, so it is set back to 1021, the logged-in answer,
		// before each activity is built.
		DkPlatform.loginStateCode = 1021;
		platform = PurchaseTest.platformOf(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/** What the next update() reports to the native code; it must report one thing. */
	private String report() {
		// The log keeps every entry since the test began, so the entry at index before is the one
		// this update() added.
		int before = logs("jgxbdgame").size();
		platform.update();
		List<String> reports = logs("jgxbdgame");
		assertEquals(before + 1, reports.size());
		return reports.get(before);
	}

	private void login() {
		platform.login();
		// Runs whatever the login posted to the main looper, so the next update() sees its
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginGivesTheSessionAndReloginAndSwitchReport() throws Exception {
		// No session before login gives an empty string, not null.
		assertEquals("", platform.getSessionId());
		login();
		assertEquals("nativeOnLoginDone 1", report());
		assertTrue(platform.isLogined());
		List<String> sdk = logs("DkPlatform");
		// The stub logs its answer as "login " plus JSON. The session id must be a JSON text whose
		// uid and token are that answer's user_id and user_sessionid.
		JSONObject answer = new JSONObject(sdk.get(sdk.size() - 1).substring("login ".length()));
		JSONObject session = new JSONObject(platform.getSessionId());
		assertEquals("baiduyun", session.getString("type"));
		assertEquals(answer.getString("user_id"), session.getString("uid"));
		assertEquals("YOUR_APP_ID", session.getString("appid"));
		assertEquals(answer.getString("user_sessionid"), session.getString("token"));

		// A second login still reports 1, yet the SDK log does not grow, so the SDK's login is not
		// called again.
		login();
		assertEquals("nativeOnLoginDone 1", report());
		assertEquals(sdk.size(), logs("DkPlatform").size());

		// State code 2005 from the floating window's callback reports 2 and logs the player out.
		DkPlatform.suspendWindowCallBack.onResponse("{\"state_code\":2005}");
		assertEquals("nativeOnLoginDone 2", report());
		assertFalse(platform.isLogined());
	}

	@Test
	public void cancelFailureAndExpiredSessionReportAndStayLoggedOut() {
		// State code and expected report: cancelled (1106) and failed (1022) report 0, and an
		// expired session (1004) reports 2.
		int[][] codeAndReport = { { 1106, 0 }, { 1022, 0 }, { 1004, 2 } };
		for (int[] expected : codeAndReport) {
			DkPlatform.loginStateCode = expected[0];
			login();
			assertEquals("nativeOnLoginDone " + expected[1], report());
			assertFalse(platform.isLogined());
			assertEquals("", platform.getSessionId());
		}
	}
}
