/*
 * Plays battles end to end. start builds a fresh AVGMidlet with an inventory and a party, seeds
 * the shared random source, and runs a BattleScreen for one team on its own thread. The test
 * thread then sends keys through GameHarness and reads the battle's public fields. Because the two
 * threads race, every check after a key press either polls with waitFor or fireUntil or relies on
 * the pause in press. endBattle stops any battle still running so it cannot read the next test's
 * keys. A few tests stop the thread and drive the state or the calculators directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.Test;

import current.AVGMidlet;

/** Battles with the shipped team data, started as GameScene.startBattle starts them, played by key presses. */
public class BattleTest {
   /**
    * Raw key codes sent to the emulator display's keyPressed. They are not the GameCanvas
    * key-state bits that MapEventsTest scripts.
    */
   static final int FIRE = -5, LEFT = -3, RIGHT = -4;

   /** The game's canvas as TitleScreen sets it up. */
   static final class Screen extends GameCanvas {
      Screen() {
         // true suppresses the canvas's key events for game keys, so those keys are left to
         // key-state polling.
         super(true);
         setFullScreenMode(true);
      }

      /**
       * Exposes the protected getGraphics so start can give BattleScreen this canvas's own buffer.
       */
      Graphics g() {
         return getGraphics();
      }
   }

   /**
    * Set by start. A test that stops the thread itself sets thread to null so endBattle skips the
    * join.
    */
   BattleScreen battle;
   Thread thread;
   /**
    * The party's own record, which the first ally unit also holds, so HP, level and exp written by
    * the battle can be read here.
    */
   UnitData hero;

   /** A battle left running would read the next test's keys. */
   @After
   public void endBattle() throws InterruptedException {
      // thread is null when start never ran or the test already joined it.
      if (this.thread != null) {
         // Setting finished is what makes run return. The join gives up after five seconds rather
         // than hang the suite.
         this.battle.finished = true;
         this.thread.join(5000);
      }
   }

   /** A new game's party (hero 1 and the other members given selected) and bag (two Herbs), then a battle with the team on its own thread. */
   void start(int team, int heroHp, int... members) {
      // initDevice does nothing after the first call in the JVM, so start can be called again
      // within one test.
      GameHarness.initDevice();
      AVGMidlet midlet = new AVGMidlet();
      AVGMidlet.midlet = midlet;
      // Two Herbs (3002) are the count that the item tests decrease and restore.
      midlet.inventory = new Inventory();
      midlet.inventory.addItem(3002, 2);
      midlet.partyManager = new PartyManager();
      midlet.partyManager.addMember(1);
      // Hero ids are 1001000 plus the member number, so member 1 is 1001001.
      midlet.partyManager.select(1001001);
      for (int member : members) {
         midlet.partyManager.addMember(member);
         midlet.partyManager.select(1001000 + member);
      }
      hero = midlet.partyManager.findById(1001001);
      hero.hp = heroHp;
      // A fixed seed makes the battle's random rolls repeat from run to run.
      ResourceOffsets.random.setSeed(7);
      Screen screen = new Screen();
      // The canvas must be current for the emulator to send key presses to it.
      Display.getDisplay(midlet).setCurrent(screen);
      battle = new BattleScreen(screen, screen.g(), new int[] {team});
      // The loop runs off the test thread so the test can press keys while it runs.
      thread = new Thread(battle::run);
      thread.start();
      // Keys are sent only once command input (state 1) is reached.
      waitFor(() -> battle.screenState == 1);
   }

   static void press(int key) {
      // Holds the key for 60 ms, then pauses 540 ms so the battle has acted on it before the next
      // press.
      GameHarness.hold(key, 60);
      GameHarness.sleep(540);
   }

   static void waitFor(BooleanSupplier condition) {
      // Fails after 20 s instead of waiting forever.
      assertTrue(GameHarness.waitFor(condition, 20000));
   }

   /** Presses FIRE (command, target, event text pages) until the condition holds. */
   static void fireUntil(BooleanSupplier condition) {
      // There is an overall 40 s limit. Each pass polls the condition for up to 540 ms before
      // tapping FIRE, so no FIRE is sent once it holds.
      long end = System.currentTimeMillis() + 40000;
      while (!GameHarness.waitFor(condition, 540)) {
         assertTrue(System.currentTimeMillis() < end);
         GameHarness.hold(FIRE, 60);
      }
   }

   BattleUnit slime() {
      // Team 4001 has one enemy, so index 0 is the slime.
      return battle.enemyUnits[0];
   }

   @Test
   public void battleStartsWithPartyTeamAndCommandInput() {
      // Hero 1 alone at 125 HP against team 4001.
      start(4001, 125);
      assertEquals(1, battle.allyCount);
      assertEquals(hero, battle.allyUnits[0].data);
      assertEquals(1, battle.enemyCount);
      assertEquals("Slime", slime().data.displayName);
      assertTrue(slime().sprite.isVisible());
      assertEquals("battle1.mid", battle.bgmName);
      assertEquals("Aren's turn", battle.message);
      assertEquals(1, battle.roundCount);
   }

   @Test
   public void attackWinGivesDropsGoldExperienceLevelUpAndLearnedSkill() {
      start(4001, 125);
      // Each FIRE picks Attack, then the target, then turns event pages, until state 3, the win.
      fireUntil(() -> battle.screenState == 3);
      // screenState turns 3 before the battle thread has filled the drop list.
      waitFor(() -> battle.dropMessages != null && battle.dropMessages.contains("Learned Shakes every foe."));
      assertFalse(slime().sprite.isVisible());
      assertTrue(battle.dropMessages.contains("Got Wolf Fang"));
      assertTrue(battle.dropMessages.contains("Got gold 20"));
      assertTrue(battle.dropMessages.contains("Got exp 120"));
      assertTrue(battle.dropMessages.contains("Aren levelled up!"));
      assertTrue(battle.dropMessages.contains("Learned Shakes every foe."));
      // Level, exp, HP and gold are read only after the battle thread has finished.
      fireUntil(() -> battle.finished);
      assertEquals(2, hero.level);
      // 120 exp gained, level 2 reached and 20 left over, so level 2 cost 100 exp.
      assertEquals(20, hero.exp);
      assertEquals(145, hero.hp);
      assertTrue(hero.getSkillIds().contains("6004"));
      // This level up adds 6004 only, and 6003 is not among the skills.
      assertFalse(hero.getSkillIds().contains("6003"));
      assertEquals(20, battle.wallet.gold);
      // findSlot gives a pair whose second element is the count: one drop of 3004.
      assertEquals(1, battle.wallet.findSlot(3004)[1]);
   }

   @Test
   public void levellingStopsAtMaxLevelAndAMissingLevelTableGivesNoStats() {
      start(4001, 125);
      // Level 9 with 900 exp toward level 10, plus 999999 + 5 more. applyLevelUps stops at level
      // 10 and keeps the remaining 999999 + 5 as exp.
      hero.level = 9;
      hero.exp = 900 + 999999 + 5;
      BattleCalculator.applyLevelUps(hero, new Vector());
      assertEquals(10, hero.level);
      assertEquals(999999 + 5, hero.exp);
      // 305 is the level-10 maxHp from Aren's level table.
      assertEquals(305, hero.maxHp);
      // A hero id with no level table gives null instead of stats.
      assertNull(ResourceLoader.create().loadLevelStats(1009999, 1));
   }

   @Test
   public void skillCostsMpAndHitsByPower() {
      start(4001, 125);
      // RIGHT moves from Attack to Skill, and FIRE opens the hero's two skills.
      press(RIGHT);
      press(FIRE);
      assertEquals(2, battle.skillCount);
      // The cursor moves to the second skill, and its description becomes the message.
      press(RIGHT);
      assertEquals("Burns one foe.", battle.message);
      // The first FIRE picks the skill and the second picks the target.
      press(FIRE);
      press(FIRE);
      // The cast leaves the hero with 25 MP.
      waitFor(() -> hero.mp == 25);
      waitFor(() -> battle.screenState == 3);
      // One cast takes the slime from full HP to 0.
      assertEquals(0, slime().data.hp);
   }

   @Test
   public void itemHealsAndLeavesTheBag() {
      // The hero starts hurt at 40 HP so the heal is visible.
      start(4001, 40);
      // Two RIGHTs reach Item. The bag holds only Herbs, so one usable entry is listed.
      press(RIGHT);
      press(RIGHT);
      press(FIRE);
      assertEquals(1, battle.usableItems.size());
      assertEquals("Restores 50 HP to one ally.", battle.message);
      press(FIRE);
      press(FIRE);
      // The return to command input means the round that used the Herb has played out.
      waitFor(() -> battle.screenState == 1);
      // One of the two Herbs is used up.
      assertEquals(1, battle.wallet.findSlot(3002)[1]);
      // 40 + 10 from the team's round-1 event + 50 from the Herb, less at most one bite
      assertTrue(hero.hp > 80);
   }

   /** Aren picks a Herb for himself; it leaves the bag until the round starts. */
   static void pickHerb() {
      press(RIGHT);
      press(RIGHT);
      // The FIREs open the item list, pick the Herb and then pick Aren as the target.
      press(FIRE);
      press(FIRE);
      press(FIRE);
   }

   /** Aren picks a Herb, then Bela gives the command. */
   void herbThen(int... command) {
      // Bela is member 2. With two allies, her command is asked for after Aren's.
      start(4001, 125, 2);
      pickHerb();
      // The Herb leaves the count as soon as it is picked, before the round runs.
      assertEquals(1, battle.wallet.findSlot(3002)[1]);
      for (int key : command) {
         press(key);
      }
      // The command given ends the battle without the round in which the Herb would be used.
      fireUntil(() -> battle.finished);
      // Both Herbs are back, so the reserved one was returned.
      assertEquals(2, battle.wallet.findSlot(3002)[1]);
   }

   @Test
   public void escapeOrAutoAfterAReservedItemPutsTheItemBack() throws InterruptedException {
      // LEFT LEFT FIRE is Escape and LEFT FIRE is Auto. Each call starts a new battle.
      herbThen(LEFT, LEFT, FIRE);
      // The first battle's thread must end before a second battle starts in the same test.
      thread.join(5000);
      herbThen(LEFT, FIRE);
   }

   @Test
   public void anAllyThatCannotActDoesNotGetItsLastItemBack() {
      start(4001, 40);
      pickHerb();
      // HP above 80 shows that the first round's Herb was used.
      waitFor(() -> hero.hp > 80);
      StatBuff stun = EffectTable.getInstance().find(7001);
      // The effect is changed before it is added, so the battle sees kind 4 and chance 0 from the
      // moment it is attached.
      stun.kind = 4;
      stun.chance = 0;
      battle.allyUnits[0].effects.addElement(stun);
      // Round 3 means a full further round passed with the effect on Aren.
      waitFor(() -> battle.roundCount == 3);
      assertEquals(1, battle.wallet.findSlot(3002)[1]);
   }

   @Test
   public void damageNumbersOfDifferentLengthsEndTogether() throws Exception {
      start(4001, 125, 2);
      // The loop is stopped and thread cleared so updateTurn can be called one frame at a time,
      // and so endBattle skips the join.
      battle.finished = true;
      thread.join(5000);
      thread = null;
      // This sets up a damage display with two numbers whose counters are 14 and 12, and an active
      // unit that is done, so the turn can close when the display ends.
      battle.phase = 2;
      battle.showDamage = true;
      battle.effectCount = 2;
      battle.damageNumbers[0][4] = 14;
      battle.damageNumbers[1][4] = 12;
      battle.activeUnit = battle.allyUnits[0];
      battle.activeUnit.done = true;
      // updateTurn is private, so it is called by reflection.
      Method frame = BattleScreen.class.getDeclaredMethod("updateTurn");
      frame.setAccessible(true);
      // The loop allows at most 14 frames, the longer counter. showDamage must be off by then,
      // which shows both numbers ran out together.
      for (int i = 0; i < 14 && battle.showDamage; i++) {
         frame.invoke(battle);
      }
      assertFalse(battle.showDamage);
   }

   @Test
   public void escapeEndsTheBattleWithTheTeamAlive() {
      start(4001, 125);
      // Escape can fail. Escape is chosen again each time command input returns, until the battle
      // finishes or the 40 s limit runs out.
      long end = System.currentTimeMillis() + 40000;
      while (!battle.finished) {
         assertTrue(System.currentTimeMillis() < end);
         if (battle.screenState == 1) {
            press(LEFT);
            press(LEFT);
            press(FIRE);
         }
         GameHarness.sleep(100);
      }
      // An escape ends in state 2 with playerWin set, and the slime keeps HP above 0.
      assertEquals(2, battle.screenState);
      assertTrue(battle.playerWin);
      assertTrue(slime().data.hp > 0);
   }

   @Test
   public void autoFightsRoundsWithoutCommands() {
      start(4001, 125);
      press(LEFT);
      press(FIRE);
      // A one-element array lets the lambda record whether command input was seen on any poll.
      boolean[] askedAgain = new boolean[1];
      fireUntil(() -> {
         askedAgain[0] |= battle.screenState == 1;
         return battle.screenState == 3;
      });
      // Auto kept choosing commands, so state 1 was never seen again before the win.
      assertFalse(askedAgain[0]);
   }

   @Test
   public void specialTeamRefusesEscapeAndDefeatEndsTheBattle() {
      start(4002, 125);
      press(LEFT);
      press(LEFT);
      press(FIRE);
      // Team 4002 refuses escape: the message is shown and input stays in state 1.
      assertEquals("There is no escape!", battle.message);
      assertEquals(1, battle.screenState);
      // Two RIGHTs undo the two LEFTs and return to Attack.
      press(RIGHT);
      press(RIGHT);
      // State 4 is the defeat.
      fireUntil(() -> battle.screenState == 4);
      waitFor(() -> battle.finished);
      assertFalse(battle.inputEnabled);
      // After the defeat the hero is left at 1 HP, not 0.
      assertEquals(1, hero.hp);
   }

   @Test
   public void teamEventsRunOnRoundAndEnemyHp() {
      start(4001, 40);
      // Keeps the highest hero HP seen, because bites lower it again afterwards.
      int[] topHp = new int[1];
      fireUntil(() -> {
         topHp[0] = Math.max(topHp[0], hero.hp);
         // An attack of 17 shows that the half-HP event has run.
         return slime().data.attack == 17;
      });
      // round 1: every ally +10 HP; slime at half HP: text, attack +5 only, effect
      assertEquals(50, topHp[0]);
      // Defense, speed and luck are unchanged, so the event raised attack only.
      assertEquals(4, slime().data.defense);
      assertEquals(6, slime().data.speed);
      assertEquals(0, slime().data.luck);
      fireUntil(() -> battle.screenState == 3);
   }

   @Test
   public void immunityBlocksAStatusAndCountsItsTurnsFromNow() {
      GameHarness.initDevice();
      BattleUnit immune = new BattleUnit();
      immune.data = new UnitData();
      immune.data.immuneStatusIds = new int[] {7001};
      // pending is reset so the assertion shows whether this call set it.
      BattleCalculator.pending = false;
      // The unit is immune to 7001, so no effect is added, but pending is still set.
      StatBuff.applyIdChanges(immune, null, new int[] {7001});
      assertTrue(BattleCalculator.pending);
      assertEquals(0, immune.effects.size());

      BattleUnit unit = new BattleUnit();
      unit.data = new UnitData();
      StatBuff.applyIdChanges(unit, null, new int[] {7001});
      // The one 7001 effect gives a flagged value of 5.
      assertEquals(5, StatBuff.getFlaggedValue(unit.effects));
      // startTurn is set when the effect is added, so expiry counts from then: the effect is kept
      // at +2 and gone at +3.
      StatBuff.expireEffects(unit.effects, ((StatBuff)unit.effects.elementAt(0)).startTurn + 2);
      assertEquals(1, unit.effects.size());
      StatBuff.expireEffects(unit.effects, ((StatBuff)unit.effects.elementAt(0)).startTurn + 3);
      assertEquals(0, unit.effects.size());
      // two effects side by side that run out together both go
      unit.effects.addElement(EffectTable.getInstance().find(7001));
      unit.effects.addElement(EffectTable.getInstance().find(7001));
      StatBuff.expireEffects(unit.effects, ((StatBuff)unit.effects.elementAt(0)).startTurn + 3);
      assertEquals(0, unit.effects.size());
   }

   @Test
   public void partyStatEventChangesOnlyItsStat() {
      GameHarness.initDevice();
      AVGMidlet.midlet = new AVGMidlet();
      AVGMidlet.midlet.partyManager = new PartyManager();
      AVGMidlet.midlet.partyManager.addMember(1);
      UnitData member = AVGMidlet.midlet.partyManager.findById(1001001);
      // The controller is aimed at member 1001001 with statType 1 and amount 5.
      BattleController task = new BattleController(4);
      task.statType = 1;
      task.hpSP = 5;
      task.targetGroup = 1001001;
      task.adjustUnitStat();
      // Only maxMp changes, to 35. Attack, defense and speed stay at 11, 8 and 8.
      assertEquals(35, member.maxMp);
      assertEquals(11, member.attack);
      assertEquals(8, member.defense);
      assertEquals(8, member.speed);
   }
}
