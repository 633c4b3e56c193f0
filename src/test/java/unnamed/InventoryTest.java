/*
 * Checks Inventory stacks and gold, the ResourceLoader's item and hero records, and PartyManager's
 * three-hero limit against the shipped data, without the game running. Each test gets a fresh
 * Inventory from the field. The emulator device is brought up once per class because the records
 * are read through it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The wallet's stacks and gold, the item and hero readers, and the active party. */
public class InventoryTest {
   final Inventory wallet = new Inventory();

   @BeforeClass
   public static void device() {
      // resources are read through the emulator
      GameHarness.initDevice();
   }

   @Test
   public void stacksStopAtMaxCountAndTellHowManyWereTaken() {
      ShopItem herb = wallet.loadDefinition("3002");
      // 95 Herbs fit. Of the next 10 only 4 fit under the cap of 99, and addToSlot returns that 4.
      assertEquals(95, wallet.addToSlot(herb, 95));
      assertEquals(4, wallet.addToSlot(herb, 10));
      assertEquals(99, wallet.findSlot(3002)[1]);
      // Adding none takes none.
      assertEquals(0, wallet.addToSlot(herb, 0));
      // addItem returns false when nothing more fits, and the stack stays at 99.
      assertFalse(wallet.addItem(3002, 1));
      assertEquals(99, wallet.findSlot(3002)[1]);
      // A new id opens a second slot.
      assertTrue(wallet.addItem(3001, 2));
      assertEquals(2, wallet.getSize());
   }

   @Test
   public void removingTheLastOneRemovesTheStack() {
      wallet.addItem(3002, 3);
      // removeItem returns true only when the stack is gone. 3 − 2 leaves 1 and returns false.
      // Asking for 5 of 1 empties the stack and drops it.
      assertFalse(wallet.removeItem(3002, 2));
      assertEquals(1, wallet.findSlot(3002)[1]);
      assertTrue(wallet.removeItem(3002, 5));
      assertNull(wallet.findSlot(3002));
      // Removing an item that is not there returns false.
      assertFalse(wallet.removeItem(3002, 1));
   }

   @Test
   public void goldStaysBetweenZeroAndTheCap() {
      // Gold is clamped between 0 and SaveData.maxSize. A negative spend does not raise gold past
      // the cap, and overspending leaves 0.
      wallet.addGold(-5);
      assertEquals(0, wallet.gold);
      wallet.addGold(SaveData.maxSize + 10);
      assertEquals(SaveData.maxSize, wallet.gold);
      wallet.spendGold(-5);
      assertEquals(SaveData.maxSize, wallet.gold);
      wallet.spendGold(SaveData.maxSize + 1);
      assertEquals(0, wallet.gold);
   }

   @Test
   public void itemRecordsAreReadOnceAndIdZeroIsNoItem() {
      ShopItem sword = wallet.loadDefinition("3001");
      // A second load returns the same object, so definitions are kept after the first read.
      assertSame(sword, wallet.loadDefinition("3001"));
      assertEquals(3001, sword.id);
      assertEquals(120, sword.price);
      assertEquals(0, sword.kind);
      assertEquals(12, sword.attack);
      assertArrayEquals(new int[] {1}, sword.usableBy);
      assertTrue(sword.sellable && !sword.sellLocked);
      assertEquals(50, wallet.loadDefinition("3002").hpRestore);
      // Id 0 and an id with no record both give null.
      assertNull(wallet.loadDefinition("0"));
      assertNull(wallet.loadDefinition("3999"));
   }

   @Test
   public void heroesComeWithTheirLevelTableAndGear() {
      ResourceLoader loader = ResourceLoader.create();
      // Stats come from Cato's level table and gear from his hero record. HP starts full.
      UnitData cato = loader.loadHero(1001003);
      assertEquals("Cato", cato.displayName);
      assertEquals(1001003, cato.id);
      assertEquals(1, cato.unitClass);
      assertEquals(3001, cato.getWeaponId());
      assertEquals(0, cato.getArmorId());
      assertEquals(100, cato.expToNext);
      assertEquals(135, cato.maxHp);
      assertEquals(cato.maxHp, cato.hp);
      // An unknown hero gives null, and the table has no row for level 11.
      assertNull(loader.loadHero(1001099));
      assertEquals(200, loader.loadLevelStats(1001003, 2)[0]);
      assertNull(loader.loadLevelStats(1001003, 11));
   }

   @Test
   public void atMostThreeHeroesAreActive() {
      // Members 1 to 5 join, and adding 1 again is ignored.
      PartyManager party = new PartyManager();
      for (int n = 1; n <= 5; n++) {
         party.addMember(n);
      }
      party.addMember(1);
      assertEquals(5, party.members.size());
      // Selecting from 5 down keeps the first three picks (5, 4, 3). 2 and 1 are refused, and
      // selecting 5 again changes nothing.
      for (int n = 5; n >= 1; n--) {
         party.select(1001000 + n);
      }
      party.select(1001005);
      assertEquals(3, party.selected.size());
      assertFalse(party.findById(1001002).inParty);
      // Deselecting 4 clears inParty and frees the slot that 1 then takes.
      party.deselect(1001004);
      assertFalse(party.findById(1001004).inParty);
      party.select(1001001);
      // After refreshSelected, 1001001 comes first and three are still selected.
      party.refreshSelected();
      assertEquals(1001001, ((UnitData)party.selected.elementAt(0)).id);
      assertEquals(3, party.selected.size());
   }
}
