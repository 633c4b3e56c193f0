/*
 * Represents opcode 2. Every flag id is looked up in the save data's visitedFlags, and alpha runs
 * only when all of them are set. gamma then always runs.
 */
package unnamed;

import java.util.Vector;

/** Runs alpha when every story flag of flagIds is set, beta otherwise, then gamma. */
public final class FlagCondition extends BaseAction {
   public int[] flagIds;
   public Vector alpha;
   public Vector beta;
   public Vector gamma;

   public FlagCondition(int[] flagIds, Vector alpha, Vector beta, Vector gamma) {
      this.kind = 2;
      this.flagIds = flagIds;
      this.alpha = alpha;
      this.beta = beta;
      this.gamma = gamma;
   }

   public void execute() {
      boolean set = true;
      // An empty flagIds leaves set true, so alpha runs.
      for (int i = 0; i < this.flagIds.length; i++) {
         set &= GameScene.current.saveData.visitedFlags[this.flagIds[i]];
      }
      runAll(set ? this.alpha : this.beta);
      // Runs after either branch, even when that branch ended the game, because runAll checks
      // running itself.
      runAll(this.gamma);
   }
}
