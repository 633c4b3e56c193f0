/*
 * Carries the goods, mode, price factor and texts of one shop, and each run opens a TradeScreen on
 * the current scene's canvas and graphics with all of them passed on unchanged. After show,
 * execute calls TitleScreen.waitKeysReleased on the same canvas, and only then returns to whatever
 * runs the action.
 */
package unnamed;

import java.util.Vector;

/** The shop: opens TradeScreen with these goods, mode (1 buy, 2 sell), price factor and texts. */
public final class ShopEvent extends BaseAction {
   public Vector items;
   public String speakerImage;
   public String title;
   public String priceText;
   public String countText;
   public String buyDoneText;
   public String buyFailText;
   public int mode;
   public int priceFactor;

   public ShopEvent(Vector items, String speakerImage, String title, String priceText, String countText, String buyDoneText, String buyFailText, int mode, int priceFactor) {
      this.kind = 3;
      this.items = items;
      this.speakerImage = speakerImage;
      this.title = title;
      this.priceText = priceText;
      this.countText = countText;
      this.buyDoneText = buyDoneText;
      this.buyFailText = buyFailText;
      this.mode = mode;
      this.priceFactor = priceFactor;
   }

   public void execute() {
      GameScene scene = GameScene.current;
      // A new TradeScreen is built on every run, so nothing from one visit is kept in this object.
      // items goes over by reference, so what the screen sees is this same Vector.
      new TradeScreen(scene.canvas, scene.graphics, this.items, this.mode, this.priceFactor, this.speakerImage, this.title,
            this.priceText, this.countText, this.buyDoneText, this.buyFailText).show();
      TitleScreen.waitKeysReleased(scene.canvas);
   }
}
