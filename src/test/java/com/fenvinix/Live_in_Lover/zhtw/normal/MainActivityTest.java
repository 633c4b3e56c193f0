/*
 * Drives the real MainActivity under Robolectric. Each test gets a freshly set-up Activity and
 * waits until the emulated MIDlet has a display, while one PromotionServer serves the whole class.
 * Helpers find pads and keys by id and send touches to them, wrap the MIDlet's display in a proxy
 * that records key events, and step the main looper in small slices through waitFor. The banner,
 * close button and joystick overlay are found as children of the content view or adLayout, and the
 * server's logs are filtered by log_type to check what the app reported.
 */
package com.fenvinix.Live_in_Lover.zhtw.normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import auer.view.KeyViewAbstract;

import com.fenvinix.lps.LPS_Banner;
import com.google.ads.AdView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import standin.PromotionServer;

/** The Android shell as the app runs it: the Activity with the game, keypads, ad banner and promotion. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

	/**
	 * Started once in startServer and stopped once in stopServer, and its logs are never cleared,
	 * so they gather records from every test in the class.
	 */
	static PromotionServer server;
	/**
	 * Set anew by startActivity before each test.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/** The key events the game's display gets. */
	final List<String> keys = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void startServer() throws Exception {
		server = new PromotionServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startActivity() throws Exception {
		// setup moves the Activity through to resumed and visible. The game then starts on its
		// own, so the test polls until MIDletBridge reports a MIDlet with a display access.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertTrue("the game runs", waitFor(() -> MIDletBridge.getMIDletAccess() != null
				&& MIDletBridge.getMIDletAccess().getDisplayAccess() != null, 20000));
	}

	/**
	 * Runs the main looper until the condition holds, its clock at a third of real time: the banner
	 * is built on a timer thread while its attaching waits 100 ms on the looper.
	 */
	static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		// Example: ms 2000 allows up to 200 rounds, each idling the looper 10 ms and then sleeping
		// 30 ms of real time. The condition is checked after each idle, so even a condition that
		// is already true costs one round.
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(30);
		}
		return false;
	}

	/** Records the key events passed on to the game's real display. */
	void recordKeys() {
		// Must run after startActivity has seen a display access, because the proxy wraps the one
		// present at this moment; a display access set later would bypass the recording.
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		DisplayAccess display = access.getDisplayAccess();
		access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
				new Class<?>[] { DisplayAccess.class }, (proxy, method, args) -> {
					// a pad's first touch also releases "no key" (0): left out here
					if (method.getName().startsWith("key") && (Integer) args[0] != 0) {
						// Records the method name and key code, for example "keyPressed -5".
						keys.add(method.getName() + " " + args[0]);
					}
					// Every call, recorded or not, goes on to the real display with the same
					// arguments and returns its result, so the game behaves as without the proxy.
					return method.invoke(display, args);
				}));
	}

	/** Touches a keypad at the centre of one of its keys (the pads read x on the screen, y in the pad). */
	void touch(int padId, int keyId, int action) {
		View pad = activity.findViewById(padId);
		Rect padRect = new Rect();
		Rect keyRect = new Rect();
		pad.getGlobalVisibleRect(padRect);
		activity.findViewById(keyId).getGlobalVisibleRect(keyRect);
		// x is the key's global centre, while y is taken relative to the pad's top. Both times are
		// 0 and no meta state is set.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, keyRect.centerX(), keyRect.centerY() - padRect.top, 0));
	}

	/** A point in a keypad, as its touches give it: x of one key's centre, y of another's. */
	int[] at(View pad, int xKeyId, int yKeyId) {
		Rect padRect = new Rect();
		Rect xRect = new Rect();
		Rect yRect = new Rect();
		pad.getGlobalVisibleRect(padRect);
		activity.findViewById(xKeyId).getGlobalVisibleRect(xRect);
		activity.findViewById(yKeyId).getGlobalVisibleRect(yRect);
		return new int[] { xRect.centerX(), yRect.centerY() - padRect.top };
	}

	/** A touch of as many fingers as points, finger i (pointer id i) at points[i]. */
	static MotionEvent fingers(int action, int[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		// Builds an event with points.length pointers, no meta or button state, precision 1,
		// device 0, and no edge flags, source or flags. For POINTER_DOWN and POINTER_UP the caller
		// must put the pointer index into action.
		return MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	<T extends View> T content(Class<T> type, Predicate<View> which) {
		// Looks only at direct children of the content view, and returns the first one that has
		// the type and passes the predicate, or null if none does.
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			if (type.isInstance(child) && which.test(child)) {
				return type.cast(child);
			}
		}
		return null;
	}

	List<Map<String, String>> logs(String logType) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		// Holds the lock of server.logs while reading, so code that locks the same list cannot
		// change it mid-loop. The filtered copy is returned so callers can read it without the
		// lock.
		synchronized (server.logs) {
			for (Map<String, String> log : server.logs) {
				if (logType.equals(log.get("log_type"))) {
					found.add(log);
				}
			}
		}
		return found;
	}

	@Test
	public void startsTheGameInTheEmulator() {
		// The expected class name comes from the app's resources, so the test follows whichever
		// MIDlet the build names there.
		assertEquals(activity.getString(R.string.class_name),
				MIDletBridge.getMIDletAccess().midlet.getClass().getName());
	}

	@Test
	public void keypadKeySendsDownAndUpToTheGameAndFlashesFeedback() throws Exception {
		recordKeys();
		ViewGroup mainLayout = activity.findViewById(R.id.mainLayout);
		int children = mainLayout.getChildCount();
		// A FIRE touch sends one keyPressed -5 at once and adds one feedback view to mainLayout.
		touch(R.id.virtualKeyboardView1, R.id.fireView, MotionEvent.ACTION_DOWN);
		assertEquals(List.of("keyPressed -5"), keys);
		assertEquals(children + 1, mainLayout.getChildCount());
		// The feedback view goes away by itself within 2000 ms of looper time, before the finger
		// is lifted.
		assertTrue("feedback removed", waitFor(() -> mainLayout.getChildCount() == children, 2000));
		touch(R.id.virtualKeyboardView1, R.id.fireView, MotionEvent.ACTION_UP);
		assertEquals(List.of("keyPressed -5", "keyReleased -5"), keys);
	}

	@Test
	public void numberKeySlidingOntoAnotherReleasesTheFirst() {
		recordKeys();
		touch(R.id.numView, R.id.numView5, MotionEvent.ACTION_DOWN);
		// A move that stays on the same key sends nothing more; moving onto key 6 releases 5
		// before pressing 6. 53 and 54 are the character codes of '5' and '6'.
		touch(R.id.numView, R.id.numView5, MotionEvent.ACTION_MOVE);
		touch(R.id.numView, R.id.numView6, MotionEvent.ACTION_MOVE);
		touch(R.id.numView, R.id.numView6, MotionEvent.ACTION_UP);
		assertEquals(List.of("keyPressed 53", "keyReleased 53", "keyPressed 54", "keyReleased 54"), keys);
	}

	@Test
	public void liftingOneOfTwoFingersReleasesOnlyItsKey() {
		recordKeys();
		View pad = activity.findViewById(R.id.virtualKeyboardView1);
		int[] left = at(pad, R.id.leftImageView4, R.id.leftImageView4);
		int[] fire = at(pad, R.id.fireView, R.id.fireView);
		// Combining the left key's x with the down key's y gives a point that the test treats as
		// lying on no key.
		int[] noKey = at(pad, R.id.leftImageView4, R.id.downImageView8);
		// Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the second
		// finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, left));
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, left, fire));
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, left, fire));
		// Lifting the second finger releases only FIRE; left stays pressed until the last finger
		// goes up.
		assertEquals(List.of("keyPressed -3", "keyPressed -5", "keyReleased -5"), keys);
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, left));
		assertEquals(List.of("keyPressed -3", "keyPressed -5", "keyReleased -5", "keyReleased -3"), keys);

		// the first finger on no key, the second on FIRE, then the touch is cancelled
		keys.clear();
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, noKey));
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, noKey, fire));
		// The cancel releases FIRE, the one key still held, and nothing is recorded for the finger
		// on no key.
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_CANCEL, noKey, fire));
		assertEquals(List.of("keyPressed -5", "keyReleased -5"), keys);
	}

	@Test
	public void closingTheAdBannerRebuildsItASecondLater() throws Exception {
		ViewGroup ad = activity.findViewById(R.id.adLayout);
		// The banner counts as ready once adLayout holds both the ad view and its close button.
		assertTrue("close button shown", waitFor(() -> ad.getChildCount() == 2, 2000));
		View banner = ad.getChildAt(0);
		assertTrue(banner instanceof AdView);
		ad.getChildAt(1).performClick();
		// The close click removes both children at once.
		assertEquals(0, ad.getChildCount());
		// 900 ms of looper time is not yet enough for the rebuild; the next wait covers the rest
		// of the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(0, ad.getChildCount());
		assertTrue(waitFor(() -> ad.getChildCount() == 2, 2000));
		// A new AdView is built rather than the old one being put back.
		assertNotSame(banner, ad.getChildAt(0));
	}

	@Test
	public void promotionBannerShowsOpensItsLinkAndCloses() throws Exception {
		ViewGroup mainLayout = activity.findViewById(R.id.mainLayout);
		// The promotion banner is the RelativeLayout in the content view other than mainLayout,
		// and the wait allows it up to 15000 ms of looper time to appear.
		assertTrue("banner shown", waitFor(() -> content(RelativeLayout.class, v -> v != mainLayout) != null, 15000));
		RelativeLayout banner = content(RelativeLayout.class, v -> v != mainLayout);
		ImageView image = (ImageView) banner.getChildAt(0);
		ImageView close = (ImageView) banner.getChildAt(1);
		// a 320 wide screen gets the 280 banner, with the small close image
		assertEquals(280, image.getDrawable().getIntrinsicWidth());
		assertEquals(50, close.getDrawable().getIntrinsicWidth());
		assertEquals(View.INVISIBLE, close.getVisibility());
		assertTrue("close button after x_open_sec", waitFor(() -> close.getVisibility() == View.VISIBLE, 3000));

		// Clicking the image opens the link with ACTION_VIEW, logs a page view of type 2 for ad 7,
		// and leaves the image disabled.
		image.performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(PromotionServer.BANNER_LINK, link.getDataString());
		assertTrue("page view logged", waitFor(() -> logs("2").size() == 1, 5000));
		assertEquals("7", logs("2").get(0).get("ad_id"));
		assertFalse(image.isEnabled());

		// Closing hides the banner rather than removing it, logs type 1 with the app's lps_id, and
		// writes a line under the LPS log tag.
		close.performClick();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertTrue("close logged", waitFor(() -> logs("1").size() == 1, 5000));
		assertEquals(activity.getString(R.string.lps_id), logs("1").get(0).get("lps_id"));
		assertTrue("close reported", waitFor(() -> ShadowLog.getLogsForTag("LPS").stream()
				.anyMatch(log -> log.msg.equals("banner: 1 Click Close Button")), 2000));
	}

	@Test
	public void promotionBannerWhoseImageDoesNotDecodeStillRunsItsTimers() throws Exception {
		final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
		// Records the what of each message on the main looper; the banner below reports to this
		// handler instead of the Activity.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		// the server answers 200, but with JSON where the image should be: as on a device, it decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The picture URL points at a page that answers with JSON. The start time is 0, the close
		// time is 1000 and the banner is not closable, so message 2 can only come from the close
		// timer, with no image ever shown.
		new LPS_Banner(activity, new LPS_Banner.LPSAttribute() {
			public String setLPSid() { return "1"; }
			public int setLPS_open_status() { return 1; }
			public String setLPS_PIC_URL() { return PromotionServer.HOST + "/lps/"; }
			public String setLPS_PIC() { return "getLPSUnityVersion.jsp"; }
			public String setLPS_AD_URL() { return PromotionServer.BANNER_LINK; }
			public int setStartTime() { return 0; }
			public int setCloseTime() { return 1000; }
			public boolean setClosable() { return false; }
			public int setXbuttonTime() { return 0; }
			public float setScaleAngle() { return 0; }
			public String setBanner_ad_id() { return "7"; }
		}).startBanner(handler);
		assertTrue("closed by its timer", waitFor(() -> messages.contains(2), 10000));
	}

	@Test
	public void joystickOverlayPlaysItsFramesInItsCellAndOpensItsLink() throws Exception {
		assertTrue("overlay shown", waitFor(() -> content(LinearLayout.class, v -> true) != null, 15000));
		LinearLayout grid = content(LinearLayout.class, v -> true);
		// cell 8: row 2, column 4
		ViewGroup cell = (ViewGroup) ((ViewGroup) grid.getChildAt(1)).getChildAt(3);
		ImageView joystick = (ImageView) cell.getChildAt(0);
		// The frames are the ImageView's background, not its image.
		AnimationDrawable frames = (AnimationDrawable) joystick.getBackground();
		assertEquals(3, frames.getNumberOfFrames());
		assertTrue(frames.isRunning());
		assertSame(frames.getFrame(0), frames.getCurrent());
		// 200 ms of looper time moves the animation on by exactly one frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertSame(frames.getFrame(1), frames.getCurrent());

		joystick.performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// Only the start of the link is fixed, in the same form that LpsInfoTest checks for
		// getLPSJoystick.
		assertTrue(link.getDataString().startsWith(PromotionServer.JOYSTICK_LINK + "?lps_id=1&"));
	}

	@Test
	public void pausingHidesTheBannerAndStopsTheJoystickUntilResumed() throws Exception {
		ViewGroup mainLayout = activity.findViewById(R.id.mainLayout);
		assertTrue("banner and overlay shown", waitFor(() -> content(RelativeLayout.class, v -> v != mainLayout) != null
				&& content(LinearLayout.class, v -> true) != null, 15000));
		RelativeLayout banner = content(RelativeLayout.class, v -> v != mainLayout);
		LinearLayout grid = content(LinearLayout.class, v -> true);
		ViewGroup cell = (ViewGroup) ((ViewGroup) grid.getChildAt(1)).getChildAt(3);
		AnimationDrawable frames = (AnimationDrawable) cell.getChildAt(0).getBackground();
		// a device's window manager tells the window it is shown; Robolectric's does not, and
		// hidden views would then keep their drawables animating
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// pause sets both views to GONE and stops the animation, and the current frame then stays
		// the same through 500 ms of looper time.
		controller.pause();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		assertFalse(frames.isRunning());
		Drawable frame = frames.getCurrent();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertSame(frame, frames.getCurrent());

		// resume makes both views visible again and restarts the frames.
		controller.resume();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertTrue(frames.isRunning());
	}
}
