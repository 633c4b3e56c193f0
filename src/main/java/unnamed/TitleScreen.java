/*
 * Runs the game's opening on a full-screen canvas: a logo animation, a caution page, a blinking
 * press-any-key title, then a five-item menu that loops until its exit item. Each title and menu
 * frame clears to white, paints the layered title sprites, draws drifting gold particles through
 * one shared sprite, draws the background, flushes, then sleeps 200 ms. Starting or continuing a
 * game builds fresh inventory, party and save state and reads records through the save manager. It
 * then hands control to a game scene whose play call blocks until play ends, and rebuilds the
 * title sprites with initTitle. Screen metrics sit in static fields that initTitle fills before
 * anything is positioned.
 */
package unnamed;

import current.AVGMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;

/**
 * Canvas that owns the title's sprites, particle arrays and save state; run drives it from the
 * logo to the menu.
 */
public final class TitleScreen extends GameCanvas implements Runnable {
   public Sprite selectSprite;
   public Sprite menuTextSprite;
   /**
    * Marker drawn left of the highlighted menu row; it is also handed to GameScene and
    * AudioConfig, so releaseResources keeps it.
    */
   public Sprite stateSprite;
   public Sprite pushAnyKeySprite;
   /**
    * Highlighted row, kept in 0..4 by handleInput's wraparound; activateItem dispatches on it.
    */
   public int menuIndex = 0;
   /**
    * A single five-frame sprite, repositioned and painted once per particle in turn.
    */
   public Sprite goldSprite;
   public Sprite titleSprite;
   /**
    * Cleared only by the exit item; runMenuLoop stops when it is false.
    */
   public boolean running = true;
   public LayerManager layerManager;
   /**
    * Length of every particle array; initTitle sets it to 15.
    */
   public int particleCount;
   public int[] particleX;
   public int[] particleY;
   /**
    * Downward pixels per frame; it starts at 1..3 and only grows by 1, 2 or 3, so it holds whole
    * numbers.
    */
   public float[] particleSpeeds;
   public int[] particleStepX;
   /**
    * Sprite transform 0..7 per particle.
    */
   public int[] particleType;
   public int[] frameIndices;
   /**
    * Toggles on each updateCursor call so the marker shifts one pixel either way.
    */
   public boolean arrowFlip;
   public Graphics graphics = this.getGraphics();
   /**
    * Length designHeight; playIntro clears it and GameScene receives it.
    */
   public int[] pixelBuffer;
   public SaveData saveData;
   public SaveManager saveManager;
   /**
    * Half the margin between the design size and the 176x200 layout; see centerOffsets.
    */
   public static int offsetX;
   public static int offsetY;
   public static int fontCharWidth;
   public static int lineHeight;
   public static int textGap;
   public static Image backgroundImage;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Defaults used when /text/set is absent; loadScreenConfig may replace both before any sprite
    * is placed.
    */
   public static int designWidth = 176;
   public static int designHeight = 200;

   public TitleScreen() {
      super(true);
      this.setFullScreenMode(true);
      // MicroEmulator makes a new off-screen buffer when the canvas goes full screen, so the
      // Graphics is taken again to draw on the buffer that is shown.
      this.graphics = this.getGraphics();
      Display.getDisplay(AVGMidlet.midlet).setCurrent(this);
      // initTitle sets the clip and font on graphics and passes it to SaveManager, so it runs
      // after graphics is re-read above.
      this.initTitle();
   }

   /**
    * Returns null instead of throwing when the resource can't be read, after printing the path.
    */
   public static Image loadImage(String path) {
      Image img;
      try {
         img = Image.createImage(path);
      } catch (IOException e) {
         System.out.println("" + "載入圖片" + path + "錯誤");
         img = null;
      }
      return img;
   }

   /**
    * Frames are cut as an equal grid: 5 columns on a 100-px wide image gives 20-px frames.
    */
   private static Sprite loadSprite(String path, int columns, int rows) {
      Image img = loadImage(path);
      return new Sprite(img, img.getWidth() / columns, img.getHeight() / rows);
   }

   /**
    * Order matters: loadScreenConfig can change designWidth and designHeight, and the metrics,
    * offsets, buffer length and centered positions below all read them. It runs again after each
    * game session to rebuild what releaseResources dropped.
    */
   private void initTitle() {
      loadScreenConfig();
      initScreen();
      centerOffsets();
      this.pixelBuffer = new int[designHeight];
      this.particleCount = 15;
      this.saveManager = new SaveManager(this, this.graphics);
      this.titleSprite = loadSprite("/images/title/title.png", 1, 1);
      this.titleSprite.setPosition((designWidth - this.titleSprite.getWidth()) / 2,
         (designHeight - this.titleSprite.getHeight()) / 2);
      this.selectSprite = loadSprite("/images/title/select.png", 1, 1);
      // Top-left of the menu; updateCursor places the rows 8 px apart from here.
      this.selectSprite.setPosition(offsetX + 47, offsetY + 125);
      this.menuTextSprite = loadSprite("/images/title/text.png", 5, 1);
      this.stateSprite = loadSprite("/images/title/state.png", 1, 1);
      this.pushAnyKeySprite = loadSprite("/images/title/pushanykey.png", 1, 1);
      this.pushAnyKeySprite.setPosition((designWidth - this.pushAnyKeySprite.getWidth()) / 2,
         designHeight - this.pushAnyKeySprite.getHeight());
      // Hidden until runTitleMenu starts its blink.
      this.pushAnyKeySprite.setVisible(false);
      this.goldSprite = loadSprite("/images/title/gold.png", 5, 1);
      this.initParticles(this.particleCount);
      this.layerManager = new LayerManager();
      this.layerManager.setViewWindow(0, 0, designWidth, designHeight);
      // LayerManager puts the first appended layer in front, so the prompt is on top and the title
      // image at the back.
      this.layerManager.append(this.pushAnyKeySprite);
      this.layerManager.append(this.stateSprite);
      this.layerManager.append(this.menuTextSprite);
      this.layerManager.append(this.selectSprite);
      this.layerManager.append(this.titleSprite);
   }

   /**
    * An interruption is printed and ends the sleep early.
    */
   public static void sleep(int ms) {
      try {
         Thread.sleep((long)ms);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Moves each particle right by its step and down by its speed, then paints it. Only x triggers
    * a respawn; y is never wrapped. The respawn uses a signed remainder, so with maxX 176 and
    * leftX 0 the new x lies in -175..175, and y in -199..199 for maxY 200. The offsetX and offsetY
    * parameters hide the static fields of the same name.
    */
   private void updateParticles(int leftX, int upY, int maxX, int maxY, int count, int offsetX, int offsetY) {
      for(int i = 0; i < count; i++) {
         // The float speed is added, then the sum is truncated back to int.
         this.particleY[i] = (int)(this.particleY[i] + this.particleSpeeds[i]);
         this.particleX[i] += this.particleStepX[i];
         if (this.particleX[i] > maxX) {
            this.particleX[i] = ResourceOffsets.random.nextInt() % maxX + leftX;
            this.particleY[i] = ResourceOffsets.random.nextInt() % maxY + upY;
            // The fresh step and speed are each 1..3; the frame 0..4 matches the five columns of
            // gold.png.
            this.particleStepX[i] = Math.abs(ResourceOffsets.random.nextInt() % 3) + 1;
            this.particleSpeeds[i] = (float)(Math.abs(ResourceOffsets.random.nextInt() % 3) + 1);
            this.frameIndices[i] = Math.abs(ResourceOffsets.random.nextInt() % 5);
         }

         // Now and then re-orient a particle; transforms 1-3 also speed it up
         switch(Math.abs(ResourceOffsets.random.nextInt() % 200)) {
            case 0 -> this.particleType[i] = 0;
            case 1 -> {
               this.particleType[i] = 1;
               // Boosts stack: each later roll of 1 raises the step and speed by another 1.
               this.particleStepX[i]++;
               this.particleSpeeds[i] += 1.0F;
            }
            case 2 -> {
               this.particleType[i] = 2;
               this.particleStepX[i] += 2;
               this.particleSpeeds[i] += 2.0F;
            }
            case 3 -> {
               this.particleType[i] = 3;
               this.particleStepX[i] += 3;
               this.particleSpeeds[i] += 3.0F;
            }
            case 4 -> this.particleType[i] = 4;
            case 5 -> this.particleType[i] = 5;
            case 6 -> this.particleType[i] = 6;
            case 7 -> this.particleType[i] = 7;
         }

         // The eight MIDP Sprite transforms are 0..7. Transform, position and frame are all set
         // right before painting, so nothing from one particle carries over to the next.
         this.goldSprite.setTransform(this.particleType[i]);
         this.goldSprite.setPosition(this.particleX[i] + offsetX, this.particleY[i] + offsetY);
         this.goldSprite.setFrame(this.frameIndices[i]);
         this.goldSprite.paint(this.graphics);
      }
   }

   /**
    * Reads the four save areas from one open store and then closes it. saveData must already
    * exist; continueGame creates it through initGameState first. readFlags, readCounters and
    * readBuffers catch any exception themselves, so a failure in one still lets the later readers
    * run.
    */
   private void loadSaveData(SaveManager manager) {
      RecordStore rs = manager.openStore();
      this.readProgress(rs, SaveManager.PROGRESS);
      this.readFlags(rs, SaveManager.FLAGS);
      this.readCounters(rs, SaveManager.COUNTERS);
      this.readBuffers(rs, SaveManager.BUFFERS);
      SaveManager.closeStore(rs);
   }

   /**
    * A null or empty url falls back to a fixed default address. A true result from platformRequest
    * means the platform needs the MIDlet to exit before it handles the request, so the app exits.
    * Any exception is ignored, and the menu carries on.
    */
   public static void openUrl(String url) {
      try {
         if (url == null || url.equals("")) {
            url = "http://game.publisher.example/";
         }

         if (AVGMidlet.midlet.platformRequest(url)) {
            exitApp();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Paints the background image only when one is set, then blacks out every row below
    * designHeight across the full screen width. For example, a 208-px tall screen with the 200
    * default gets an 8-px strip.
    */
   public static void drawBackground(Graphics g) {
      if (backgroundImage != null) {
         g.drawImage(backgroundImage, 0, 0, 0);
      }
      g.setColor(0, 0, 0);
      g.fillRect(0, designHeight, screenWidth, screenHeight - designHeight);
   }

   /**
    * Covers only the design area, not the strip below it.
    */
   public static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, designWidth, designHeight);
   }

   /**
    * Waits until no key is held, so the press that opened the message can't dismiss it. Draws the
    * image at the layout origin and the white lines from 30 px down, lineHeight apart, so the
    * third line sits at 30 + 2*17 = 64. Then it waits for FIRE alone and for its release.
    */
   private void showMessage(Image img, String[] lines) {
      waitKeysReleased(this);

      this.graphics.drawImage(img, offsetX, offsetY, 0);
      this.graphics.setColor(255, 255, 255);

      for(int i = 0; i < lines.length; i++) {
         this.graphics.drawString(lines[i], offsetX, offsetY + 30 + lineHeight * i, 0);
      }

      this.flushGraphics();
      waitForKeys(this, GameCanvas.FIRE_PRESSED);
      waitKeysReleased(this);
   }

   /**
    * Spins without sleeping until getKeyStates reports no key.
    */
   public static void waitKeysReleased(GameCanvas canvas) {
      while(canvas.getKeyStates() != 0) {
      }
   }

   /**
    * Compares with ==, so FIRE held together with any other key does not end the wait; it polls
    * every 100 ms.
    */
   public static void waitForKeys(GameCanvas canvas, int keyMask) {
      waitKeysReleased(canvas);

      while(canvas.getKeyStates() != keyMask) {
         sleep(100);
      }
   }

   /**
    * Copies the progress record's fields into saveData and sets the current sound name from its
    * description. If the record can't be read, the error is printed and saveData stays as it was.
    */
   private void readProgress(RecordStore rs, int id) {
      SaveRecord record = new SaveRecord();

      try {
         record.fromBytes(rs.getRecord(id));
         this.saveData.label = record.name;
         this.saveData.mode = record.value3;
         this.saveData.mapId = record.id;
         this.saveData.heroCol = record.value1;
         this.saveData.heroRow = record.value2;
         this.saveData.depth = record.value4;
         this.saveData.shift = record.value5;
         GameMap.currentSoundName = record.description;
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
   }

   /**
    * Replaces a null label with an empty string before building the record. The description is
    * written empty, while readProgress reads the description into GameMap.currentSoundName.
    */
   private byte[] serializeSave() {
      if (this.saveData.label == null) {
         this.saveData.label = "";
      }

      return new SaveRecord(this.saveData.label, this.saveData.mapId, this.saveData.heroCol, this.saveData.heroRow, this.saveData.mode, this.saveData.depth, this.saveData.shift, "").toBytes();
   }

   /**
    * Font.getFont(0, 0, 8) asks for the system face, plain style, small size. lineHeight is fixed
    * at 17 rather than taken from the font; fontCharWidth is the width of Strings.sample in that
    * font.
    */
   private void initScreen() {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      textGap = 3;
      this.graphics.setClip(0, 0, screenWidth, screenHeight);
      Font f = Font.getFont(0, 0, 8);
      this.graphics.setFont(f);
      lineHeight = 17;
      fontCharWidth = f.charWidth(Strings.sample);
   }

   /**
    * Step and speed start at 1..3, y at 0..199, frame at 0..4 and transform at 0..7. x uses a
    * signed remainder of 176, so it starts in -175..175.
    */
   private void initParticles(int count) {
      this.particleSpeeds = new float[count];
      this.particleStepX = new int[count];
      this.particleX = new int[count];
      this.particleY = new int[count];
      this.frameIndices = new int[count];
      this.particleType = new int[count];

      for(int i = 0; i < count; i++) {
         this.particleStepX[i] = Math.abs(ResourceOffsets.random.nextInt() % 3) + 1;
         this.particleSpeeds[i] = (float)(Math.abs(ResourceOffsets.random.nextInt() % 3) + 1);
         this.particleX[i] = ResourceOffsets.random.nextInt() % 176;
         this.particleY[i] = Math.abs(ResourceOffsets.random.nextInt() % 200);
         this.frameIndices[i] = Math.abs(ResourceOffsets.random.nextInt() % 5);
         this.particleType[i] = Math.abs(ResourceOffsets.random.nextInt() % 8);
      }
   }

   /**
    * Reads one byte per flag. A zero byte sets the flag, and any other value leaves it unchanged.
    * If the record is shorter than the array, the exception is printed and the flags read so far
    * are kept.
    */
   private void readFlags(RecordStore rs, int id) {
      try {
         byte[] data = rs.getRecord(id);
         ByteArrayInputStream bin = new ByteArrayInputStream(data);
         DataInputStream din = new DataInputStream(bin);

         for(int i = 0; i < this.saveData.visitedFlags.length; i++) {
            if (din.readByte() == 0) {
               this.saveData.visitedFlags[i] = true;
            }
         }

         din.close();
         bin.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Splits the extra design space evenly around the 176x200 layout. The defaults give 0 and 0,
    * while a 240x320 design gives offsetX 32 and offsetY 60.
    */
   private static void centerOffsets() {
      offsetX = (designWidth - 176) / 2;
      offsetY = (designHeight - 200) / 2;
   }

   /**
    * Each counter is a 4-byte big-endian int, read in array order. A short record stops the loop,
    * keeping the counters read so far.
    */
   private void readCounters(RecordStore rs, int id) {
      try {
         byte[] data = rs.getRecord(id);
         ByteArrayInputStream bin = new ByteArrayInputStream(data);
         DataInputStream din = new DataInputStream(bin);

         for(int i = 0; i < this.saveData.counters.length; i++) {
            this.saveData.counters[i] = din.readInt();
         }

         din.close();
         bin.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Plays the strip's frames once at about 100 ms each, holds for a second, then fades the music.
    */
   private void showLogo() {
      GameMap.playBgm("logo.mid", 1);
      Sprite logo = loadSprite("/images/title/e7play.png", 19, 1);
      logo.setPosition((designWidth - logo.getWidth()) / 2, (designHeight - logo.getHeight()) / 2);

      // The count of 19 matches the columns used to cut the strip.
      for(int i = 0; i < 19; i++) {
         logo.paint(this.graphics);
         this.flushGraphics();
         logo.nextFrame();
         sleep(100);
      }

      sleep(1000);
      GameMap.fadeOutBgm(false, 0);
   }

   /**
    * Example: if allowedOpcodes holds a, b, c and only b has no buffer, a is filled from record
    * startId and c from startId+1. Each buffer takes its own length in bytes from the front of its
    * record. A shorter record throws; the exception is printed and the later buffers stay as they
    * were.
    */
   private void readBuffers(RecordStore rs, int startId) {
      try {
         int idx = 0;

         // Consecutive records from startId fill each buffer that exists, in order
         for(int i = 0; i < this.saveData.allowedOpcodes.length; i++) {
            byte[] buffer = this.saveData.bufferForOpcode(this.saveData.allowedOpcodes[i]);
            if (buffer != null) {
               byte[] data = rs.getRecord(startId + idx);

               for(int j = 0; j < buffer.length; j++) {
                  buffer[j] = data[j];
               }

               idx++;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Shows the caution image on white for at least three seconds, then waits for any key. Keys are
    * released first, so a key held through the logo doesn't skip the page.
    */
   private void showCaution() {
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      Sprite caution = loadSprite("/images/title/caution.png", 1, 1);
      caution.setPosition((designWidth - caution.getWidth()) / 2, (designHeight - caution.getHeight()) / 2);
      caution.paint(this.graphics);
      this.flushGraphics();
      sleep(3000);

      waitKeysReleased(this);
      while(this.getKeyStates() == 0) {
      }
   }

   /**
    * Blinks the prompt until any key is pressed. elapsed grows by 200 per frame: at 200 through
    * 800 the prompt shows, and the frame reaching 1000 hides it and resets. That gives four shown
    * frames and one hidden frame per second.
    */
   private void runTitleMenu() {
      this.playIntro();
      waitKeysReleased(this);
      GameMap.playBgm("2205001.mid", -1);
      this.pushAnyKeySprite.setVisible(true);
      this.selectSprite.setVisible(false);
      this.menuTextSprite.setVisible(false);
      this.stateSprite.setVisible(false);
      int elapsed = 0;

      while(this.getKeyStates() == 0) {
         this.graphics.setColor(255, 255, 255);
         this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         // Layers are painted before visibility changes, so each change appears on the next frame.
         this.layerManager.paint(this.graphics, 0, 0);
         elapsed += 200;
         if (elapsed >= 1000) {
            this.pushAnyKeySprite.setVisible(false);
            elapsed = 0;
         } else {
            this.pushAnyKeySprite.setVisible(true);
         }

         this.updateParticles(0, 0, 176, 200, this.particleCount, offsetX, offsetY);
         drawBackground(this.graphics);
         if (SaveData.flagOne) {
            this.graphics.setColor(255, 0, 0);
            this.graphics.drawString("這是不能賣的版本", 0, designHeight / 2, 0);
         }

         this.flushGraphics();
         sleep(200);
      }

   }

   /**
    * Shows the menu and redraws it every 200 ms, acting on at most one key state per frame, until
    * the exit item clears running. Game sessions run inside handleInput and return here.
    */
   private void runMenuLoop() {
      waitKeysReleased(this);
      this.pushAnyKeySprite.setVisible(false);
      this.selectSprite.setVisible(true);
      this.menuTextSprite.setVisible(true);
      this.stateSprite.setVisible(true);
      this.updateCursor();

      while(this.running) {
         this.graphics.setColor(255, 255, 255);
         this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         this.layerManager.paint(this.graphics, 0, 0);
         this.updateParticles(0, 0, 176, 200, this.particleCount, offsetX, offsetY);
         drawBackground(this.graphics);
         if (SaveData.flagOne) {
            this.graphics.setColor(255, 0, 0);
            this.graphics.drawString("這是不能賣的版本", 0, designHeight / 2, 0);
         }

         this.flushGraphics();
         this.handleInput();
         sleep(200);
      }

   }

   /**
    * Matches the exact key state, so two keys together do nothing. UP from 0 wraps to 4, and DOWN
    * from 4 wraps to 0.
    */
   private void handleInput() {
      int keys = this.getKeyStates();
      switch(keys) {
         case GameCanvas.UP_PRESSED:
            this.menuIndex--;
            if (this.menuIndex < 0) {
               this.menuIndex = 4;
            }
            break;
         case GameCanvas.DOWN_PRESSED:
            this.menuIndex++;
            if (this.menuIndex > 4) {
               this.menuIndex = 0;
            }
            break;
         case GameCanvas.FIRE_PRESSED:
            this.activateItem();
            break;
      }
      // Called every frame even with no key, which keeps the marker's one-pixel wobble going.
      this.updateCursor();
      // MicroEmulator's getKeyStates still reports a key once after its release when it was read
      // while held, so a press waits for its release to act only once.
      if (keys != 0 && this.running) {
         waitKeysReleased(this);
      }
   }

   private void activateItem() {
      switch(this.menuIndex) {
         case 0 -> this.startNewGame();
         case 1 -> this.continueGame();
         case 2 -> this.showSoundSettings();
         // An empty url makes openUrl use its default address.
         case 3 -> openUrl("");
         case 4 -> {
            // The key's release goes to the launcher once the MIDlet has ended.
            this.running = false;
            exitApp();
         }
      }

   }

   /**
    * Rows are 8 px apart from selectSprite's y, so row 3 sits at y+24. The marker goes left of
    * selectSprite by its own width plus 2. menuTextSprite shows the frame matching the row, 1 px
    * left of selectSprite.
    */
   private void updateCursor() {
      this.menuTextSprite.setVisible(true);
      switch(this.menuIndex) {
         case 0 -> {
            this.menuTextSprite.setFrame(0);
            this.stateSprite.setPosition(this.selectSprite.getX() - this.stateSprite.getWidth() - 2, this.selectSprite.getY());
            this.menuTextSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY());
         }
         case 1 -> {
            this.menuTextSprite.setFrame(1);
            this.stateSprite.setPosition(this.selectSprite.getX() - this.stateSprite.getWidth() - 2, this.selectSprite.getY() + 8);
            this.menuTextSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + 8);
         }
         case 2 -> {
            this.menuTextSprite.setFrame(2);
            this.stateSprite.setPosition(this.selectSprite.getX() - this.stateSprite.getWidth() - 2, this.selectSprite.getY() + 16);
            this.menuTextSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + 16);
         }
         case 3 -> {
            this.menuTextSprite.setFrame(3);
            this.stateSprite.setPosition(this.selectSprite.getX() - this.stateSprite.getWidth() - 2, this.selectSprite.getY() + 24);
            this.menuTextSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + 24);
         }
         case 4 -> {
            this.menuTextSprite.setFrame(4);
            this.stateSprite.setPosition(this.selectSprite.getX() - this.stateSprite.getWidth() - 2, this.selectSprite.getY() + 32);
            this.menuTextSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + 32);
         }
      }

      // The marker is placed afresh on every call and then nudged +1 or -1 alternately, so it
      // swings between two x positions 2 px apart.
      if (this.arrowFlip) {
         this.arrowFlip = false;
         this.stateSprite.move(1, 0);
      } else {
         this.arrowFlip = true;
         this.stateSprite.move(-1, 0);
      }

   }

   /**
    * Writes a fresh save first; if that fails, it shows the prompt and exits. With flagTwo set,
    * the slot checks below can stop the start. On success the title's resources are dropped and
    * the game scene runs to completion in play. Then the title is rebuilt with its music and intro
    * before control returns to the menu loop.
    */
   private void startNewGame() {
      boolean success = true;
      this.initGameState();
      Image resultImg = loadImage("/images/title/saveupdata.png");
      SaveManager manager = new SaveManager(this, this.graphics);
      boolean canStart = manager.writeSave(this.saveData, this.serializeSave());
      if (!canStart) {
         this.showMessage(resultImg, Strings.savePrompt());
         exitApp();
      }

      if (SaveData.flagTwo) {
         if (manager.hasSaves()) {
            if (manager.isSlotUsable(manager.firstSlot(), false)) {
               this.showMessage(resultImg, Strings.loadSuccessMessage());
               manager.selectSlot(manager.latestSlot());
            } else {
               this.showMessage(resultImg, Strings.loadFailMessage());
               success = false;
            }
         } else if (manager.prepareSave(true)) {
            manager.selectSlot(manager.latestSlot());
         } else {
            this.showMessage(resultImg, Strings.noSaveMessage());
            this.showMessage(resultImg, Strings.noSaveDetail());
            success = false;
         }
      }

      if (success) {
         this.releaseResources();
         GameMap.fadeOutBgm(false, 0);
         GameScene game = new GameScene(this, this.graphics, this.stateSprite, this.pixelBuffer, this.saveData);
         // loadUnlocks uses saveManager, which releaseResources leaves in place.
         this.loadUnlocks();
         ScreenEffects.showImage("/images/title/story.png");
         ScreenEffects.fillRegion(10, 587202560);
         game.play();
         GameScene.current = null;
         // Recreates the sprites and particle arrays released above, so the menu loop can keep
         // painting.
         this.initTitle();
         GameMap.fadeOutBgm(false, 0);
         GameMap.playBgm("2205001.mid", -1);
         this.playIntro();
      }

   }

   /**
    * If checkLoad passes, the store is restored and read into the new saveData before the scene is
    * built, because GameScene takes saveData. Otherwise a red error line is redrawn in a tight
    * loop until any key is pressed, and then the menu resumes.
    */
   private void continueGame() {
      this.initGameState();
      SaveManager manager = new SaveManager(this, this.graphics);
      if (manager.checkLoad(true)) {
         this.releaseResources();
         GameMap.fadeOutBgm(false, 0);
         RecordStore store = manager.openStore();
         manager.restoreFrom(store);
         // loadSaveData opens the store again on its own.
         this.loadSaveData(manager);
         GameScene game = new GameScene(this, this.graphics, this.stateSprite, this.pixelBuffer, this.saveData);
         ScreenEffects.pause(5);
         game.play();
         GameScene.current = null;
         this.initTitle();
         GameMap.fadeOutBgm(false, 0);
         GameMap.playBgm("2205001.mid", -1);
         this.playIntro();
      } else {
         waitKeysReleased(this);

         while(true) {
            if (this.getKeyStates() != 0) {
               return;
            }

            this.graphics.setColor(255, 0, 0);
            this.graphics.drawString(Strings.loadErrorText(), 0, designHeight / 2, 0);
            this.flushGraphics();
         }
      }

   }

   private static void exitApp() {
      AVGMidlet.midlet.exit();
   }

   private void showSoundSettings() {
      // Shares the marker sprite and graphics with the settings screen.
      AudioConfig screen = new AudioConfig(this.stateSprite, this, this.graphics);
      screen.show();
   }

   /**
    * Gives a new or loaded session a fresh inventory, save data and party, and clears
    * EventPage.unlocked.
    */
   private void initGameState() {
      EventPage.unlocked = false;
      AVGMidlet.midlet.inventory = new Inventory();
      this.saveData = new SaveData();
      initParty();
   }

   /**
    * Adds members 1 to 5, in order, to a new party manager.
    */
   private static void initParty() {
      AVGMidlet.midlet.partyManager = new PartyManager();
      AVGMidlet.midlet.partyManager.addMember(1);
      AVGMidlet.midlet.partyManager.addMember(2);
      AVGMidlet.midlet.partyManager.addMember(3);
      AVGMidlet.midlet.partyManager.addMember(4);
      AVGMidlet.midlet.partyManager.addMember(5);
   }

   /**
    * Drops title-only objects before a game session and asks for garbage collection. stateSprite
    * and saveManager are kept because the game scene and loadUnlocks use them. initTitle must run
    * before the title is painted again.
    */
   private void releaseResources() {
      this.layerManager = null;
      this.titleSprite = null;
      this.selectSprite = null;
      this.menuTextSprite = null;
      this.pushAnyKeySprite = null;
      this.goldSprite = null;
      this.frameIndices = null;
      this.particleSpeeds = null;
      this.particleStepX = null;
      this.particleX = null;
      this.particleY = null;
      this.particleType = null;
      System.gc();
   }

   /**
    * Clears pixelBuffer to 0. Over five 200-ms frames it draws the background, the centered title
    * and pixelBuffer 5 - i times: five overlays on the first frame, one on the last.
    */
   private void playIntro() {
      ScreenEffects.clearPixels(this.pixelBuffer, 0);
      this.titleSprite.setPosition((designWidth - this.titleSprite.getWidth()) / 2, (designHeight - this.titleSprite.getHeight()) / 2);

      for(int i = 0; i < 5; i++) {
         drawBackground(this.graphics);
         this.titleSprite.paint(this.graphics);

         for(int j = i; j < 5; j++) {
            ScreenEffects.drawPixels(this.graphics, this.pixelBuffer);
         }

         this.flushGraphics();
         sleep(200);
      }

      this.titleSprite.setPosition((designWidth - this.titleSprite.getWidth()) / 2, (designHeight - this.titleSprite.getHeight()) / 2);
   }

   /**
    * Works like readFlags, but a zero byte sets flag i only when i appears in pendingOpcodes. For
    * example, a zero at index 3 with pendingOpcodes containing 3 sets visitedFlags[3]. The store
    * is closed even when reading fails.
    */
   private void loadUnlocks() {
         RecordStore rs = this.saveManager.openStore();

         try {
            byte[] data = rs.getRecord(SaveManager.FLAGS);
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);

            for(int i = 0; i < this.saveData.visitedFlags.length; i++) {
               byte val = din.readByte();
               if (val == 0) {
                  for(int j = 0; j < this.saveData.pendingOpcodes.length; j++) {
                     if (i == this.saveData.pendingOpcodes[j]) {
                        this.saveData.visitedFlags[i] = true;
                     }
                  }
               }
            }

            din.close();
            bin.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         SaveManager.closeStore(rs);
   }

   /**
    * Reads the design width and height as ints, then two UTF names, from /text/set. Without the
    * resource the defaults stay; a read error keeps whatever was read before it.
    */
   private void loadScreenConfig() {
      InputStream in = MIDletBridge.getResourceAsStream(this.getClass(), "/text/set");
      if (in != null) {
         DataInputStream din = new DataInputStream(in);

         try {
            designWidth = din.readInt();
            designHeight = din.readInt();
            SaveData.primaryName = din.readUTF();
            SaveData.secondaryName = din.readUTF();
            in.close();
            din.close();
         } catch (IOException e) {
            System.err.println("read screen size error!!");
            e.printStackTrace();
         }

      }
   }

   /**
    * Runs the startup sequence in order, each step blocking until it finishes; runMenuLoop returns
    * only after the exit item.
    */
   @Override
   public final void run() {
      this.showLogo();
      this.showCaution();
      this.runTitleMenu();
      this.runMenuLoop();
   }
}
