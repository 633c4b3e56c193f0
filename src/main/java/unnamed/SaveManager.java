/*
 * Saves and restores the game in a MIDP record store, one record per section, each built as a
 * DataOutputStream byte array. writeSave takes the inventory and party from AVGMidlet.midlet and
 * writes them, the progress bytes and SaveData's flags, counters and opcode buffers through put,
 * which overwrites existing records or appends new ones so ids stay fixed. restoreFrom reads
 * records 1-7 back in the same order, and the member record must come first because the per-hero
 * records loop over the list it rebuilds. storeName is the shared state: selectSlot points it at a
 * listed store and every other call opens that store.
 */
package unnamed;

import current.AVGMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved game, in one record store. Records 1-7 hold the inventory and the party (restored by
 * restoreFrom), 8 the progress record, 9 the story flags (byte 0 = set), 10 the counters and 11
 * onward one record per opcode buffer, in allowedOpcodes order (TitleScreen reads 8 onward).
 */
public final class SaveManager {
   /**
    * Record ids in the store; each write helper for 1-7 must match its read helper field for
    * field, and changing an id moves where existing saves are looked up.
    */
   public static final int GOLD = 1;
   public static final int ITEMS = 2;
   public static final int MEMBERS = 3;
   public static final int LEVELS = 4;
   public static final int POINTS = 5;
   public static final int STATS = 6;
   public static final int GEAR = 7;
   public static final int PROGRESS = 8;
   public static final int FLAGS = 9;
   public static final int COUNTERS = 10;
   public static final int BUFFERS = 11;

   public GameCanvas canvas;
   public Graphics graphics;
   /** The record store in use; selectSlot chooses another. */
   public String storeName = "save";

   public SaveManager(GameCanvas canvas, Graphics graphics) {
      this.canvas = canvas;
      this.graphics = graphics;
   }

   /** Opens the store, creating it when needed. Never null: on failure the error escapes as an unchecked one. */
   public RecordStore openStore() {
      try {
         return RecordStore.openRecordStore(this.storeName, true);
      } catch (RecordStoreException e) {
         throw new IllegalStateException("cannot open the record store " + this.storeName, e);
      }
   }

   public static void closeStore(RecordStore rs) {
      // Close failures are only printed, so callers closing in a finally block keep their own
      // result instead of getting an exception.
      try {
         rs.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
   }

   /** Writes the whole game; false when the storage fails. */
   public boolean writeSave(SaveData data, byte[] progress) {
      RecordStore rs = null;
      try {
         // Opening with create true lets the first save make a fresh store, whose ids start at 1
         // as put's order check needs.
         rs = RecordStore.openRecordStore(this.storeName, true);
         AVGMidlet game = AVGMidlet.midlet;
         put(rs, GOLD, writeGold(game.inventory));
         put(rs, ITEMS, writeItems(game.inventory));
         put(rs, MEMBERS, writeMembers(game.partyManager));
         put(rs, LEVELS, writeLevels(game.partyManager));
         put(rs, POINTS, writePoints(game.partyManager));
         put(rs, STATS, writeStats(game.partyManager));
         put(rs, GEAR, writeGear(game.partyManager));
         put(rs, PROGRESS, progress);
         ByteArrayOutputStream bout = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bout);
         // Each flag becomes one byte, 0 for a set flag and 1 otherwise, so {true, false} is
         // stored as 00 01.
         for(int i = 0; i < data.visitedFlags.length; i++) {
            out.writeByte(data.visitedFlags[i] ? 0 : 1);
         }
         put(rs, FLAGS, bout.toByteArray());
         // reset empties bout while out keeps writing into it, so the counters record holds only
         // the counters, four bytes each: three counters give 12 bytes.
         bout.reset();
         for(int i = 0; i < data.counters.length; i++) {
            out.writeInt(data.counters[i]);
         }
         put(rs, COUNTERS, bout.toByteArray());
         // Buffer records are numbered from 11 in allowedOpcodes order, and opcodes whose buffer
         // is null are skipped, so ids stay consecutive: with three opcodes and the second null,
         // the buffers go to 11 and 12.
         int id = BUFFERS;
         for(int i = 0; i < data.allowedOpcodes.length; i++) {
            byte[] buffer = data.bufferForOpcode(data.allowedOpcodes[i]);
            if (buffer != null) {
               put(rs, id++, buffer);
            }
         }
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         // rs is still null when opening failed, so only an opened store is closed.
         if (rs != null) {
            closeStore(rs);
         }
      }
   }

   /** Record ids follow the order records are added in, so a new store gets them in id order. */
   private static void put(RecordStore rs, int id, byte[] bytes) throws RecordStoreException {
      // Ids below getNextRecordID are taken as existing and overwritten; otherwise addRecord must
      // hand out exactly this id. In a fresh store the next id is 1, so GOLD lands on 1, ITEMS on
      // 2 and so on; skipping an id makes addRecord return a smaller one and the exception is
      // thrown.
      if (id < rs.getNextRecordID()) {
         rs.setRecord(id, bytes, 0, bytes.length);
      } else if (rs.addRecord(bytes, 0, bytes.length) != id) {
         throw new RecordStoreException("record " + id + " out of order");
      }
   }

   /**
    * True when a save can be loaded: the store holds the progress record, and with complete also
    * every opcode buffer record.
    */
   public boolean checkLoad(boolean complete) {
      RecordStore rs = null;
      try {
         // create is false here, so a missing store throws and gives false rather than leaving an
         // empty store behind.
         rs = RecordStore.openRecordStore(this.storeName, false);
         // With complete the last buffer id is checked: 11 plus the opcode count minus 1, so five
         // allowed opcodes give record 15; otherwise only record 8 is checked.
         int last = complete ? BUFFERS + new SaveData().allowedOpcodes.length - 1 : PROGRESS;
         // getRecordSize throws for a record that is not there
         return rs.getRecordSize(PROGRESS) > 0 && rs.getRecordSize(last) > 0;
      } catch (Exception e) {
         // A missing store or record, or any other failure, counts as no loadable save.
         return false;
      } finally {
         if (rs != null) {
            closeStore(rs);
         }
      }
   }

   /** Restores the inventory and the party from records 1-7 into the game's fresh ones. */
   public void restoreFrom(RecordStore rs) {
      try {
         AVGMidlet game = AVGMidlet.midlet;
         // Sections are read in the order they were written; readMembers has to run before the
         // levels, points, stats and gear, whose loops size themselves from the member list it
         // rebuilds.
         readGold(game.inventory, input(rs, GOLD));
         readItems(game.inventory, input(rs, ITEMS));
         readMembers(game.partyManager, input(rs, MEMBERS));
         readLevels(game.partyManager, input(rs, LEVELS));
         readPoints(game.partyManager, input(rs, POINTS));
         readStats(game.partyManager, input(rs, STATS));
         readGear(game.partyManager, input(rs, GEAR));
      } catch (Exception e) {
         // A failure part-way leaves the sections read so far restored and the rest unchanged, and
         // the caller is not told.
         e.printStackTrace();
      }
   }

   private static DataInputStream input(RecordStore rs, int id) throws RecordStoreException {
      // The whole record is loaded into memory; getRecord throws for an id that is not in the
      // store.
      return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
   }

   private static byte[] writeGold(Inventory inventory) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      new DataOutputStream(bout).writeInt(inventory.gold);
      return bout.toByteArray();
   }

   private static void readGold(Inventory inventory, DataInputStream in) throws IOException {
      inventory.gold = in.readInt();
   }

   private static byte[] writeItems(Inventory inventory) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      // The count comes first so readItems knows how many pairs follow; two slots give 4 + 16 = 20
      // bytes.
      out.writeInt(inventory.slots.size());
      for(int i = 0; i < inventory.slots.size(); i++) {
         int[] slot = (int[])inventory.slots.elementAt(i);
         out.writeInt(slot[0]);
         out.writeInt(slot[1]);
      }
      return bout.toByteArray();
   }

   private static void readItems(Inventory inventory, DataInputStream in) throws IOException {
      // Existing slots are cleared so the loaded ones replace them rather than add to them.
      inventory.slots.removeAllElements();
      for(int n = in.readInt(); n > 0; n--) {
         // Array initialiser elements are evaluated left to right, so the first int read goes to
         // slot[0] as it was written.
         inventory.slots.addElement(new int[]{in.readInt(), in.readInt()});
      }
   }

   // Hero records: the member list first, then one entry per member in that order.

   private static UnitData member(PartyManager party, int i) {
      return (UnitData)party.members.elementAt(i);
   }

   private static byte[] writeMembers(PartyManager party) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      out.writeInt(party.members.size());
      for(int i = 0; i < party.members.size(); i++) {
         out.writeInt(member(party, i).id);
         out.writeBoolean(member(party, i).inParty);
      }
      return bout.toByteArray();
   }

   /** Rebuilds the member list in the saved order; a hero missing from it is loaded afresh. */
   private static void readMembers(PartyManager party, DataInputStream in) throws IOException {
      Vector members = new Vector();
      for(int n = in.readInt(); n > 0; n--) {
         int id = in.readInt();
         // A hero already known to the party is reused, keeping its other state until the later
         // records overwrite it; only an unknown id is loaded from resources.
         UnitData hero = party.findById(id);
         if (hero == null) {
            hero = ResourceLoader.create().loadHero(id);
         }
         hero.inParty = in.readBoolean();
         members.addElement(hero);
      }
      // The list is replaced wholesale, so heroes not in the saved list drop out of the party.
      party.members = members;
      party.refreshSelected();
   }

   private static byte[] writeLevels(PartyManager party) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      // No count is written; the reader takes it from the member list, so three heroes give 48
      // bytes here.
      for(int i = 0; i < party.members.size(); i++) {
         UnitData hero = member(party, i);
         out.writeInt(hero.level);
         out.writeInt(hero.maxLevel);
         out.writeInt(hero.exp);
         out.writeInt(hero.expToNext);
      }
      return bout.toByteArray();
   }

   private static void readLevels(PartyManager party, DataInputStream in) throws IOException {
      for(int i = 0; i < party.members.size(); i++) {
         UnitData hero = member(party, i);
         hero.level = in.readInt();
         hero.maxLevel = in.readInt();
         hero.exp = in.readInt();
         hero.expToNext = in.readInt();
      }
   }

   private static byte[] writePoints(PartyManager party) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      for(int i = 0; i < party.members.size(); i++) {
         out.writeInt(member(party, i).hp);
         out.writeInt(member(party, i).mp);
      }
      return bout.toByteArray();
   }

   private static void readPoints(PartyManager party, DataInputStream in) throws IOException {
      for(int i = 0; i < party.members.size(); i++) {
         member(party, i).hp = in.readInt();
         member(party, i).mp = in.readInt();
      }
   }

   private static byte[] writeStats(PartyManager party) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      for(int i = 0; i < party.members.size(); i++) {
         UnitData hero = member(party, i);
         // The order of these twelve values is the record format and readStats reads them in the
         // same order, 48 bytes per hero.
         int[] stats = {hero.maxHp, hero.maxMp, hero.attack, hero.defense, hero.speed, hero.magic, hero.resistance,
            hero.accuracy, hero.evasion, hero.luck, hero.critical, hero.agility};
         for(int j = 0; j < stats.length; j++) {
            out.writeInt(stats[j]);
         }
      }
      return bout.toByteArray();
   }

   private static void readStats(PartyManager party, DataInputStream in) throws IOException {
      for(int i = 0; i < party.members.size(); i++) {
         UnitData hero = member(party, i);
         hero.maxHp = in.readInt();
         hero.maxMp = in.readInt();
         hero.attack = in.readInt();
         hero.defense = in.readInt();
         hero.speed = in.readInt();
         hero.magic = in.readInt();
         hero.resistance = in.readInt();
         hero.accuracy = in.readInt();
         hero.evasion = in.readInt();
         hero.luck = in.readInt();
         hero.critical = in.readInt();
         hero.agility = in.readInt();
      }
   }

   /** Equipped item ids, then the skill ids. */
   private static byte[] writeGear(PartyManager party) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      for(int i = 0; i < party.members.size(); i++) {
         UnitData hero = member(party, i);
         // A null itemIds is written as an empty list, so after loading the hero has a zero-length
         // array rather than null.
         int[] items = hero.itemIds == null ? new int[0] : hero.itemIds;
         out.writeInt(items.length);
         for(int j = 0; j < items.length; j++) {
            out.writeInt(items[j]);
         }
         out.writeInt(hero.skills.size());
         for(int j = 0; j < hero.skills.size(); j++) {
            // writeUTF stores each skill string with a two-byte length prefix, which readUTF uses
            // to read it back.
            out.writeUTF((String)hero.skills.elementAt(j));
         }
      }
      return bout.toByteArray();
   }

   private static void readGear(PartyManager party, DataInputStream in) throws IOException {
      for(int i = 0; i < party.members.size(); i++) {
         UnitData hero = member(party, i);
         hero.itemIds = new int[in.readInt()];
         for(int j = 0; j < hero.itemIds.length; j++) {
            hero.itemIds[j] = in.readInt();
         }
         // Skills are cleared first, and itemIds gets a new array, so loaded gear replaces what
         // the hero had.
         hero.skills.removeAllElements();
         for(int n = in.readInt(); n > 0; n--) {
            hero.skills.addElement(in.readUTF());
         }
      }
   }

   // Save slots: each of the MIDlet's record stores is a slot, numbered in the order listed.

   private static String[] slots() {
      // listRecordStores returns null when the MIDlet has no stores; slot numbers are indexes into
      // this list, so they follow the order it is returned in.
      String[] names = RecordStore.listRecordStores();
      return names == null ? new String[0] : names;
   }

   public boolean hasSaves() {
      return slots().length > 0;
   }

   public int firstSlot() {
      // Always 0, even with no stores; hasSaves tells whether slot 0 exists.
      return 0;
   }

   public int latestSlot() {
      // Gives -1 when there are no stores.
      return slots().length - 1;
   }

   /** True when the slot's store opens, and with forWriting when it also has room left. */
   public boolean isSlotUsable(int slot, boolean forWriting) {
      String[] names = slots();
      // An out-of-range slot is refused without trying to open anything.
      if (slot < 0 || slot >= names.length) {
         return false;
      }
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(names[slot], false);
         // Reading needs only a store that opens; writing also needs getSizeAvailable to be above
         // zero.
         return !forWriting || rs.getSizeAvailable() > 0;
      } catch (RecordStoreException e) {
         return false;
      } finally {
         if (rs != null) {
            closeStore(rs);
         }
      }
   }

   public void selectSlot(int slot) {
      String[] names = slots();
      // An out-of-range slot is ignored and storeName keeps its value.
      if (slot >= 0 && slot < names.length) {
         this.storeName = names[slot];
      }
   }

   /** Makes the store ready for a save; with create it is made when missing. */
   public boolean prepareSave(boolean create) {
      try {
         // The store is opened and closed at once only to check for it or create it; with create
         // false a missing store returns false.
         closeStore(RecordStore.openRecordStore(this.storeName, create));
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }
}
