/*
 * Provides the common type of all script events and the loop that runs a list of them.
 */
package unnamed;

import java.util.Vector;

/** One event of a map page or a cutscene; kind is the opcode that built it. */
public abstract class BaseAction {
   public int kind;

   public abstract void execute();

   /** Runs each event of the list in order while the game runs; a null list runs nothing. */
   public static void runAll(Vector events) {
      // running is checked before each event, so quitting or losing a battle skips the rest of the
      // list; GameScene.current must be set.
      for (int i = 0; events != null && i < events.size() && GameScene.current.running; i++) {
         ((BaseAction) events.elementAt(i)).execute();
      }
   }
}
