/*
 * Script action of kind 37 that changes the hero's cell, sprite or party membership, then runs one
 * of two nested action lists depending on whether the change took effect. execute calls move
 * exactly once and hands the chosen Vector to runAll. move reads GameScene.current and the
 * midlet's PartyManager at that moment, not when the action is built.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import current.AVGMidlet;

/**
 * Moves the hero or a party member, then runs alpha when the move was made and beta when it was
 * not. Types 0-3: the hero goes to cell (value1, value2) and faces down, up, left or right; 4: the
 * same, keeping his facing; 5: hero id value1 joins the active party; 7: hero id value1 leaves it;
 * 6: the hero's sheet becomes /images/man/sheet and his name heroName (an empty name is kept).
 */
public final class MoveEvent extends BaseAction {
   public Vector alpha;
   public Vector beta;
   public int value1;
   public int value2;
   public String sheet;
   public String heroName;
   public byte type;

   /**
    * Used for types 0 to 4: value1 is the target column and value2 the target row.
    */
   public MoveEvent(Vector alpha, Vector beta, int value1, int value2, byte type) {
      this(alpha, beta, value1, type);
      this.value2 = value2;
   }

   public MoveEvent(Vector alpha, Vector beta, int value1, byte type) {
      this.kind = 37;
      this.alpha = alpha;
      this.beta = beta;
      this.value1 = value1;
      this.type = type;
   }

   /**
    * Used for type 6. value1 and value2 both stay 0.
    */
   public MoveEvent(Vector alpha, Vector beta, String sheet, String heroName, byte type) {
      this(alpha, beta, 0, type);
      this.sheet = sheet;
      this.heroName = heroName;
   }

   public void execute() {
      runAll(move() ? this.alpha : this.beta);
   }

   private boolean move() {
      GameScene scene = GameScene.current;
      Actor hero = scene.hero;
      PartyManager party = AVGMidlet.midlet.partyManager;
      switch (this.type) {
      case 5:
         party.select(this.value1);
         party.refreshSelected();
         // Success is judged after the refresh, by whether the member found by value1 is now in
         // the selected list. An id that select does not add yields false, and beta runs.
         return party.selected.contains(party.findById(this.value1));
      case 7: {
         // Read before deselecting, so the result is true only when the member was selected
         // beforehand. Removing someone already absent returns false.
         boolean in = party.selected.contains(party.findById(this.value1));
         party.deselect(this.value1);
         party.refreshSelected();
         return in;
      }
      case 6: {
         Image sheet = TitleScreen.loadImage("/images/man/" + this.sheet);
         if (sheet == null) {
            return false;
         }
         // The sheet is cut into 3 columns and 4 rows, so a 96 by 128 image gives 32 by 48 frames.
         // placeAt is then called with the hero's own cell after the image change.
         hero.setImage(sheet, sheet.getWidth() / 3, sheet.getHeight() / 4);
         hero.placeAt(hero.col, hero.row);
         if (!this.heroName.equals("")) {
            scene.saveData.label = this.heroName;
         }
         return true;
      }
      default:
         // Rows index the outer arrays, so the lookups use [value2][value1]. The bounds tests come
         // first, so an off-map cell returns false before any array is read.
         if (this.value2 < 0 || this.value1 < 0 || this.value2 >= scene.map.mapRows || this.value1 >= scene.map.mapColumns
               || scene.map.attributeMap[this.value2][this.value1] != 0 || (scene.map.tileMap[this.value2][this.value1] & 1) != 0) {
            return false;
         }
         hero.moveTo(this.value1, this.value2);
         // Type 4 matches none of these branches and keeps the current facing.
         if (this.type == 0) {
            hero.faceDown();
         } else if (this.type == 1) {
            hero.faceUp();
         } else if (this.type == 2) {
            hero.faceLeft();
         } else if (this.type == 3) {
            hero.faceRight();
         }
         return true;
      }
   }
}
