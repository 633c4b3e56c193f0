/*
 * Holds the static sound state that GameMap's music and the volume bar read, plus a menu loop that
 * edits it. show polls the canvas key state, changes the state through setVolume and
 * setSoundEnabled, and redraws every 150 ms. It waits for key release after each handled key, so a
 * held key acts only once. The same cursor sprite and Graphics as the title screen are used, and
 * the canvas is flushed after every frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound settings (on/off and a volume of 0..100) that every player reads, and the title
 * menu's screen that changes them.
 */
public final class AudioConfig {
   public static boolean soundEnabled = true;
   /**
    * Starts at 50 and always stays in the range 0..100.
    */
   private static int volume = 50;

   /**
    * The row order matters: row 0 toggles the sound, row 1 holds the volume and row 2 leaves.
    */
   private static final String[] ROWS = {"Sound", "Volume", "Back"};
   private Sprite cursor;
   private GameCanvas canvas;
   private Graphics graphics;
   private int row;

   public AudioConfig(Sprite cursor, GameCanvas canvas, Graphics graphics) {
      this.cursor = cursor;
      this.canvas = canvas;
      this.graphics = graphics;
   }

   public static int getVolume() {
      return volume;
   }

   /** Stores the volume, kept within 0..100, and applies it to the player when there is one. */
   public static void setVolume(Player player, int level) {
      // Clamped: 95 + 10 gives 100 and 5 - 10 gives 0. The value is stored even when there is no
      // player.
      volume = Math.max(0, Math.min(100, level));
      if (player != null) {
         // MMAPI returns null for a control the player does not support, so that case is skipped.
         VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
         if (control != null) {
            control.setLevel(volume);
         }
      }
   }

   /** Off stops the music that plays; on starts the current track again. */
   public static void setSoundEnabled(boolean on) {
      soundEnabled = on;
      if (on) {
         // Restarts the track named by GameMap.currentSoundName.
         GameMap.playBgm(GameMap.currentSoundName, -1);
      } else {
         GameMap.pauseBgm();
      }
   }

   /**
    * Runs until Back is chosen (or GAME_C is pressed): UP/DOWN move the cursor, FIRE switches the
    * sound or leaves, LEFT/RIGHT change the volume by 10.
    */
   public void show() {
      TitleScreen.waitKeysReleased(this.canvas);
      this.row = 0;
      while(true) {
         int keys = this.canvas.getKeyStates();
         // The whole key state is compared, so two keys held together match no case and only
         // trigger a redraw.
         switch(keys) {
            // Wraps upward: from row 0, (0 + 3 - 1) % 3 gives row 2.
            case GameCanvas.UP_PRESSED -> this.row = (this.row + ROWS.length - 1) % ROWS.length;
            case GameCanvas.DOWN_PRESSED -> this.row = (this.row + 1) % ROWS.length;
            case GameCanvas.LEFT_PRESSED -> {
               if (this.row == 1) {
                  // LEFT and RIGHT act only on the Volume row and are ignored on the others.
                  setVolume(GameMap.bgmPlayer, volume - 10);
               }
            }
            case GameCanvas.RIGHT_PRESSED -> {
               if (this.row == 1) {
                  setVolume(GameMap.bgmPlayer, volume + 10);
               }
            }
            case GameCanvas.FIRE_PRESSED -> {
               if (this.row == 0) {
                  setSoundEnabled(!soundEnabled);
               } else if (this.row == 2) {
                  TitleScreen.waitKeysReleased(this.canvas);
                  return;
               }
            }
            // Leaves from any row, like choosing Back.
            case GameCanvas.GAME_C_PRESSED -> {
               TitleScreen.waitKeysReleased(this.canvas);
               return;
            }
         }
         this.render();
         this.canvas.flushGraphics();
         if (keys != 0) {
            // A key acts once, however long it is held.
            TitleScreen.waitKeysReleased(this.canvas);
         }
         TitleScreen.sleep(150);
      }
   }

   private void render() {
      Graphics g = this.graphics;
      int x = TitleScreen.offsetX + 40;
      int y = TitleScreen.offsetY + 60;
      g.setColor(0, 0, 64);
      g.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
      g.setColor(255, 255, 255);
      for(int i = 0; i < ROWS.length; i++) {
         g.drawString(ROWS[i], x, y + i * TitleScreen.lineHeight, 0);
      }
      g.drawString(soundEnabled ? "ON" : "OFF", x + 70, y, 0);
      g.drawRect(x + 70, y + TitleScreen.lineHeight + 4, 50, 7);
      g.setColor(255, 200, 0);
      // The bar is 50 pixels at volume 100, so volume 50 fills 25 pixels.
      g.fillRect(x + 70, y + TitleScreen.lineHeight + 4, volume * 50 / 100, 7);
      this.cursor.setVisible(true);
      // Placed 2 pixels left of the selected row's label.
      this.cursor.setPosition(x - this.cursor.getWidth() - 2, y + this.row * TitleScreen.lineHeight);
      this.cursor.paint(g);
   }
}
