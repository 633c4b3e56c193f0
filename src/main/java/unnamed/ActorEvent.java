/*
 * Decodes opcode 105 from the event stream and, when it runs, builds an Actor or Enemy on the
 * current map. The operands must be read in the order of the constructor, because the stream goes
 * straight on to the next event. If a group's page is running, the new actor and the group are
 * linked both ways, which is what lets GameScene touch the group and drive it by its route.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Puts a person on the map and gives it to the group whose page runs. Operands: UTF sheet (under
 * /images/man/), int col, int row, byte layer, byte dir (0 down, 3 up, 6 left, 9 right), boolean
 * enemy, int speed (ms after each script entry).
 */
public final class ActorEvent extends BaseAction {
   public String sheet;
   public int col;
   public int row;
   public int layer;
   public int dir;
   public boolean enemy;
   public int speed;

   public ActorEvent(DataInputStream in) throws IOException {
      // The opcode that selects this event.
      this.kind = 105;
      this.sheet = in.readUTF();
      this.col = in.readInt();
      this.row = in.readInt();
      this.layer = in.readByte();
      this.dir = in.readByte();
      this.enemy = in.readBoolean();
      this.speed = in.readInt();
   }

   public void execute() {
      GameScene scene = GameScene.current;
      Image image = TitleScreen.loadImage("/images/man/" + this.sheet);
      // Only an Enemy that reaches the hero on its route makes GameScene touch the group.
      Actor actor = this.enemy ? new Enemy(image) : new Actor(image);
      // Set before placeAt, which writes the map's attributeMap.
      actor.map = scene.map;
      actor.layer = this.layer;
      actor.speed = this.speed;
      actor.placeAt(this.col, this.row);
      actor.dir = this.dir;
      // Shows the first frame of the facing row; animFrame still starts at 0.
      actor.setFrame(this.dir);
      scene.map.addSprite(actor);
      // Outside a page, for example in a cutscene, the actor stays unlinked, and runRoutes never
      // moves it.
      if (scene.group != null) {
         scene.group.actor = actor;
         actor.linked = scene.group;
      }
   }
}
