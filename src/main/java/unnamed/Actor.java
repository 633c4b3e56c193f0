/*
 * Moves one character over a 16-pixel cell grid in four 4-pixel sub-steps per cell. A can* call
 * checks the target cell, turns the sprite toward it and reserves it in map.attributeMap. The
 * matching move* call then advances one sub-step per call until the cell is reached, and only then
 * frees the old cell and updates row and col. Both cells are therefore held while the actor walks,
 * and row and col name the old cell until arrival. map must be set before placeAt or any move,
 * because those write to attributeMap.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The hero or a person on a map: a sprite cut from a 3x4 character sheet (rows face down, up,
 * left and right; dir is the first frame of the facing row) that stands on a 16-pixel cell grid.
 * walk, climb, jump and fall move it up, down, left and right, one sub-step a call; the can*
 * methods start a move when the next cell is on the map, its tile byte does not block it (bit 0)
 * and, unless noAttrCheck is set, no other actor holds it (map.attributeMap).
 */
public class Actor extends Sprite {
   /**
    * The same Random as ResourceOffsets; GameScene draws battle encounters from it as well.
    */
   public static Random random = ResourceOffsets.random;
   /** Pixels per sub-step. */
   public static final int STEP = 4;

   public GameMap map;
   public int row;
   public int col;
   /** 1 behind the mid layer, 2 between mid and front layer, 3 in front. */
   public int layer = 2;
   /** 0 down, 3 up, 6 left, 9 right. */
   public int dir;
   /** Pause in ms after each entry of a script. */
   public int speed = 100;
   public boolean busy;
   /**
    * Set by the can* methods and cleared by advance on arrival; while any is true the actor is
    * between cells.
    */
   public boolean movingUp;
   public boolean movingDown;
   public boolean movingLeft;
   public boolean movingRight;
   /** The group this actor stands for on the map; null for the hero. */
   public EventGroup linked;
   /** Column of the facing row that is shown (0..2). */
   public int animFrame;
   /** Sub-steps per change of animFrame while moving. */
   public int animSpeed = 2;
   /**
    * Counts sub-steps since the last change of animFrame.
    */
   private int animTicks;
   /**
    * Sub-steps left to the next cell: 16 / STEP = 4 at the start of a move.
    */
   private int stepsLeft;
   /**
    * Step toward the target cell, each -1, 0 or 1, kept for the whole move.
    */
   private int rowStep;
   private int colStep;

   public Actor(Image sheet) {
      // Frames are the sheet split 3 by 4, numbered row by row: a 72x128 sheet gives 24x32 frames,
      // with rows starting at frames 0, 3, 6 and 9, the dir values.
      super(sheet, sheet.getWidth() / 3, sheet.getHeight() / 4);
   }

   public boolean canMoveUp(boolean noAttrCheck) {
      // The flag takes the result, so a refused move also clears any earlier upward move.
      return this.movingUp = start(-1, 0, 3, noAttrCheck);
   }

   public boolean canMoveDown(boolean noAttrCheck) {
      return this.movingDown = start(1, 0, 0, noAttrCheck);
   }

   public boolean canMoveLeft(boolean noAttrCheck) {
      return this.movingLeft = start(0, -1, 6, noAttrCheck);
   }

   public boolean canMoveRight(boolean noAttrCheck) {
      return this.movingRight = start(0, 1, 9, noAttrCheck);
   }

   public void moveUp() {
      if (this.movingUp) {
         // On the last sub-step advance returns false, so further calls do nothing until canMoveUp
         // succeeds again.
         this.movingUp = advance();
      }
   }

   public void moveDown() {
      if (this.movingDown) {
         this.movingDown = advance();
      }
   }

   public void moveLeft() {
      if (this.movingLeft) {
         this.movingLeft = advance();
      }
   }

   public void moveRight() {
      if (this.movingRight) {
         this.movingRight = advance();
      }
   }

   /** Faces the direction and reserves the next cell when the actor may enter it. */
   private boolean start(int rowStep, int colStep, int face, boolean noAttrCheck) {
      // The actor turns even when the move is refused, so walking into a wall still faces it.
      face(face);
      int r = this.row + rowStep;
      int c = this.col + colStep;
      // Bounds are checked first, so the array reads below always stay inside the map.
      if (r < 0 || c < 0 || r >= this.map.mapRows || c >= this.map.mapColumns || (this.map.tileMap[r][c] & 1) != 0
            || (!noAttrCheck && this.map.attributeMap[r][c] != 0)) {
         return false;
      }
      // Held from now on, so no other checked move can enter the cell while this actor walks into
      // it.
      this.map.attributeMap[r][c] = 1;
      this.rowStep = rowStep;
      this.colStep = colStep;
      this.stepsLeft = 16 / STEP;
      return true;
   }

   /** One sub-step; false once the next cell is reached. */
   private boolean advance() {
      // colStep is horizontal and rowStep vertical: a step left moves by (-4, 0).
      move(this.colStep * STEP, this.rowStep * STEP);
      // With animSpeed 2, the frame changes every second sub-step: two changes per cell, so
      // animFrame goes 0, 1, 2.
      if (++this.animTicks >= this.animSpeed) {
         this.animTicks = 0;
         this.animFrame = (this.animFrame + 1) % 3;
      }
      // Shows the new animation frame in the facing row.
      face(this.dir);
      if (--this.stepsLeft > 0) {
         return true;
      }
      // The old cell is freed only on arrival, after which row and col name the new cell.
      this.map.attributeMap[this.row][this.col] = 0;
      this.row += this.rowStep;
      this.col += this.colStep;
      return false;
   }

   /** Jumps to a cell. */
   public void moveTo(int col, int row) {
      // Frees the old cell; the target is neither checked for walls nor for other actors.
      this.map.attributeMap[this.row][this.col] = 0;
      placeAt(col, row);
   }

   /** Puts the actor on a cell, feet at the cell's bottom, and marks the cell as held. */
   public void placeAt(int col, int row) {
      this.col = col;
      this.row = row;
      // Centres the frame on the cell and stands it on the cell's bottom: a 24x32 frame at col 2,
      // row 3 is drawn at x = 32 - 4 = 28 and y = 48 + 16 - 32 = 32.
      setPosition(col * 16 + (16 - getWidth()) / 2, row * 16 + 16 - getHeight());
      this.map.attributeMap[row][col] = 1;
   }

   private void face(int dir) {
      this.dir = dir;
      // dir is the facing row's first frame, so dir 6 with animFrame 1 shows frame 7.
      setFrame(dir + this.animFrame % 3);
   }

   public void faceUp() {
      face(3);
   }

   public void faceDown() {
      face(0);
   }

   public void faceLeft() {
      face(6);
   }

   public void faceRight() {
      face(9);
   }
}
