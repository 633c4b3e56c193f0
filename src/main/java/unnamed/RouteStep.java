/*
 * Reads one step as nine big-endian bytes: a signed byte op widened to int, then two four-byte
 * ints.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** One step of an actor's script: byte op, int arg1, int arg2 (meanings in RouteAction.runScript). */
public final class RouteStep {
   public int op;
   public int arg1;
   public int arg2;

   public RouteStep(DataInputStream in) throws IOException {
      this.op = in.readByte();
      this.arg1 = in.readInt();
      this.arg2 = in.readInt();
   }
}
