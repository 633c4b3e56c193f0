/*
 * Reads a sound name and a loop count once from the event stream, and hands both to
 * GameMap.playSfx each time the action runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Plays a sound from /voice/sound/. Operands: UTF name, int loops. */
public final class SoundEvent extends BaseAction {
   public String name;
   public int loops;

   public SoundEvent(DataInputStream in) throws IOException {
      this.kind = 105;
      // The name comes before the loop count, and the stream must hold them in that order.
      this.name = in.readUTF();
      this.loops = in.readInt();
   }

   public void execute() {
      GameMap.playSfx(this.name, this.loops);
   }
}
