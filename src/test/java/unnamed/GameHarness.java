/*
 * Wraps MicroEmulator's headless runner. launch starts it once per JVM, and the other helpers send
 * key events to the running MIDlet's display and poll conditions with short sleeps. Whichever of
 * start or initDevice is called first decides whether the game MIDlet runs, because every later
 * call returns at once.
 */
package unnamed;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless emulator inside the test JVM (one emulator a JVM). */
final class GameHarness {

   /**
    * Set before Headless.main, so no later call can launch again.
    */
   private static boolean started;

   private GameHarness() {
   }

   /** Starts the game's MIDlet as the README's command does, and waits until it runs. */
   static synchronized void start() {
      launch("current.AVGMidlet");
   }

   /** Sets the emulator's device up (images, fonts, record stores) without starting the game. */
   static synchronized void initDevice() {
      launch(null);
   }

   private static void launch(String midlet) {
      if (started) {
         return;
      }
      started = true;
      // Without a MIDlet name, only the device is set up.
      Headless.main(midlet == null ? new String[] {"--usesystemclassloader"}
            : new String[] {"--usesystemclassloader", midlet});
      // A non-null MIDletAccess means the emulator is up. The limit for this is 20 s.
      if (!waitFor(() -> MIDletBridge.getMIDletAccess() != null, 20000)) {
         throw new IllegalStateException("the emulator did not start");
      }
   }

   static DisplayAccess display() {
      MIDletAccess access = MIDletBridge.getMIDletAccess();
      return access.getDisplayAccess();
   }

   static void press(int keyCode) {
      hold(keyCode, 150);
      sleep(150);
   }

   static void hold(int keyCode, long ms) {
      display().keyPressed(keyCode);
      sleep(ms);
      display().keyReleased(keyCode);
   }

   static boolean waitFor(BooleanSupplier condition, long ms) {
      long end = System.currentTimeMillis() + ms;
      while (!condition.getAsBoolean()) {
         // The condition is checked once before the clock, so a condition that already holds
         // returns true even with ms 0.
         if (System.currentTimeMillis() > end) {
            return false;
         }
         sleep(20);
      }
      return true;
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         // Restores the interrupt flag, so a loop that checks Thread.interrupted, such as the
         // battle ender, still stops.
         Thread.currentThread().interrupt();
      }
   }
}
