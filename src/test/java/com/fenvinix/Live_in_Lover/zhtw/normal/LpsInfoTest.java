package com.fenvinix.Live_in_Lover.zhtw.normal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.fenvinix.lps.LPS_Info;

import java.util.Map;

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
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LPS_Info info = new LPS_Info();
		PromotionServer server = new PromotionServer();
		try {
			assertEquals("1", info.getLPSCountryID(activity));
			assertArrayEquals(new String[] { "0", "1", "1", "60", "1" }, info.getLPSInfo("1"));
			assertArrayEquals(new String[] { "7", "1", "1" }, info.getLPSVersionCode("1"));
			String[] banner = info.getLPSBanner(activity, "1");
			assertArrayEquals(new String[] { PromotionServer.BANNER_IMAGES + "280/", PromotionServer.BANNER_LINK, "banner1.png", "7" },
					new String[] { banner[1], banner[2], banner[3], banner[4] });
			String mobileId = info.getLPSMobileID(activity);
			assertTrue(mobileId.matches("\\d+"));
			String[] joystick = info.getLPSJoystick(activity, "1");
			assertEquals("3", joystick[0]);
			assertEquals(PromotionServer.JOYSTICK_FRAMES, joystick[1]);
			assertTrue(joystick[2], joystick[2].startsWith(PromotionServer.JOYSTICK_LINK + "?lps_id=1&member_id="));
			assertTrue(joystick[2], joystick[2].contains("&country_id=1&ua=" + mobileId + "&width="));
			assertEquals("200", joystick[3]);
			assertEquals("1", info.getLPSUnityVersion());
			LPS_Info.sendLPSPageViewLog(activity, 2, "1", "7");
			Map<String, String> log = server.logs.get(0);
			assertEquals("2", log.get("log_type"));
			assertEquals("7", log.get("ad_id"));
		} finally {
			server.stop();
		}

		assertEquals("-1", info.getLPSCountryID(activity));
		assertArrayEquals(new String[5], info.getLPSInfo("1"));
		assertArrayEquals(new String[3], info.getLPSVersionCode("1"));
		assertArrayEquals(new String[5], info.getLPSBanner(activity, "1"));
		assertEquals("-1", info.getLPSMobileID(activity));
		assertArrayEquals(new String[4], info.getLPSJoystick(activity, "1"));
		assertEquals("-1", info.getLPSUnityVersion());
	}

	@Test
	public void withTheServerAwayTheActivityShowsNoPromotion() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(MainActivityTest.waitFor(() -> ShadowLog.getLogsForTag("LPS").stream()
				.anyMatch(log -> log.msg.equals("banner: 4 LPS Status Closed")), 15000));
		MainActivityTest.waitFor(() -> false, 500);
		assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}
}
