/*
 * Plays the save cycle on one running game, from a New Game through the in-game options, a
 * save-and-quit with Continue, a quit without saving, and a store missing its newest record. The
 * tests run in name order, and each starts where the last one stopped. Keys go in through
 * GameHarness, with pauses long enough for the game's loops to act on them. The save is checked
 * through SaveManager and also by parsing the PROGRESS record directly. savedCol carries the saved
 * column from c_ to d_, so neither test can run alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import current.AVGMidlet;

/** New Game's first save, the in-game options, saving on quit and Continue, as a player runs them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest {
   static final int FIRE = TitleScreenTest.FIRE, DOWN = TitleScreenTest.DOWN, LEFT = -3, RIGHT = -4, GAME_C = 55;

   /**
    * Written by c_ and read by d_; it is only meaningful when the tests run in order.
    */
   static int savedCol;

   /**
    * This is checked both on arriving at the map and after leaving the options.
    */
   static boolean onMap() {
      GameScene scene = GameScene.current;
      return scene != null && scene.running && scene.hero != null;
   }

   /** Waits for the map, and for its first events to have run. */
   static void reachMap() {
      assertTrue(GameHarness.waitFor(SaveContinueTest::onMap, 5000));
      GameHarness.sleep(1000);
   }

   /**
    * A throwaway SaveManager opens the store, so the test sees what was written rather than the
    * game's memory. The store is closed before returning.
    */
   static SaveRecord progress() throws Exception {
      RecordStore rs = new SaveManager(null, null).openStore();
      SaveRecord record = new SaveRecord();
      record.fromBytes(rs.getRecord(SaveManager.PROGRESS));
      SaveManager.closeStore(rs);
      return record;
   }

   /** A press shorter than the options screen's four-frame key repeat. */
   static void tap(int keyCode) {
      GameHarness.hold(keyCode, 50);
      GameHarness.sleep(250);
   }

   /** Opens the options from the map and chooses a row of the main list. */
   static void options(int row) {
      // The main list starts on row 0, so row taps of DOWN reach the wanted row before FIRE picks
      // it.
      GameHarness.press(GAME_C);
      GameHarness.sleep(300);
      for (int i = 0; i < row; i++) {
         tap(DOWN);
      }
      tap(FIRE);
   }

   @Test
   public void a_newGameSavesShowsTheStoryAndReachesTheMap() throws Exception {
      TitleScreenTest.startToMenu();
      // The record store must start with no save, or this assert fails.
      assertFalse(new SaveManager(null, null).checkLoad(true));
      TitleScreenTest.choose(0);
      assertTrue(GameHarness.waitFor(() -> TitleScreenTest.colourAt(88, 100) == 0x604020, 3000));
      // By the time the story colour appears, the first save already exists, so checkLoad has gone
      // from false to true.
      assertTrue(new SaveManager(null, null).checkLoad(true));
      assertEquals(10, progress().id);
      GameHarness.press(FIRE);
      reachMap();
   }

   @Test
   public void b_optionsSwitchSoundAndRaiseTheVolumeFaster() {
      int volume = AudioConfig.getVolume();
      // Picking row 0 already turns sound off, and the next FIRE turns it back on.
      options(0);
      assertFalse(AudioConfig.soundEnabled);
      tap(FIRE);
      assertTrue(AudioConfig.soundEnabled);
      tap(DOWN);
      // A first RIGHT adds 1, a second adds 2 and LEFT takes 1, so from v the volume runs v+1,
      // v+3, v+2.
      tap(RIGHT);
      assertEquals(volume + 1, AudioConfig.getVolume());
      tap(RIGHT);
      assertEquals(volume + 3, AudioConfig.getVolume());
      tap(LEFT);
      assertEquals(volume + 2, AudioConfig.getVolume());
      tap(GAME_C);
      assertTrue(GameHarness.waitFor(SaveContinueTest::onMap, 1000));
   }

   @Test
   public void c_saveAndQuitThenContinueRestoresThePlayedGame() throws Exception {
      GameScene scene = GameScene.current;
      // The column reached by walking left is what the save must keep, and d_ compares against it
      // later.
      GameHarness.press(LEFT);
      GameHarness.sleep(1000);
      savedCol = scene.hero.col;
      assertTrue(savedCol < 7);
      // Each change below touches a different part of the saved state, so the Continue checks can
      // tell that each one was written and read back.
      AVGMidlet.midlet.inventory.gold = 77;
      AVGMidlet.midlet.inventory.slots.addElement(new int[] {3001, 2});
      UnitData hero = (UnitData)AVGMidlet.midlet.partyManager.members.elementAt(0);
      hero.level = 4;
      hero.skills.addElement("9");
      AVGMidlet.midlet.partyManager.members.removeElementAt(1);
      scene.saveData.visitedFlags[3] = true;
      scene.saveData.counters[12] = 42;
      scene.saveData.bufferForOpcode(99)[2] = 7;
      // Row 5 saves and quits. It must return to the title menu, drop the scene and store the
      // column in value1.
      options(5);
      assertTrue(GameHarness.waitFor(TitleScreenTest::inMenu, 5000));
      assertNull(GameScene.current);
      assertEquals(savedCol, progress().value1);

      TitleScreenTest.choose(1);
      reachMap();
      assertEquals(savedCol, GameScene.current.hero.col);
      assertEquals(9, GameScene.current.hero.row);
      assertEquals(77, AVGMidlet.midlet.inventory.gold);
      assertEquals(2, AVGMidlet.midlet.inventory.findSlot(3001)[1]);
      UnitData restored = (UnitData)AVGMidlet.midlet.partyManager.members.elementAt(0);
      assertEquals(4, restored.level);
      assertTrue(restored.skills.contains("9"));
      // 4 is the party size expected once the removal above has been kept.
      assertEquals(4, AVGMidlet.midlet.partyManager.members.size());
      SaveData saveData = GameScene.current.saveData;
      assertTrue(saveData.visitedFlags[3]);
      // A false neighbour shows that only the flag that was set came back.
      assertFalse(saveData.visitedFlags[4]);
      assertEquals(42, saveData.counters[12]);
      assertEquals(7, saveData.bufferForOpcode(99)[2]);
   }

   @Test
   public void d_quitToTitleLeavesTheSaveAsItWas() throws Exception {
      // The hero walks right, past the saved column, so a save on quit would show in value1.
      GameHarness.press(RIGHT);
      GameHarness.sleep(1000);
      assertTrue(GameScene.current.hero.col > savedCol);
      // Row 6 quits to the title without saving, so value1 must still hold savedCol.
      options(6);
      assertTrue(GameHarness.waitFor(TitleScreenTest::inMenu, 5000));
      assertNull(GameScene.current);
      assertEquals(savedCol, progress().value1);
   }

   @Test
   public void e_aSaveCutShortIsNotContinued() throws Exception {
      RecordStore rs = new SaveManager(null, null).openStore();
      // getNextRecordID() - 1 is the newest ID issued, so this removes the last record written.
      rs.deleteRecord(rs.getNextRecordID() - 1);
      SaveManager.closeStore(rs);
      assertTrue(new SaveManager(null, null).checkLoad(false));
      assertFalse(new SaveManager(null, null).checkLoad(true));
      TitleScreenTest.choose(1);
      // Half a second with no scene shows that Continue did not start the game; FIRE then returns
      // to the menu.
      GameHarness.sleep(500);
      assertNull(GameScene.current);
      GameHarness.press(FIRE);
      assertTrue(GameHarness.waitFor(TitleScreenTest::inMenu, 2000));
   }
}
