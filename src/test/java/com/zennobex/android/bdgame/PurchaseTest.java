/*
 * Tests of buying, order polling, finishing and saved orders, run against PayServer on the
 * loopback address with Constants.mRequestURL pointed at it. Requests run on worker threads and
 * their answers are posted to the main looper, so run() and waitFor() sleep in 10 ms steps and
 * idle the looper after each step. Outcomes are read from logs: DkPlatform for the SDK's pay
 * calls, BDGame for poll results and finishPay counts, and jgxbdgame for reports to native code.
 * server.mPosts holds each form the platform sent.
 */
package com.zennobex.android.bdgame;

import static com.zennobex.android.olcn.baidu.MainActivityTest.logs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.duoku.platform.DkPlatform;
import com.zennobex.android.olcn.baidu.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/**
 * Buying, order polling, finishing and saved orders, against the pay server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private PayServer server;
	private MainActivity activity;
	private BDGamePlatform platform;

	/**
	 * Reads BDGameActivity's private platform field by reflection. LoginTest uses this too.
	 */
	static BDGamePlatform platformOf(BDGameActivity activity) throws Exception {
		Field field = BDGameActivity.class.getDeclaredField("platform");
		field.setAccessible(true);
		return (BDGamePlatform) field.get(activity);
	}

	@Before
	public void startServerAndApp() throws Exception {
		// -3002 makes the stub's pay answer "not paid". Only the polling test sets 0.
		DkPlatform.payStateCode = -3002;
		server = new PayServer();
		// The server is started and its url stored before the activity, and so the platform, is
		// built.
		Constants.mRequestURL = server.url();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		platform = platformOf(activity);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper for about that long, as the app's own thread would. */
	private void run(int millis) throws InterruptedException {
		// Loops millis / 10 times. For example, run(1500) is 150 sleeps of 10 ms, each followed by
		// an idle that delivers any worker replies posted meanwhile.
		for (int waited = 0; waited < millis; waited += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after about 5000 ms, and the final assert then fails the test.
		for (int waited = 0; waited < 5000 && !condition.getAsBoolean(); waited += 10) {
			run(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private void payPurchase(String productId) {
		// The last argument, here "data-gold", comes back as the last field of nativeOnPayDone.
		// The price "6" reaches the SDK as cents=600.
		platform.payPurchase(productId, "Gold", "6", "http://cb", "u1", "desc", "ch1", "data-" + productId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Buys one item and returns the order id that the SDK's pay got. */
	private String buy(String productId) throws InterruptedException {
		int before = logs("DkPlatform").size();
		payPurchase(productId);
		// The SDK's pay is only called once the server has answered with an order, so this waits
		// for the DkPlatform log to grow.
		waitFor(() -> logs("DkPlatform").size() > before);
		String pay = logs("DkPlatform").get(before);
		// Takes the text between "pay order=" and the next space. For example, "pay order=P1
		// product=Gold ..." gives "P1".
		return pay.substring("pay order=".length(), pay.indexOf(' ', "pay order=".length()));
	}

	private boolean polled(String orderId, int status) {
		// The BDGame log lines of a poll read, for example, "orderid: P1, 3".
		return logs("BDGame").contains("orderid: " + orderId + ", " + status);
	}

	private int polls(String orderId) {
		int polls = 0;
		// Iterates a copy because the server's threads may add to mPosts during the loop. Only
		// model=2 posts, the status polls, whose payIds list holds the order are counted.
		for (Map<String, String> form : new ArrayList<Map<String, String>>(server.mPosts)) {
			if ("2".equals(form.get("model")) && List.of(form.get("payIds").split(",")).contains(orderId)) {
				polls++;
			}
		}
		return polls;
	}

	/** Runs one update(), as the game loop does, and returns every nativeOnPayDone reported so far. */
	private List<String> payDone() {
		// Returns every nativeOnPayDone since the test began, not only those of this update().
		platform.update();
		List<String> reports = new ArrayList<String>();
		for (String report : logs("jgxbdgame")) {
			if (report.startsWith("nativeOnPayDone")) {
				reports.add(report);
			}
		}
		return reports;
	}

	@Test
	public void unpaidBuyIsHeldUntilStartedAndFinishDropsIt() throws Exception {
		// Purchasing is started and then stopped before the buy, so the result is held back until
		// startPurchase is called again.
		platform.startPurchase(1, 1);
		platform.stopPurchase();
		String orderId = buy("gold");
		// A progress dialog is up while the order request runs. It is checked as gone once pay has
		// been called.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		Map<String, String> form = server.mPosts.get(0);
		assertEquals("1", form.get("model"));
		assertEquals("u1", form.get("uid"));
		assertEquals("gold", form.get("itemid"));
		assertEquals("6", form.get("price"));
		assertEquals("com.zennobex.android.olcn.baidu", form.get("pkgid"));
		assertEquals("1.0", form.get("gversion"));
		assertEquals("02:00:00:00:00:00", form.get("imei"));
		assertTrue(logs("DkPlatform").contains("pay order=" + orderId + " product=Gold ratio=1 cents=600 ext=none"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// While stopped, update() reports nothing. After startPurchase the unpaid order is
		// reported with 0.
		assertTrue(payDone().isEmpty());
		platform.startPurchase(1, 1);
		assertEquals(List.of("nativeOnPayDone 0 gold " + orderId + " data-gold"), payDone());

		File saved = new File(activity.getFilesDir(), "baidugamehistory.dat");
		byte[] withOrder = Files.readAllBytes(saved.toPath());
		platform.finishPurchase("unknown");
		// Finishing an unknown id leaves the saved file byte for byte unchanged. Finishing the
		// real order leaves it starting with the int 0.
		assertArrayEquals(withOrder, Files.readAllBytes(saved.toPath()));
		platform.finishPurchase(orderId);
		DataInputStream in = new DataInputStream(new FileInputStream(saved));
		assertEquals(0, in.readInt());
		in.close();
	}

	@Test
	public void paidOrdersArePolledForTheTriesGivenAndReported() throws Exception {
		DkPlatform.payStateCode = 0;
		String gold = buy("gold");
		// One poll, answered UNPAID, comes before startPurchase is called.
		waitFor(() -> polled(gold, PayServer.UNPAID));
		platform.startPurchase(1, 2);
		// With that first poll, startPurchase(1, 2) brings the count to 3, and 1.5 s more shows no
		// further poll.
		waitFor(() -> polls(gold) == 3);
		run(1500);
		assertEquals(3, polls(gold));

		String silver = buy("silver");
		String iron = buy("iron");
		waitFor(() -> polled(silver, PayServer.UNPAID) && polled(iron, PayServer.UNPAID));
		// PAID is expected to report 1 and FAILED 0. NOTIFIED gets no report, which is why only
		// two reports are expected.
		server.mark(gold, PayServer.PAID);
		server.mark(silver, PayServer.FAILED);
		server.mark(iron, PayServer.NOTIFIED);
		platform.startPurchase(1, 1);
		waitFor(() -> polled(gold, PayServer.PAID) && polled(silver, PayServer.FAILED) && polled(iron, PayServer.NOTIFIED));

		List<String> reports = payDone();
		assertEquals(2, reports.size());
		assertTrue(reports.contains("nativeOnPayDone 1 gold " + gold + " data-gold"));
		assertTrue(reports.contains("nativeOnPayDone 0 silver " + silver + " data-silver"));
		platform.finishPurchase("unknown");
		assertTrue(logs("BDGame").contains("finishPay 2"));
	}

	@Test
	public void savedOrdersArePolledAfterARestart() throws Exception {
		String orderId = buy("gold");
		server.mark(orderId, PayServer.PAID);
		// A second platform on the same activity finds the order in the saved file and polls it
		// without a new buy.
		BDGamePlatform restarted = new BDGamePlatform(activity);
		restarted.startPurchase(1, 1);
		waitFor(() -> polled(orderId, PayServer.PAID));
		restarted.update();
		assertTrue(logs("jgxbdgame").contains("nativeOnPayDone 1 gold " + orderId + " data-gold"));
	}

	@Test
	public void serverErrorsShowAToastAndCancelDropsTheRequest() throws Exception {
		// An empty product id makes the server answer without a payId, which shows the toast. A
		// stopped server shows the same toast.
		payPurchase("");
		waitFor(() -> 1 == ShadowToast.shownToastCount());
		assertEquals("网络错误，请重试.", ShadowToast.getTextOfLatestToast());
		server.stop();
		payPurchase("gold");
		waitFor(() -> 2 == ShadowToast.shownToastCount());
		assertEquals("网络错误，请重试.", ShadowToast.getTextOfLatestToast());

		// A server that takes the request and never answers: the reply of the cancelled request,
		// the error of the closed connection, must not reach the platform.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Constants.mRequestURL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
		payPurchase("gold");
		// Cancelling the dialog must drop the request. After the socket closes, the toast count
		// stays at 2, so the failed request reaches no listener.
		ShadowDialog.getLatestDialog().cancel();
		run(100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		silent.close();
		run(200);
		assertEquals(2, ShadowToast.shownToastCount());
		platform.finishPurchase("unknown");
		assertTrue(logs("BDGame").contains("finishPay 0"));
	}
}
