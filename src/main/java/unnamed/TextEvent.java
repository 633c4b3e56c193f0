/*
 * Reads one text when built, and each time it runs passes that text to the current GameScene's
 * showText.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Shows a text in the window until FIRE is pressed. Operand: UTF text. */
public final class TextEvent extends BaseAction {
   public String text;

   public TextEvent(DataInputStream in) throws IOException {
      this.kind = 105;
      this.text = in.readUTF();
   }

   public void execute() {
      GameScene.current.showText(this.text);
   }
}
