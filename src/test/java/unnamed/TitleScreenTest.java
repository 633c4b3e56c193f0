/*
 * Drives the title screen of the running MIDlet through its menu, with tests run in name order so
 * that each starts where the previous one left the screen. Screen state is read by painting the
 * current TitleScreen into an off-screen image and sampling pixels. menuIndex is read only for the
 * cursor position. SaveContinueTest reuses the key codes, startToMenu, choose, colourAt and
 * inMenu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import current.AVGMidlet;

/** The title's jobs, in the order a player meets them; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {
   static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4;

   static TitleScreen title() {
      // The cast throws ClassCastException whenever anything other than a TitleScreen is current.
      return (TitleScreen)GameHarness.display().getCurrent();
   }

   /** The colour the screen shows at (x, y). */
   static int colourAt(int x, int y) {
      Image shot = Image.createImage(TitleScreen.screenWidth, TitleScreen.screenHeight);
      // Painting into a screen-sized image gives the frame as drawn. The alpha byte is masked off
      // below, so comparisons use plain RGB.
      title().paint(shot.getGraphics());
      int[] rgb = new int[1];
      shot.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   /** Whether red text (the load error) shows on the band of rows where it is drawn. */
   static boolean showsLoadError() {
      Image shot = Image.createImage(TitleScreen.screenWidth, TitleScreen.screenHeight);
      title().paint(shot.getGraphics());
      // Reads 16 full-width rows starting at half the design height, looking for any pure red
      // pixel.
      int[] rgb = new int[TitleScreen.screenWidth * 16];
      shot.getRGB(rgb, 0, TitleScreen.screenWidth, 0, TitleScreen.designHeight / 2, TitleScreen.screenWidth, 16);
      return Arrays.stream(rgb).anyMatch(c -> (c & 0xFFFFFF) == 0xFF0000);
   }

   static boolean inMenu() {
      // the menu panel (select.png) is drawn only in the menu
      return colourAt(TitleScreen.offsetX + 128, TitleScreen.offsetY + 162) == 0xC0C8E0;
   }

   /** Starts the game and goes through logo, caution and title to the menu. */
   static void startToMenu() {
      GameHarness.start();
      assertTrue(GameHarness.waitFor(() -> GameHarness.display().getCurrent() instanceof TitleScreen, 10000));
      // Each colour at (88, 100) must appear in turn, so the screens are followed in order rather
      // than timed.
      assertTrue(GameHarness.waitFor(() -> colourAt(88, 100) == 0xE07020, 3000));
      assertTrue(GameHarness.waitFor(() -> colourAt(88, 100) == 0xF0C000, 5000));
      // the caution screen stays 3 s before it takes a key
      GameHarness.sleep(3300);
      GameHarness.press(FIRE);
      // After FIRE the sprite shows, but the menu panel is not drawn until one more key.
      assertTrue(GameHarness.waitFor(() -> title().pushAnyKeySprite.isVisible(), 5000));
      assertFalse(inMenu());
      GameHarness.press(DOWN);
      assertTrue(GameHarness.waitFor(TitleScreenTest::inMenu, 3000));
      assertEquals(0, title().menuIndex);
   }

   static void choose(int index) {
      // The menu has five rows and wraps (see b_), so at most four DOWNs reach any row. The assert
      // catches a cursor that never gets there.
      for (int i = 0; i < 5 && title().menuIndex != index; i++) {
         GameHarness.press(DOWN);
      }
      assertEquals(index, title().menuIndex);
      GameHarness.press(FIRE);
   }

   @Test
   public void a_logoCautionTitleMenu() {
      startToMenu();
   }

   @Test
   public void b_menuWrapsBothWays() {
      // From row 0, UP wraps to the last row, 4, and DOWN wraps back to 0.
      GameHarness.press(UP);
      assertEquals(4, title().menuIndex);
      GameHarness.press(DOWN);
      assertEquals(0, title().menuIndex);
   }

   @Test
   public void c_soundScreenSwitchesSoundAndVolume() {
      int volume = AudioConfig.getVolume();
      choose(2);
      GameHarness.sleep(300);
      // FIRE turns sound off, then on again. One RIGHT on the volume row adds 10, unlike the steps
      // of 1 and 2 in the in-game options.
      GameHarness.press(FIRE);
      assertFalse(AudioConfig.soundEnabled);
      GameHarness.press(FIRE);
      assertTrue(AudioConfig.soundEnabled);
      GameHarness.press(DOWN);
      GameHarness.press(RIGHT);
      assertEquals(volume + 10, AudioConfig.getVolume());
      GameHarness.press(DOWN);
      GameHarness.press(FIRE);
      // back in the menu loop, which moves the cursor again
      GameHarness.press(DOWN);
      assertEquals(3, title().menuIndex);
   }

   @Test
   public void d_websiteOpensThePublisherPage() {
      List<String> shown = new Vector<>();
      // Collects the text of every emulator message, where opening the website is expected to show
      // the publisher page.
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable throwable) {
            shown.add(text);
         }
      });
      choose(3);
      assertTrue(GameHarness.waitFor(() -> shown.toString().contains("http://game.publisher.example/"), 3000));
      // Opening the page must leave the game's MIDlet current.
      assertEquals(AVGMidlet.midlet, MIDletBridge.getCurrentMIDlet());
   }

   @Test
   public void e_continueWithoutSaveShowsTheErrorUntilAKey() {
      choose(1);
      assertTrue(GameHarness.waitFor(TitleScreenTest::showsLoadError, 3000));
      // The error must still show after half a second, with no scene, so it waits for a key
      // instead of starting a game.
      GameHarness.sleep(500);
      assertTrue(showsLoadError());
      assertEquals(null, GameScene.current);
      GameHarness.press(FIRE);
      assertTrue(GameHarness.waitFor(() -> !showsLoadError() && inMenu(), 3000));
      // One DOWN landing on 2 proves the cursor stayed on Continue, row 1.
      GameHarness.press(DOWN);
      assertEquals(2, title().menuIndex);
   }

   @Test
   public void f_exitEndsTheMidlet() {
      AVGMidlet game = AVGMidlet.midlet;
      choose(4);
      // Exit must change the emulator's current MIDlet and leave no thread with TitleScreen.run on
      // its stack.
      assertTrue(GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 3000));
      assertNotSame(game, MIDletBridge.getCurrentMIDlet());
      assertTrue("the title thread ends", GameHarness.waitFor(() -> Thread.getAllStackTraces().values().stream()
            .noneMatch(trace -> Arrays.toString(trace).contains("TitleScreen.run")), 3000));
   }
}
