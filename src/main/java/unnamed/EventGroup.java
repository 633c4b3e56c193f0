/*
 * Ties the pages of one map object to the actor that stands for it. The route comes from the first
 * page that has entries, and routeIndex is the cursor GameScene advances through it.
 */
package unnamed;

import java.util.Vector;

/** One object of a map: its pages and the actor that stands for it. */
public final class EventGroup {
   /** Index of the group in the map's groups. */
   public int id;
   public Actor actor;
   public Vector pages = new Vector();
   /** Next entry of the route. */
   public int routeIndex;

   public EventGroup(GameMap map) {
      // The id is the list size before adding, so it equals the group's index only if the group is
      // added to map.groups right after construction.
      this.id = map.groups.size();
   }

   /** The first page's route that has entries, or null. */
   public Vector route() {
      // Later pages' routes are ignored once an earlier page has entries.
      for (int i = 0; i < this.pages.size(); i++) {
         Vector entries = ((EventPage) this.pages.elementAt(i)).entries;
         if (entries != null && entries.size() > 0) {
            return entries;
         }
      }
      return null;
   }
}
