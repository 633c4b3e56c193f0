/*
 * Tests the shop in the running emulator. Setup replaces the title with a bare GameCanvas and a
 * recording Screen over a 240×320 image. Each test then resets the purse and party, opens a
 * ShopEvent on its own thread, sends keys, and reads back gold, item counts and what was painted.
 * Screen logs every string and every digit drawn from a ten-frame strip, with its colour, position
 * and height, so numbers on screen can be read without comparing images. Timing carries the tests:
 * keys wait 300 ms, settle clears the digit log between sleeps, and close joins the shop thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import current.AVGMidlet;

/**
 * The shop as the shopkeeper's ShopEvent opens it, in the running game, with keys pressed on the
 * emulator; what it paints is recorded from its Graphics.
 */
public class TradeScreenTest {
   static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, GAME_C = 55;
   /**
    * Number strips are told apart by these colours, each being the first opaque pixel that
    * Screen.colour finds.
    */
   static final int YELLOW = 0xffe040, GREEN = 0x40ff60, RED = 0xff5050, WHITE = 0xffffff;
   static GameCanvas canvas;
   static Screen screen;
   static Thread shop;

   @BeforeClass
   public static void startGame() {
      GameHarness.start();
      // Waits until TitleScreen.fontCharWidth is set as well, before the canvas replaces the
      // title.
      assertTrue(GameHarness.waitFor(() -> GameHarness.display().getCurrent() instanceof TitleScreen && TitleScreen.fontCharWidth > 0, 15000));
      canvas = new GameCanvas(false) {
      };
      Display.getDisplay(AVGMidlet.midlet).setCurrent(canvas);
      assertTrue(GameHarness.waitFor(() -> GameHarness.display().getCurrent() == canvas, 5000));
      screen = new Screen(Image.createImage(240, 320));
      // The scene is built only for its side effects; the reference is dropped here.
      new GameScene(canvas, screen, null, null, new SaveData());
   }

   /** A new game's purse and party (TitleScreen.initGameState), with heroes 1 to 3 in the active party. */
   @Before
   public void newGame() {
      // Fresh objects for each test, so neither the purse nor the party carries over.
      AVGMidlet.midlet.inventory = new Inventory();
      AVGMidlet.midlet.partyManager = new PartyManager();
      for (int n = 1; n <= 5; n++) {
         AVGMidlet.midlet.partyManager.addMember(n);
      }
      for (int n = 1; n <= 3; n++) {
         // Heroes are selected by 1001000 + n, not by the n passed to addMember.
         AVGMidlet.midlet.partyManager.select(1001000 + n);
      }
   }

   static Inventory wallet() {
      return AVGMidlet.midlet.inventory;
   }

   /**
    * Mode 1 buys and mode 2 sells, as the tests use them. The factor multiplies the buying price
    * and divides the selling price. execute runs until the shop is closed, hence the separate
    * thread; 500 ms lets it draw before keys arrive.
    */
   static void open(int mode, int factor, int... ids) {
      Vector items = new Vector();
      for (int id : ids) {
         items.addElement(ItemLookup.lookupItem(id));
      }
      ShopEvent event = new ShopEvent(items, "shop.png", "Shop", "", "", "", "", mode, factor);
      shop = new Thread(event::execute);
      shop.start();
      GameHarness.sleep(500);
   }

   static void keys(int... codes) {
      for (int code : codes) {
         // Pressed and released at once: the canvas latches it for exactly one poll.
         GameHarness.hold(code, 0);
         GameHarness.sleep(300);
      }
   }

   /**
    * GAME_C leaves the shop, and its thread must end within 3 s.
    */
   static void close() throws InterruptedException {
      keys(GAME_C);
      shop.join(3000);
      assertFalse(shop.isAlive());
   }

   /**
    * 0 when the item has no slot; otherwise slot[1] holds the count.
    */
   static int count(int id) {
      int[] slot = wallet().findSlot(id);
      return slot == null ? 0 : slot[1];
   }

   @Test
   public void buyingTakesTheGoldAndAddsTheItem() throws Exception {
      wallet().addGold(100);
      open(1, 2, 3002, 3001);
      // Three RIGHTs make the amount three, and FIRE, LEFT, FIRE carries the buy out. That costs 3
      // × 10 × factor 2 = 60 gold, leaving 40, which must also be the yellow number on row offsetY
      // + 9.
      keys(RIGHT, RIGHT, RIGHT, FIRE, LEFT, FIRE);
      GameHarness.sleep(1500);
      assertEquals(100 - 3 * 10 * 2, wallet().gold);
      assertEquals(3, count(3002));
      screen.settle();
      assertEquals(40, screen.number(YELLOW, TitleScreen.offsetY + 9));
      close();
   }

   @Test
   public void buyingWithTooLittleGoldSaysSoAndChangesNothing() throws Exception {
      wallet().addGold(100);
      open(1, 1, 3002, 3001);
      // DOWN picks the second item and RIGHT asks for one of it. At factor 1, that one must cost
      // more than the 100 gold held.
      keys(DOWN, RIGHT, FIRE, LEFT);
      // Cleared just before the confirming FIRE, so only text drawn after it is searched.
      screen.texts.clear();
      keys(FIRE);
      GameHarness.sleep(500);
      assertTrue(screen.texts.contains(new String(Strings.buyFailChars())));
      GameHarness.sleep(1000);
      assertEquals(100, wallet().gold);
      assertNull(wallet().findSlot(3001));
      close();
   }

   @Test
   public void sellingGivesGoldBackAndEmptiesTheShop() throws Exception {
      wallet().addItem(3002, 3);
      wallet().addItem(3004, 1);
      open(2, 2);
      // price 10 / factor 2 = 5 a herb
      keys(RIGHT, RIGHT, FIRE, LEFT, FIRE);
      GameHarness.sleep(1500);
      // Two herbs at 5 each give 10 gold, leaving one herb.
      assertEquals(10, wallet().gold);
      assertEquals(1, count(3002));
      // One more herb sold adds 5 and removes its slot.
      keys(RIGHT, FIRE, LEFT, FIRE);
      GameHarness.sleep(1500);
      assertNull(wallet().findSlot(3002));
      // the wolf fang (30 / 2) is left, then nothing, and a key after the message closes the shop
      keys(RIGHT, FIRE, LEFT, FIRE);
      GameHarness.sleep(1500);
      assertEquals(10 + 5 + 15, wallet().gold);
      assertEquals(0, wallet().getSize());
      keys(FIRE);
      shop.join(3000);
      assertFalse(shop.isAlive());
   }

   @Test
   public void sellingWithNothingToSellSaysSoAndLeavesOnAKey() throws Exception {
      screen.texts.clear();
      open(2, 2);
      // The message is drawn as soon as a selling shop opens with nothing to sell, and any key,
      // here RIGHT, ends the shop.
      assertTrue(screen.texts.contains(Strings.emptyMessage()));
      keys(RIGHT);
      shop.join(3000);
      assertFalse(shop.isAlive());
   }

   /**
    * Aren (class 1) wears a wooden sword (+5) and cloth (+3), Bela (class 2) cloth, Cato (class 1)
    * the iron sword (+12). Differences are drawn at x 54, 110, 166 in rows 28 (attack) and 46
    * (defence).
    */
   @Test
   public void equipmentShowsTheChangeForEachActiveHero() throws Exception {
      open(1, 1, 3001, 3003, 3005);
      int x = TitleScreen.offsetX, atk = TitleScreen.offsetY + 28, def = TitleScreen.offsetY + 46;
      // settle before each read drops digits from the previous selection. -1 means nothing in that
      // colour was drawn in that column.
      screen.settle();
      assertEquals(7, screen.number(GREEN, atk, x + 40, x + 60));
      assertEquals(-1, screen.number(GREEN, atk, x + 96, x + 116));
      assertEquals(-1, screen.number(GREEN, atk, x + 152, x + 172));
      keys(DOWN);
      screen.settle();
      // 5, 5 and 8 fit an item giving defence 8, set against cloth's 3 for Aren and Bela and
      // nothing for Cato.
      assertEquals(5, screen.number(GREEN, def, x + 40, x + 60));
      assertEquals(5, screen.number(GREEN, def, x + 96, x + 116));
      assertEquals(8, screen.number(GREEN, def, x + 152, x + 172));
      keys(DOWN);
      screen.settle();
      // Aren wears it (the equipped mark instead of a number), Cato would lose 7
      assertEquals(-1, screen.number(GREEN, atk, x + 40, x + 60));
      assertEquals(7, screen.number(RED, atk, x + 152, x + 172));
      close();
   }

   @Test
   public void optionsShowTheSameGold() throws Exception {
      wallet().addGold(1234);
      // Built on the same canvas and Screen. Its loop runs on a thread and stops once finished is
      // set.
      OptionsScreen options = new OptionsScreen(canvas, screen);
      Thread loop = new Thread(options::runLoop);
      loop.start();
      screen.settle();
      // Reads every digit 7 pixels high, whatever its colour or place, so this relies on no other
      // number on the options screen using that height.
      assertEquals(1234, screen.numberOfHeight(7));
      options.finished = true;
      loop.join(3000);
   }

   /** Records what is painted: texts, and the digit frames of each 10-frame number strip. */
   static final class Screen extends Graphics {
      /**
       * Every call is forwarded here, so the backing image still receives each frame.
       */
      final Graphics g;
      /**
       * Copy-on-write lists, because the painting thread adds to them while the test thread reads
       * and clears them.
       */
      final List<String> texts = new java.util.concurrent.CopyOnWriteArrayList<String>();
      final List<int[]> digits = new java.util.concurrent.CopyOnWriteArrayList<int[]>();
      /**
       * Keyed by identity: one colour for each Image object, read only once.
       */
      final Map<Image, Integer> colours = new IdentityHashMap<Image, Integer>();

      Screen(Image image) {
         this.g = image.getGraphics();
      }

      /**
       * The first sleep lets key handling repaint. Clearing then drops older digits, and the
       * second sleep gathers fresh frames.
       */
      void settle() {
         GameHarness.sleep(300);
         digits.clear();
         GameHarness.sleep(400);
      }

      /** The number drawn in this colour on row y between x0 and x1, -1 if none (all x when no range). */
      int number(int colour, int y, int... range) {
         TreeMap<Integer, Integer> byX = new TreeMap<Integer, Integer>();
         for (int[] d : digits) {
            if (d[1] == colour && d[3] == y && (range.length == 0 || d[2] >= range[0] && d[2] < range[1])) {
               byX.put(d[2], d[0]);
            }
         }
         return value(byX);
      }

      int numberOfHeight(int height) {
         TreeMap<Integer, Integer> byX = new TreeMap<Integer, Integer>();
         for (int[] d : digits) {
            if (d[4] == height) {
               byX.put(d[2], d[0]);
            }
         }
         return value(byX);
      }

      /**
       * Joins the digits in x order, so 4 at x 10 and 0 at x 18 give 40. No digits give -1, which
       * a drawn number cannot produce.
       */
      static int value(TreeMap<Integer, Integer> byX) {
         if (byX.isEmpty()) {
            return -1;
         }
         int n = 0;
         for (int digit : byX.values()) {
            n = n * 10 + digit;
         }
         return n;
      }

      /**
       * The colour is the strip's first fully opaque pixel in row order, or 0 if it has none. The
       * method is synchronized because painting threads may call it at the same time.
       */
      synchronized int colour(Image img) {
         Integer c = colours.get(img);
         if (c == null) {
            int[] px = new int[img.getWidth() * img.getHeight()];
            img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            c = 0;
            for (int p : px) {
               if ((p >>> 24) == 0xff) {
                  c = p & 0xffffff;
                  break;
               }
            }
            colours.put(img, c);
         }
         return c;
      }

      public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
         // A region one tenth of its image's width is taken as a strip frame: with w 8 and sx 24
         // the digit is 3. It is stored as {digit, colour, x, y, height}.
         if (img.getWidth() == 10 * w) {
            digits.add(new int[] {sx / w, colour(img), x, y, h});
         }
         g.drawRegion(img, sx, sy, w, h, t, x, y, a);
      }

      public void drawString(String s, int x, int y, int a) {
         texts.add(s);
         g.drawString(s, x, y, a);
      }

      public void drawChars(char[] c, int off, int len, int x, int y, int a) {
         // Records the whole array, ignoring off and len.
         texts.add(new String(c));
         g.drawChars(c, off, len, x, y, a);
      }

      /**
       * These calls forward without recording, so text from drawSubstring never reaches texts.
       */
      public void drawSubstring(String s, int off, int len, int x, int y, int a) { g.drawSubstring(s, off, len, x, y, a); }
      public void drawImage(Image img, int x, int y, int a) { g.drawImage(img, x, y, a); }
      public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) { g.drawRGB(rgb, off, scan, x, y, w, h, alpha); }
      public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
      public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
      public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
      public void setColor(int rgb) { g.setColor(rgb); }
      public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
      public int getColor() { return g.getColor(); }
      public void setFont(Font f) { g.setFont(f); }
      public Font getFont() { return g.getFont(); }
      public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
      public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
      public int getClipX() { return g.getClipX(); }
      public int getClipY() { return g.getClipY(); }
      public int getClipWidth() { return g.getClipWidth(); }
      public int getClipHeight() { return g.getClipHeight(); }
      public void translate(int x, int y) { g.translate(x, y); }
      public int getTranslateX() { return g.getTranslateX(); }
      public int getTranslateY() { return g.getTranslateY(); }
   }
}
