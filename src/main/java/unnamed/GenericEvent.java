/*
 * Decodes one opcode-105 script event and applies it to GameScene.current when executed. The
 * constructor reads a four-byte operand only for sub-types 2 to 5, so the caller's stream advances
 * four bytes for those and not at all for any other sub-type.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The other events of opcode 105, each with one int operand: 2 sets story flag value, 3 clears
 * it, 4 starts a battle with team value, 5 runs cutscene /text/ce<value>. Other sub-types have no
 * operand and do nothing.
 */
public final class GenericEvent extends BaseAction {
   public byte subType;
   public int value;

   public GenericEvent(DataInputStream in, byte subType) throws IOException {
      this.kind = 105;
      this.subType = subType;
      if (subType >= 2 && subType <= 5) {
         this.value = in.readInt();
      }
   }

   public void execute() {
      GameScene scene = GameScene.current;
      switch (this.subType) {
      case 2:
         // value indexes visitedFlags, which SaveData sizes to 59, so a value outside 0 to 58
         // throws ArrayIndexOutOfBoundsException.
         scene.saveData.visitedFlags[this.value] = true;
         break;
      case 3:
         scene.saveData.visitedFlags[this.value] = false;
         break;
      case 4:
         // The team is passed as a one-element id array, with null as the second argument.
         scene.startBattle(new int[] { this.value }, null);
         break;
      case 5:
         scene.runScene(this.value);
         break;
      default:
         break;
      }
   }
}
