/*
 * Holds one page of script for a group or a cutscene. One constructor makes a flag page that has
 * events, the other a route page tied to a group. GameScene runs events with BaseAction.runAll and
 * moves actors by entries.
 */
package unnamed;

import java.util.Vector;

/** A page of a map group, or a cutscene: its events, and for a page the route of the group's actor. */
public final class EventPage {
   /** Cleared at every new or continued game. */
   public static boolean unlocked;
   public byte flagType;
   public short flagValue;
   public EventGroup group;
   /** RouteStep steps that move the group's actor while the map runs; null for none. */
   public Vector entries;
   /**
    * Starts empty rather than null for either constructor.
    */
   public Vector events = new Vector();

   public EventPage(byte flagType, short flagValue) {
      this.flagType = flagType;
      this.flagValue = flagValue;
   }

   public EventPage(EventGroup group, Vector entries) {
      this.group = group;
      this.entries = entries;
   }
}
