/*
 * Helpers for full-screen title effects: a colour overlay built up in steps, a still picture held
 * until a key press, and a timed pause. Sizes come from TitleScreen's design area, and showImage
 * and fillRegion draw with the canvas and graphics of GameScene.current, which must be set before
 * they run; nothing appears until flushGraphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Screen effects the title runs around the start of a game. The ones without a Graphics draw on
 * the running game's canvas (GameScene.current).
 */
public final class ScreenEffects {
   private ScreenEffects() {
   }

   public static void clearPixels(int[] pixels, int value) {
      for(int i = 0; i < pixels.length; i++) {
         pixels[i] = value;
      }
   }

   /** Overlays the ARGB column, one value per row of the design area, across its width. */
   public static void drawPixels(Graphics g, int[] column) {
      int height = Math.min(column.length, TitleScreen.designHeight);
      for(int x = 0; x < TitleScreen.designWidth; x++) {
         // A scanlength of 1 steps one array element per row, so column[i] paints row i of a
         // one-pixel-wide strip; repeating it for each x covers the area with alpha blending.
         g.drawRGB(column, 0, 1, x, 0, 1, height, true);
      }
   }

   /** Shows the picture centred on black until a key is pressed. */
   public static void showImage(String path) {
      GameCanvas canvas = GameScene.current.canvas;
      Graphics g = GameScene.current.graphics;
      Image img = TitleScreen.loadImage(path);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
      if (img != null) {
         g.drawImage(img, TitleScreen.designWidth / 2, TitleScreen.designHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      canvas.flushGraphics();
      TitleScreen.waitKeysReleased(canvas);
      // Polls every 50 ms until any key state reads as down.
      while(canvas.getKeyStates() == 0) {
         TitleScreen.sleep(50);
      }
      TitleScreen.waitKeysReleased(canvas);
   }

   /** Darkens the design area in the given number of steps, each laying the ARGB colour over it. */
   public static void fillRegion(int steps, int argb) {
      GameCanvas canvas = GameScene.current.canvas;
      Graphics g = GameScene.current.graphics;
      int[] column = new int[TitleScreen.designHeight];
      clearPixels(column, argb);
      // Each step blends the same colour again, so a translucent colour builds up, taking about
      // steps times 50 ms.
      for(int i = 0; i < steps; i++) {
         drawPixels(g, column);
         canvas.flushGraphics();
         TitleScreen.sleep(50);
      }
   }

   /** Waits the given number of 100 ms frames. */
   public static void pause(int frames) {
      // Five frames sleep 500 ms.
      TitleScreen.sleep(frames * 100);
   }
}
