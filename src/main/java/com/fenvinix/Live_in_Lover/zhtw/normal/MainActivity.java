/*
 * Hosts a Java ME game inside an Android activity. onCreate wires both keypads to this activity,
 * starts the MIDlet once per process on a daemon thread, and starts a second thread that fetches
 * promotion settings. The key callbacks forward each code to whatever MIDlet display MicroEmulator
 * currently exposes, and drop it while none exists. The banner and joystick fields are written by
 * the promotion thread and read by the lifecycle callbacks on the main thread, which is why they
 * are volatile and null-checked.
 */
package com.fenvinix.Live_in_Lover.zhtw.normal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import auer.view.ADView;
import auer.view.KeyViewAbstract;
import auer.view.KeyboardEventImp;

import com.fenvinix.lps.LPS_Banner;
import com.fenvinix.lps.LPS_Info;
import com.fenvinix.lps.Simon_Joystick;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Lays out the keypads and the ad banner, runs the MIDlet named by R.string.class_name in
 * MicroEmulator and passes it the keys, and starts the promotion banner and joystick overlay.
 */
public class MainActivity extends Activity implements KeyboardEventImp {

	/** MicroEmulator is one per process: the MIDlet is started once. */
	private static boolean midletStarted;
	/** Made by the promotion thread once the server has answered; null until then. */
	private volatile LPS_Banner banner;
	/**
	 * Made by the promotion thread right after the banner; null until then, so onPause and
	 * onResume skip it.
	 */
	private volatile Simon_Joystick joystick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		// Both keypads report to this activity, so their presses reach onClickDown and onClickUP
		// the same way.
		for (int id : new int[] { R.id.virtualKeyboardView1, R.id.numView }) {
			KeyViewAbstract keys = (KeyViewAbstract) findViewById(id);
			keys.setSuperView(mainLayout);
			keys.setVirtualKeyboardListener(this);
			keys.InitView();
		}
		ADView adView = (ADView) findViewById(R.id.adLayout);
		adView.setActivity(this);
		adView.InitView();

		// onCreate runs again when the activity is recreated; the static flag keeps a second
		// emulator from being started in the same process.
		if (!midletStarted) {
			midletStarted = true;
			final String midlet = getString(R.string.class_name);
			Thread emulator = new Thread(new Runnable() {
				public void run() {
					// The MIDlet class name is the last argument, after the class-loader option.
					Headless.main(new String[] { "--usesystemclassloader", midlet });
				}
			}, "microemu");
			// A daemon thread does not keep the VM from exiting.
			emulator.setDaemon(true);
			emulator.start();
		}

		final String lpsId = getString(R.string.lps_id);
		new Thread(new Runnable() {
			public void run() {
				// LPS_Info makes a WebView to read the user agent, which needs a Looper
				Looper.prepare();
				// Runs on this thread, so the network reads and the building of the banner and
				// joystick stay off the main thread.
				startPromotion(lpsId);
			}
		}, "lps").start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The promotion thread may not have made the banner yet, so a pause that comes before it
		// is ignored.
		if (banner != null) {
			banner.pauseBanner();
		}
		if (joystick != null) {
			joystick.pauseJoystick();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (banner != null) {
			banner.resumeBanner();
		}
		if (joystick != null) {
			joystick.resumeJoystick();
		}
	}

	public void onClickDown(KeyEvent event) {
		// Looked up on every press, since the MIDlet's display appears only after the emulator
		// thread has started it.
		DisplayAccess display = displayAccess();
		if (display != null) {
			// The key code goes through unchanged, so the MIDlet sees the keypad's
			// content-description code.
			display.keyPressed(event.getKeyCode());
		}
	}

	public void onClickUP(KeyEvent event) {
		DisplayAccess display = displayAccess();
		if (display != null) {
			display.keyReleased(event.getKeyCode());
		}
	}

	/** The running MIDlet's display, or null while it is starting. */
	private static DisplayAccess displayAccess() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	/** Asks the promotion server for the settings of lpsId and starts the banner and the joystick. */
	private void startPromotion(final String lpsId) {
		LPS_Info info = new LPS_Info();
		// open_sec, x_open_sec, x_status, open_times, open_status
		final String[] settings = info.getLPSInfo(lpsId);
		// List, URL, http_url, img_file, ad_id (the last three comma-separated, first one shown)
		final String[] bannerInfo = info.getLPSBanner(this, lpsId);
		// size, img_url, http_url, sec
		final String[] joystickInfo = info.getLPSJoystick(this, lpsId);
		// Seconds to milliseconds: an open_sec of "5" gives 5000; a missing value gives 0.
		final int startTime = toInt(settings[0]) * 1000;
		final int openStatus = toInt(settings[4]);

		// Bound to the main looper, so the banner's messages are only logged there.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.d("LPS", "banner: " + msg.what + " " + msg.obj);
			}
		};
		this.banner = new LPS_Banner(this, new LPS_Banner.LPSAttribute() {
			public String setLPSid() { return lpsId; }
			public int setLPS_open_status() { return openStatus; }
			public String setLPS_PIC_URL() { return bannerInfo[1]; }
			// Of a list such as "a.png,b.png", only "a.png" is used, as with the link and the ad
			// id.
			public String setLPS_PIC() { return first(bannerInfo[3]); }
			public String setLPS_AD_URL() { return first(bannerInfo[2]); }
			public int setStartTime() { return startTime; }
			// open_times, x_status and x_open_sec map to the close time, the closable flag and the
			// X-button delay; the seconds are turned into milliseconds here as well.
			public int setCloseTime() { return toInt(settings[3]) * 1000; }
			public boolean setClosable() { return toInt(settings[2]) == 1; }
			public int setXbuttonTime() { return toInt(settings[1]) * 1000; }
			public float setScaleAngle() { return 0; }
			public String setBanner_ad_id() { return first(bannerInfo[4]); }
		});
		this.banner.startBanner(handler);

		this.joystick = new Simon_Joystick(this, new Simon_Joystick.JoystickAttribute() {
			public String setLPSid() { return lpsId; }
			public int setLPS_open_status() { return openStatus; }
			public String setLPS_http_url_Joystick() { return joystickInfo[2]; }
			public int setLPS_size_Joystick() { return toInt(joystickInfo[0]); }
			public String setLPS_img_url_Joystick() { return joystickInfo[1]; }
			public int setLPS_sec_Joystick() { return toInt(joystickInfo[3]); }
			public int setStartTime() { return startTime; }
			public boolean isDebugMode() { return false; }
			public float setScaleAngle() { return 0; }
			public int getJoystickPosition() { return 8; }
		});
		// Started after the banner, with the same lpsId, open status and start time.
		this.joystick.startJoystick();
	}

	/** A server value as a number; 0 when the server did not answer. */
	private static int toInt(String value) {
		// Catching RuntimeException covers a null value, which fails on trim, as well as text that
		// is not a number.
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Returns the text before the first comma; null stays null, and a string with no comma comes
	 * back whole.
	 */
	private static String first(String list) {
		return list == null ? null : list.split(",")[0];
	}
}
