/*
 * Distinguishes actors that touch the hero: GameScene.runRoutes runs a group's pages when its
 * Enemy ends next to him.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** An actor that route entries 5 and 6 move toward or away from the hero. */
public class Enemy extends Actor {
   public Enemy(Image sheet) {
      super(sheet);
   }
}
