/*
 * Tests LPS_Info's queries in three ways: against a running PromotionServer and then after it
 * stops, against a local HttpServer that answers too late, and through MainActivity with no server
 * listening. The first test uses one LPS_Info for both phases, so its second half also shows that
 * answers from the first half are not reused.
 */
package com.fenvinix.Live_in_Lover.zhtw.normal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.fenvinix.lps.LPS_Info;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import standin.PromotionServer;

/** LPS_Info's queries against the promotion server's stand-in, and with the server away. */
@RunWith(AppTestRunner.class)
public class LpsInfoTest {

	@Test
	public void queriesReturnTheServersAnswersAndFallBackWhenItIsAway() throws Exception {
		// A set-up Activity supplies the Context that the country, banner, mobile id and joystick
		// queries take.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LPS_Info info = new LPS_Info();
		PromotionServer server = new PromotionServer();
		try {
			assertEquals("1", info.getLPSCountryID(activity));
			assertArrayEquals(new String[] { "0", "1", "1", "60", "1" }, info.getLPSInfo("1"));
			assertArrayEquals(new String[] { "7", "1", "1" }, info.getLPSVersionCode("1"));
			String[] banner = info.getLPSBanner(activity, "1");
			// Element 0 of the banner answer is left out of the comparison; only elements 1 to 4
			// are checked.
			assertArrayEquals(new String[] { PromotionServer.BANNER_IMAGES + "280/", PromotionServer.BANNER_LINK, "banner1.png", "7" },
					new String[] { banner[1], banner[2], banner[3], banner[4] });
			String mobileId = info.getLPSMobileID(activity);
			// The mobile id is checked only for being all digits, and the same value must then
			// appear as ua in the joystick link.
			assertTrue(mobileId.matches("\\d+"));
			String[] joystick = info.getLPSJoystick(activity, "1");
			assertEquals("3", joystick[0]);
			assertEquals(PromotionServer.JOYSTICK_FRAMES, joystick[1]);
			assertTrue(joystick[2], joystick[2].startsWith(PromotionServer.JOYSTICK_LINK + "?lps_id=1&member_id="));
			assertTrue(joystick[2], joystick[2].contains("&country_id=1&ua=" + mobileId + "&width="));
			assertEquals("200", joystick[3]);
			assertEquals("1", info.getLPSUnityVersion());
			// The test reads the first log record right after this call returns, so it expects the
			// page view to have been posted by then.
			LPS_Info.sendLPSPageViewLog(activity, 2, "1", "7");
			Map<String, String> log = server.logs.get(0);
			assertEquals("2", log.get("log_type"));
			assertEquals("7", log.get("ad_id"));
		} finally {
			server.stop();
		}

		// With the server stopped, string queries give "-1" and array queries give arrays of nulls
		// of fixed length: 5 for info and banner, 3 for version code, and 4 for joystick.
		assertEquals("-1", info.getLPSCountryID(activity));
		assertArrayEquals(new String[5], info.getLPSInfo("1"));
		assertArrayEquals(new String[3], info.getLPSVersionCode("1"));
		assertArrayEquals(new String[5], info.getLPSBanner(activity, "1"));
		assertEquals("-1", info.getLPSMobileID(activity));
		assertArrayEquals(new String[4], info.getLPSJoystick(activity, "1"));
		assertEquals("-1", info.getLPSUnityVersion());
	}

	@Test
	public void aRequestThatTimedOutDoesNotAnswerTheNextOne() throws Exception {
		CountDownLatch secondAsked = new CountDownLatch(1);
		CountDownLatch firstAnswered = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// the first query is answered late, while the second is under way; the second gets a 404
		server.createContext("/first", exchange -> {
			await(secondAsked, 0);
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("first".getBytes());
			exchange.close();
			firstAnswered.countDown();
		});
		server.createContext("/second", exchange -> {
			secondAsked.countDown();
			await(firstAnswered, 300);
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			// The first handler cannot answer until the second request arrives, so the first
			// getSite must give up on its own within the time limit passed to the constructor.
			LPS_Info info = new LPS_Info(1000);
			String host = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("###Http Time Out###", info.getSite(host + "/first", LPS_Info.POST, null));
			// The late reply "first" comes in while this request is open. The second handler waits
			// for it plus 300 ms and then sends a 404 with no body. Getting null here rather than
			// "first" shows that each request reads only its own reply.
			assertNull(info.getSite(host + "/second", LPS_Info.POST, null));
		} finally {
			server.stop(0);
		}
	}

	/** Waits for the latch, then ms more. */
	static void await(CountDownLatch latch, long ms) {
		try {
			// The result of await is ignored, so a latch that never counts down only delays the
			// handler by five seconds, and the sleep still follows.
			latch.await(5, TimeUnit.SECONDS);
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void withTheServerAwayTheActivityShowsNoPromotion() throws Exception {
		// This test starts no PromotionServer, so every promotion query the Activity makes goes
		// unanswered.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(MainActivityTest.waitFor(() -> ShadowLog.getLogsForTag("LPS").stream()
				.anyMatch(log -> log.msg.equals("banner: 4 LPS Status Closed")), 15000));
		// Runs the looper 500 ms longer, so a banner or overlay added just after the log line
		// would still be caught.
		MainActivityTest.waitFor(() -> false, 500);
		// A single child means neither the promotion banner nor the joystick overlay was added
		// next to the main layout.
		assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}
}
