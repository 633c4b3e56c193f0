/*
 * Runs one game session on the title thread. play() loads the saved map and then, each turn, reads
 * the key state, steps or turns the hero, runs touched groups' pages, advances route actors and
 * draws. Events run synchronously through BaseAction.runAll, and the modal helpers showText,
 * choose, startBattle and the options screen run their own inner loops before they return. The
 * static current and the group field are how events find the map and the group that owns the
 * running page. Clearing running, through exitTo or a lost battle, ends play and skips any events
 * still queued.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.MIDletBridge;

/**
 * The running game: loads a map, walks the hero, runs the map's events, starts battles, the
 * shop and the options, and draws the map with the open text window. It runs on the title
 * thread from play() until the player leaves the game.
 *
 * Tile bytes of a map: bit 0 blocks the cell, bit 1 marks ground where battles may start.
 * A group's first page runs when the map loads; its other pages run when the hero touches the
 * group's actor or faces it and presses FIRE. A page's own route moves the group's actor while
 * the map runs, one entry at a time.
 */
public final class GameScene {
   /** The running game; null between games. */
   public static GameScene current;
   /**
    * render sleeps this long after each frame, so the game draws at most 25 frames a second.
    */
   public static final int FRAME_MS = 40;
   /** One in this many steps on battle ground starts a battle. */
   public static final int ENCOUNTER_RATE = 8;
   /** Frames between two entries of a page's route. */
   public static final int ROUTE_FRAMES = 12;

   public GameCanvas canvas;
   public Graphics graphics;
   public Sprite stateSprite;
   public int[] pixelBuffer;
   /** The save data; its visitedFlags are the story flags. */
   public SaveData saveData;
   /** The stream a GameMap is read from. */
   public DataInputStream input;
   public GameMap map;
   public Actor hero;
   /**
    * Set by play, cleared by exitTo or a lost battle; runAll and the loops here check it.
    */
   public boolean running;
   /** The group whose page is running, or null. */
   public EventGroup group;
   /** Text of the open window, or null when no window is open. */
   public String windowText;
   /**
    * Not null only inside choose; drawWindow lists the labels below the text.
    */
   public String[] choices;
   public int choice;
   /**
    * Counts runRoutes calls, so only every twelfth call moves actors.
    */
   private int frame;

   public GameScene(GameCanvas canvas, Graphics graphics, Sprite stateSprite, int[] pixelBuffer, SaveData saveData) {
      this.canvas = canvas;
      this.graphics = graphics;
      this.stateSprite = stateSprite;
      this.pixelBuffer = pixelBuffer;
      this.saveData = saveData;
      // Creating a scene makes it the one every event reaches through current.
      current = this;
   }

   /** Runs the game until quit, exitTo or a lost battle ends it. */
   public void play() {
      this.running = true;
      loadMap(this.saveData.mapId, this.saveData.heroCol, this.saveData.heroRow);
      // Keeps the key that started or continued the game from also acting on the map.
      TitleScreen.waitKeysReleased(this.canvas);
      while (this.running) {
         // The whole state is compared, so two keys held together do nothing.
         switch (getPressedKey()) {
         case GameCanvas.UP_PRESSED:
            // The second argument is the Actor dir, used to touch the facing cell when the step is
            // refused.
            step(this.hero.canMoveUp(false), 3);
            break;
         case GameCanvas.DOWN_PRESSED:
            step(this.hero.canMoveDown(false), 0);
            break;
         case GameCanvas.LEFT_PRESSED:
            step(this.hero.canMoveLeft(false), 6);
            break;
         case GameCanvas.RIGHT_PRESSED:
            step(this.hero.canMoveRight(false), 9);
            break;
         case GameCanvas.FIRE_PRESSED:
            // Touches the group on the cell in front: facing 0 at row 4 looks at row 5.
            touch(groupAt(this.hero.row + rowStep(this.hero.dir), this.hero.col + colStep(this.hero.dir)));
            break;
         case GameCanvas.GAME_C_PRESSED:
            TitleScreen.waitKeysReleased(this.canvas);
            new OptionsScreen(this.canvas, this.graphics).runLoop();
            TitleScreen.waitKeysReleased(this.canvas);
            break;
         default:
            break;
         }
         // An event that ended the game skips the routes and the last frame.
         if (this.running) {
            runRoutes();
            render();
         }
      }
   }

   /** Reads map stageId from /text/map<stageId>, puts the hero on (col,row) and runs the first pages. */
   public void loadMap(int stageId, int col, int row) {
      // The stream is opened before GameMap is built, since the map is read from this field.
      this.input = new DataInputStream(MIDletBridge.getResourceAsStream(GameScene.class, "/text/map" + stageId));
      this.map = new GameMap(stageId);
      // A new hero each load; the old one goes away with the old map.
      this.hero = new Actor(TitleScreen.loadImage("/images/man/hero.png"));
      this.hero.map = this.map;
      this.hero.layer = 2;
      this.hero.placeAt(col, row);
      this.map.addSprite(this.hero);
      // Fades out only when the track changes, so maps sharing a track keep it playing.
      if (!this.map.bgmName.equals(GameMap.currentSoundName)) {
         GameMap.fadeOutBgm(false, 0);
      }
      this.map.playStageBgm();
      for (int i = 0; i < this.map.groups.size(); i++) {
         EventGroup g = (EventGroup) this.map.groups.elementAt(i);
         if (g.pages.size() > 0) {
            // Set so that ActorEvent on a first page links its actor to this group.
            this.group = g;
            BaseAction.runAll(((EventPage) g.pages.elementAt(0)).events);
         }
      }
      this.group = null;
   }

   private void step(boolean moving, int dir) {
      if (moving) {
         // Only the direction whose flag is set advances, so one cell takes 4 sub-steps and 4
         // frames, about 160 ms.
         while (this.hero.movingUp || this.hero.movingDown || this.hero.movingLeft || this.hero.movingRight) {
            this.hero.moveUp();
            this.hero.moveDown();
            this.hero.moveLeft();
            this.hero.moveRight();
            render();
         }
         // The polled state repeats a key that was down at the previous read; dropping that read
         // makes a tap walk one cell, while a held key keeps walking.
         getPressedKey();
         // Checked after arrival on the new cell; >>> 1 makes the random value non-negative, and %
         // 8 == 0 starts a battle on about one step in eight.
         if ((this.map.tileMap[this.hero.row][this.hero.col] & 2) != 0 && this.map.encounterTeamIds != null
               && (Actor.random.nextInt() >>> 1) % ENCOUNTER_RATE == 0) {
            startBattle(this.map.encounterTeamIds, this.map.encounterWeights);
         }
      } else {
         // A blocked step touches the group in front: facing 6 at col 5 touches the group at col
         // 4.
         touch(groupAt(this.hero.row + rowStep(dir), this.hero.col + colStep(dir)));
      }
   }

   private static int rowStep(int dir) {
      // Down adds a row and up takes one away; left and right give 0.
      return dir == 0 ? 1 : dir == 3 ? -1 : 0;
   }

   private static int colStep(int dir) {
      return dir == 6 ? -1 : dir == 9 ? 1 : 0;
   }

   /** The group whose actor stands on the cell, or null. */
   public EventGroup groupAt(int row, int col) {
      // When two actors stand on one cell, the group added first wins.
      for (int i = 0; i < this.map.groups.size(); i++) {
         EventGroup g = (EventGroup) this.map.groups.elementAt(i);
         if (g.actor != null && g.actor.row == row && g.actor.col == col) {
            return g;
         }
      }
      return null;
   }

   /** Runs the group's pages after the first, in order. */
   public void touch(EventGroup g) {
      if (g == null) {
         return;
      }
      // Page 0 already ran at load, so touching runs pages 1 onward, and stops once the game ends.
      for (int i = 1; i < g.pages.size() && this.running; i++) {
         this.group = g;
         BaseAction.runAll(((EventPage) g.pages.elementAt(i)).events);
      }
      this.group = null;
      // Keeps the FIRE press that touched the group from acting again.
      TitleScreen.waitKeysReleased(this.canvas);
   }

   /** Moves each group's actor by the next entry of its page's route; an enemy that reaches the hero touches him. */
   private void runRoutes() {
      // Only calls 12, 24, 36 and so on go past this check.
      if (++this.frame % ROUTE_FRAMES != 0) {
         return;
      }
      for (int i = 0; i < this.map.groups.size() && this.running; i++) {
         EventGroup g = (EventGroup) this.map.groups.elementAt(i);
         Vector route = g.route();
         // The hero and actors placed outside a page have no linked group and never follow a
         // route.
         if (g.actor == null || g.actor.linked == null || route == null || route.size() == 0) {
            continue;
         }
         Vector one = new Vector();
         // Cycles through the route: with 3 entries, routeIndex 0, 1, 2, 3 takes entries 0, 1, 2,
         // 0.
         one.addElement(route.elementAt(g.routeIndex++ % route.size()));
         RouteAction move = new RouteAction(one, new DataInputStream(new ByteArrayInputStream(new byte[6])));
         // Points the one-entry RouteAction at this group's actor.
         move.eventId = g.id;
         move.execute();
         // A distance of exactly 1 means the cell beside the hero, never a diagonal one.
         if (g.actor instanceof Enemy && Math.abs(g.actor.row - this.hero.row) + Math.abs(g.actor.col - this.hero.col) == 1) {
            touch(g);
         }
      }
   }

   /** Runs a battle with the map music paused; a lost battle ends the game. */
   public void startBattle(int[] teamIds, int[] weights) {
      GameMap.pauseBgm();
      // Without weights the constructor that takes only team ids is used.
      BattleScreen battle = weights == null ? new BattleScreen(this.canvas, this.graphics, teamIds)
            : new BattleScreen(this.canvas, this.graphics, teamIds, weights);
      battle.run();
      TitleScreen.waitKeysReleased(this.canvas);
      // screenState 4 ends the game as a loss; any other result resumes the map's track.
      if (battle.screenState == 4) {
         this.running = false;
      } else {
         GameMap.playBgm(GameMap.currentSoundName, -1);
      }
   }

   /** Runs the cutscene /text/ce<sceneId>. */
   public void runScene(int sceneId) {
      EventPage scene = GameMap.loadScene(sceneId);
      // A scene that fails to load runs nothing.
      if (scene != null) {
         BaseAction.runAll(scene.events);
      }
   }

   /** Shows the text in the window until FIRE is pressed. */
   public void showText(String text) {
      this.windowText = text;
      // Keeps a FIRE still held from the previous window from closing this one at once.
      TitleScreen.waitKeysReleased(this.canvas);
      do {
         render();
      } while (getPressedKey() != GameCanvas.FIRE_PRESSED);
      TitleScreen.waitKeysReleased(this.canvas);
      this.windowText = null;
   }

   /**
    * Shows the labels (an empty one is left out) and returns the index chosen with FIRE; when
    * limitMs is positive and runs out first, returns timeoutChoice.
    */
   public int choose(String[] labels, int start, int limitMs, int timeoutChoice) {
      this.choices = labels;
      this.choice = start;
      // An empty text opens the window with no text lines, so the labels start at its first line.
      this.windowText = "";
      // With limitMs at 0 or below the end time is computed but never checked.
      long end = System.currentTimeMillis() + limitMs;
      TitleScreen.waitKeysReleased(this.canvas);
      int picked = timeoutChoice;
      // With limitMs 3000 the loop quits after 3 s, and picked stays timeoutChoice.
      while (limitMs <= 0 || System.currentTimeMillis() < end) {
         int keys = getPressedKey();
         // FIRE on an empty label is ignored, as is a start index outside the labels.
         if (keys == GameCanvas.FIRE_PRESSED && this.choice >= 0 && this.choice < labels.length && !labels[this.choice].equals("")) {
            picked = this.choice;
            break;
         }
         int move = keys == GameCanvas.UP_PRESSED ? -1 : keys == GameCanvas.DOWN_PRESSED ? 1 : 0;
         // Skips empty labels: with {"Yes", "", "No"} and choice 0, DOWN lands on 2. The loop runs
         // at most once per label, so an all-empty list cannot spin forever.
         for (int i = 0; move != 0 && i < labels.length; i++) {
            this.choice = (this.choice + move + labels.length) % labels.length;
            if (!labels[this.choice].equals("")) {
               break;
            }
         }
         render();
         // A key read while held is reported once more after its release: each press acts once.
         if (keys != 0) {
            TitleScreen.waitKeysReleased(this.canvas);
         }
      }
      TitleScreen.waitKeysReleased(this.canvas);
      this.windowText = null;
      this.choices = null;
      return picked;
   }

   /** Draws the map around the hero and the open window, shows the frame and waits one frame. */
   public void render() {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, TitleScreen.designWidth, TitleScreen.designHeight);
      // Centres the hero in the 176x200 view, clamped to the map: on a 320-pixel map a hero
      // centred at x 300 gives camX = min(212, 144) = 144.
      int camX = Math.max(0, Math.min(this.hero.getX() + this.hero.getWidth() / 2 - 88, this.map.pixelWidth - 176));
      int camY = Math.max(0, Math.min(this.hero.getY() + this.hero.getHeight() / 2 - 100, this.map.pixelHeight - 200));
      this.map.render(this.graphics, TitleScreen.offsetX - camX, TitleScreen.offsetY - camY);
      // The window takes the bottom 80 pixels of the 200-pixel view.
      drawWindow(0, 120, 176, 80, 70, this.graphics, 0, 0, this.choices != null);
      this.canvas.flushGraphics();
      TitleScreen.sleep(FRAME_MS);
   }

   /** The canvas's polled key state: 2 up, 64 down, 4 left, 32 right, 256 fire, 2048 GAME_C. */
   public int getPressedKey() {
      return this.canvas.getKeyStates();
   }

   /**
    * Draws the open window at (x,y) of the 176x200 area (solid: the opacity in percent is not
    * drawn, as drawRGB on this canvas does not blend), its text moved by (dx,dy), and the cursor at the chosen line when cursor is set. Draws nothing
    * when no window is open.
    */
   public void drawWindow(int x, int y, int w, int h, int opacity, Graphics g, int dx, int dy, boolean cursor) {
      if (this.windowText == null) {
         return;
      }
      x += TitleScreen.offsetX;
      y += TitleScreen.offsetY;
      g.setColor(0x101040);
      g.fillRect(x, y, w, h);
      g.setColor(0xFFFFFF);
      g.drawRect(x, y, w - 1, h - 1);
      Font font = g.getFont();
      // Wraps 8 pixels narrower than the window to keep 4-pixel margins.
      Vector lines = wrap(this.windowText, font, w - 8);
      // With choose's empty text this is 0, so the cursor lines up with label index choice.
      int firstChoiceLine = lines.size();
      for (int i = 0; this.choices != null && i < this.choices.length; i++) {
         lines.addElement(this.choices[i]);
      }
      // Text and labels move right by the cursor's width plus 2 pixels when choices are shown.
      int lineX = x + 4 + dx + (this.choices != null ? this.stateSprite.getWidth() + 2 : 0);
      for (int i = 0; i < lines.size(); i++) {
         g.drawString((String) lines.elementAt(i), lineX, y + 4 + dy + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      if (cursor) {
         this.stateSprite.setPosition(x + 4 + dx, y + 4 + dy + (firstChoiceLine + this.choice) * font.getHeight());
         this.stateSprite.paint(g);
      }
   }

   private static Vector wrap(String text, Font font, int width) {
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         // Breaks by character, before the one that would overflow; a newline forces a break and
         // is not drawn.
         if (c == '\n' || font.stringWidth(line.toString() + c) > width) {
            lines.addElement(line.toString());
            line.setLength(0);
         }
         if (c != '\n') {
            line.append(c);
         }
      }
      // A trailing newline adds no empty last line, and an empty text gives no lines.
      if (line.length() > 0) {
         lines.addElement(line.toString());
      }
      return lines;
   }

   /** Saves the game, then ends it. */
   public void quit() {
      exitTo(true);
   }

   /** Ends the game, saving it first when save is set. */
   public void exitTo(boolean save) {
      if (save) {
         save();
      }
      // play's loop and any runAll in progress stop after the current event.
      this.running = false;
   }

   /** Writes the game through SaveManager: map, hero cell and map music in the progress record. */
   public boolean save() {
      // The current map and hero cell are copied into the save data first, so the record below and
      // writeSave both see them.
      this.saveData.mapId = this.map.stageId;
      this.saveData.heroCol = (byte) this.hero.col;
      this.saveData.heroRow = (byte) this.hero.row;
      byte[] progress = new SaveRecord(this.saveData.label, this.saveData.mapId, this.saveData.heroCol, this.saveData.heroRow,
            this.saveData.mode, this.saveData.depth, this.saveData.shift, GameMap.currentSoundName).toBytes();
      // Returns writeSave's result.
      return new SaveManager(this.canvas, this.graphics).writeSave(this.saveData, progress);
   }
}
