/*
 * Represents opcode 19: it hands the labels to GameScene.choose and runs the branch list at the
 * returned index. A result outside 0..2, or a null branch, runs nothing.
 */
package unnamed;

import java.util.Vector;

/**
 * A choice: the window lists the three labels (an empty label is left out) and the branch list of
 * the chosen one runs. When timeMs is positive and passes first, timeoutChoice is taken;
 * startChoice is where the cursor starts. values are kept with their labels.
 */
public final class ChoiceEvent extends BaseAction {
   public int timeMs;
   public Vector[] branches;
   public String[] names;
   public int[] values;
   public int timeoutChoice;
   public int startChoice;

   public ChoiceEvent(int timeMs, Vector first, Vector second, Vector third, String[] names, int[] values, int timeoutChoice, int startChoice) {
      this.kind = 19;
      this.timeMs = timeMs;
      // Branch index i belongs to names[i], the index choose returns.
      this.branches = new Vector[] { first, second, third };
      this.names = names;
      this.values = values;
      this.timeoutChoice = timeoutChoice;
      this.startChoice = startChoice;
   }

   public void execute() {
      int picked = GameScene.current.choose(this.names, this.startChoice, this.timeMs, this.timeoutChoice);
      // A timeoutChoice outside 0..2 makes a timed-out choice run no branch.
      if (picked >= 0 && picked < 3) {
         runAll(this.branches[picked]);
      }
   }
}
