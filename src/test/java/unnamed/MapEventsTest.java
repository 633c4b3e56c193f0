/*
 * Plays the first map through a real GameScene on a canvas whose key states come from a script.
 * Events are checked by the window texts they show and by the positions, flags and party they
 * change. One scene is shared and the tests run in name order, a_ to o_. Later tests rely on state
 * that earlier ones leave, such as the selected party. Some tests run play on another thread and
 * stop it with exitTo. Others call touch on the test thread. Battles that events open are closed
 * by the endBattles thread, which each test interrupts afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import current.AVGMidlet;

/** The first map's objects, one per kind of event, run by GameScene with scripted keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapEventsTest {
   /**
    * GameCanvas key-state bits, because the scene polls getKeyStates.
    */
   static final int UP = 2, DOWN = 64, RIGHT = 32, FIRE = 256, GAME_C = 2048;

   /** Polled keys follow the script, then FIRE and none alternate; each window text shown is kept. */
   static final class ScriptedCanvas extends GameCanvas {
      /**
       * Key states handed out one per poll. Scripts put a 0 between keys so each key is a new
       * press.
       */
      final LinkedList<Integer> keys = new LinkedList<>();
      /**
       * Window texts in the order shown, with consecutive repeats dropped because one text is
       * drawn on many frames.
       */
      final List<String> shown = new ArrayList<>();
      final javax.microedition.lcdui.Graphics graphics = getGraphics();
      /**
       * Per-frame hook a test can set to sample state while the scene runs. It is reset before
       * each test.
       */
      Runnable onFlush = () -> { };
      /**
       * Toggles on each poll after the script runs out, so FIRE is pressed and released in turn to
       * turn pages and end waits.
       */
      boolean fire;

      ScriptedCanvas() {
         super(true);
         setFullScreenMode(true);
      }

      @Override
      public synchronized int getKeyStates() {
         if (!keys.isEmpty()) {
            return keys.poll();
         }
         fire = !fire;
         return fire ? MapEventsTest.FIRE : 0;
      }

      @Override
      public void flushGraphics() {
         String text = GameScene.current.windowText;
         // Only a non-empty text that differs from the last one kept is added.
         if (text != null && !text.isEmpty() && (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1)))) {
            shown.add(text);
         }
         onFlush.run();
      }
   }

   static ScriptedCanvas canvas;
   static GameScene scene;

   @BeforeClass
   public static void startGame() {
      GameHarness.start();
      // A non-zero font width means TitleScreen has loaded. The test then puts in a fresh bag and
      // a party of heroes 1 to 4 before building its own scene.
      assertTrue(GameHarness.waitFor(() -> TitleScreen.fontCharWidth > 0, 10000));
      AVGMidlet.midlet.inventory = new Inventory();
      AVGMidlet.midlet.partyManager = new PartyManager();
      for (int i = 1; i <= 4; i++) {
         AVGMidlet.midlet.partyManager.addMember(i);
      }
      canvas = new ScriptedCanvas();
      scene = new GameScene(canvas, canvas.graphics, new Sprite(TitleScreen.loadImage("/images/title/state.png")), new int[200], new SaveData());
      scene.running = true;
      // Opens map 10 with the hero at column 7, row 9, as a_ checks. A fresh SaveData means no
      // visited flags are set yet.
      scene.loadMap(10, 7, 9);
   }

   @Before
   public void clearScript() {
      // Scripts, recorded texts and hooks are per test, while the scene and map carry over.
      canvas.keys.clear();
      canvas.shown.clear();
      canvas.onFlush = () -> { };
   }

   static EventGroup group(int id) {
      return (EventGroup) scene.map.groups.elementAt(id);
   }

   /** Runs play() with the hero on (col,row) until done holds, then leaves the game. */
   static void play(int col, int row, java.util.function.BooleanSupplier done) throws Exception {
      // The hero's start cell is taken from the save data.
      scene.saveData.heroCol = (byte) col;
      scene.saveData.heroRow = (byte) row;
      Thread game = new Thread(scene::play);
      game.start();
      assertTrue(GameHarness.waitFor(done, 20000));
      // exitTo(false) makes play return. running is set back so later tests can still use the
      // scene.
      scene.exitTo(false);
      game.join(10000);
      scene.running = true;
   }

   @Test
   public void a_firstPagesPlaceThePeopleAndFormTheStartingPartyOnce() {
      assertEquals(11, scene.map.groups.size());
      assertEquals(7, scene.hero.col);
      assertEquals(9, scene.hero.row);
      // attributeMap is indexed [row][col], and the hero's cell holds 1.
      assertEquals(1, scene.map.attributeMap[9][7]);
      assertNull(group(0).actor);
      // Group 1's actor links back to its group, and groupAt(7, 9) finds group 1.
      assertSame(group(1), group(1).actor.linked);
      assertSame(group(1), scene.groupAt(7, 9));
      assertTrue(group(6).actor instanceof Enemy);
      // The first pages set flag 0 and left only 1001001 of the four members selected.
      assertTrue(scene.saveData.visitedFlags[0]);
      assertEquals(Arrays.asList(1001001), ids(AVGMidlet.midlet.partyManager.selected));
   }

   static List<Integer> ids(Vector members) {
      List<Integer> ids = new ArrayList<>();
      for (Object member : members) {
         ids.add(((UnitData) member).id);
      }
      return ids;
   }

   @Test
   public void b_walkingIntoAPersonTalksUntilFire() throws Exception {
      // The hero goes up twice to (7, 7) and right to (8, 7). The second RIGHT runs into a person,
      // which starts the talk instead of a step.
      canvas.keys.addAll(Arrays.asList(0, UP, 0, UP, 0, RIGHT, 0, RIGHT));
      play(7, 9, () -> !canvas.shown.isEmpty());
      assertEquals("Welcome to the field. Walk with the arrows, talk with FIRE.", canvas.shown.get(0));
      assertEquals(8, scene.hero.col);
      assertEquals(7, scene.hero.row);
      // dir 9 is the value that trying to move right leaves, also seen in c_.
      assertEquals(9, scene.hero.dir);
      // Occupancy moved from [9][7] to [7][8].
      assertEquals(0, scene.map.attributeMap[9][7]);
      assertEquals(1, scene.map.attributeMap[7][8]);
   }

   @Test
   public void c_cellsAreBlockedByTileBytesAndByPeopleUnlessUnchecked() {
      Actor hero = scene.hero;
      hero.moveTo(1, 1);
      // At (1, 1) a tile blocks the way up, yet the failed move still turns the hero to dir 3.
      assertFalse(hero.canMoveUp(false));
      assertEquals(3, hero.dir);
      // The unchecked move is still blocked here, so tiles stop it even when people are not
      // checked.
      assertFalse(hero.canMoveLeft(true));
      hero.moveTo(8, 7);
      // A person stands to the right of (8, 7). The checked move is refused and never starts. The
      // unchecked one starts, and moveRight is called until the step ends at column 9.
      assertFalse(hero.canMoveRight(false));
      assertFalse(hero.movingRight);
      assertTrue(hero.canMoveRight(true));
      while (hero.movingRight) {
         hero.moveRight();
      }
      assertEquals(9, hero.col);
      assertEquals(9, hero.dir);
   }

   @Test
   public void d_aFlagBranchTakesTheOtherWayOnceItsFlagIsSet() {
      // The first touch shows the story and sets flag 1. The second touch takes the flag's other
      // branch.
      scene.touch(group(2));
      assertTrue(scene.saveData.visitedFlags[1]);
      scene.touch(group(2));
      assertEquals(Arrays.asList("Listen: the statue up north remembers the old days.", "You have heard my story already."), canvas.shown);
   }

   @Test
   public void e_aChoiceMovesARowAPressRunsTheChosenBranchSkipsEmptyLabelsAndTimesOut() {
      // a held DOWN is read twice, as the emulator reports it once more after its release
      canvas.keys.addAll(Arrays.asList(0, FIRE, 0, 0, DOWN, DOWN, 0, DOWN, 0, DOWN, 0, FIRE));
      // The scripted answer leads to "Too bad." as the chosen branch's text.
      scene.touch(group(3));
      assertEquals(Arrays.asList("Do you like this place?", "Too bad."), canvas.shown);
      // 500 empty polls mean nothing is picked, so choose ends on its time limit, returns 2 and
      // clears the window text.
      canvas.keys.addAll(java.util.Collections.nCopies(500, 0));
      assertEquals(2, scene.choose(new String[] {"a", "b", "c"}, 0, 100, 2));
      assertNull(scene.windowText);
   }

   @Test
   public void f_aSoundIsPlayedAfterItsText() {
      PrintStream out = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // System.out is captured so the log can be checked for bell.mid. The finally restores it
      // even if touch throws.
      System.setOut(new PrintStream(log, true));
      try {
         scene.touch(group(4));
      } finally {
         System.setOut(out);
      }
      assertEquals(Arrays.asList("A bell. It rings."), canvas.shown);
      assertTrue(log.toString().contains("bell.mid"));
   }

   @Test
   public void g_aScriptWalksAPersonAwayAndBack() {
      Actor walker = group(5).actor;
      int[] leftmost = {walker.col};
      // Samples the walker's column on every frame to find its leftmost point. It walks out to
      // column 7 and back to (9, 11) facing dir 0.
      canvas.onFlush = () -> leftmost[0] = Math.min(leftmost[0], walker.col);
      scene.touch(group(5));
      assertEquals(7, leftmost[0]);
      assertEquals(9, walker.col);
      assertEquals(11, walker.row);
      assertEquals(0, walker.dir);
      // Occupancy follows the walker: [11][9] is set again and [11][7] cleared.
      assertEquals(1, scene.map.attributeMap[11][9]);
      assertEquals(0, scene.map.attributeMap[11][7]);
   }

   @Test
   public void h_aCutsceneShowsItsTextAndMovesTheHero() {
      scene.hero.moveTo(7, 5);
      // From (7, 5) the hero touches the group at (4, 7). The cutscene shows two texts and moves
      // him to row 6.
      scene.touch(scene.groupAt(4, 7));
      assertEquals(Arrays.asList("The statue glows. Long ago, heroes gathered here.", "The light fades."), canvas.shown);
      assertEquals(6, scene.hero.row);
      assertEquals(3, scene.hero.dir);
      // A scene id with no data loads as null.
      assertNull(GameMap.loadScene(99));
   }

   @Test
   public void i_partyMovesAddAndRemoveMembersAndTakeTheirBranch() {
      // Counts runs of the yes and no branches.
      int[] ran = new int[2];
      Vector yes = new Vector(), no = new Vector();
      yes.addElement(new BaseAction() {
         public void execute() {
            ran[0]++;
         }
      });
      no.addElement(new BaseAction() {
         public void execute() {
            ran[1]++;
         }
      });
      // Starting from party {1001001}, 2 and 3 join (yes, yes) and 4 is refused because three are
      // selected (no). Removing 2 succeeds (yes), then fails because she is gone (no). That gives
      // 3 yes and 2 no.
      new MoveEvent(yes, no, 1001002, (byte) 5).execute();
      new MoveEvent(yes, no, 1001003, (byte) 5).execute();
      new MoveEvent(yes, no, 1001004, (byte) 5).execute();
      assertEquals(Arrays.asList(1001001, 1001002, 1001003), ids(AVGMidlet.midlet.partyManager.selected));
      new MoveEvent(yes, no, 1001002, (byte) 7).execute();
      new MoveEvent(yes, no, 1001002, (byte) 7).execute();
      assertEquals(Arrays.asList(1001001, 1001003), ids(AVGMidlet.midlet.partyManager.selected));
      assertEquals(3, ran[0]);
      assertEquals(2, ran[1]);
   }

   @Test
   public void j_theShopkeeperOpensTheShopUntilGameC() {
      boolean[] inShop = new boolean[1];
      // On each frame the hook checks the call stack for TradeScreen.show to learn whether the
      // shop is open.
      canvas.onFlush = () -> inShop[0] |= Arrays.toString(new Throwable().getStackTrace()).contains("TradeScreen.show");
      // FIRE talks to the shopkeeper and opens the shop, and GAME_C leaves it.
      canvas.keys.addAll(Arrays.asList(0, FIRE, 0, GAME_C, GAME_C, 0));
      scene.touch(group(7));
      assertTrue(inShop[0]);
   }

   @Test
   public void k_anEnemyFollowsTheHeroAndItsTouchStartsABattle() throws Exception {
      // Cleared so the wait sees only the battle this test starts.
      BattleScreen.instance = null;
      Thread ender = endBattles(false);
      // Waits for the battle to end as won and for the enemy to move on to column 18.
      play(14, 11, () -> BattleScreen.instance != null && BattleScreen.instance.finished && group(6).actor.col == 18);
      ender.interrupt();
      assertEquals(Arrays.asList("Grr!"), canvas.shown);
      assertEquals(4001, BattleScreen.instance.monsterTeamId);
      assertEquals(1, group(6).actor.row);
   }

   @Test(timeout = 30000)
   public void l_aLostEncounterOnBattleGroundEndsTheGame() throws Exception {
      Random random = Actor.random;
      // Every nextInt roll is 0, so the step onto the battle ground at column 13 meets a fight.
      Actor.random = new Random() {
         public int nextInt() {
            return 0;
         }
      };
      BattleScreen.instance = null;
      Thread ender = endBattles(true);
      scene.saveData.heroCol = 12;
      scene.saveData.heroRow = 11;
      canvas.keys.addAll(Arrays.asList(0, RIGHT));
      // play runs on the test thread here. It returns because the lost battle ends the game, and
      // the 30 s timeout covers the case where it does not.
      scene.play();
      ender.interrupt();
      // Restores random and running for the tests after this one.
      Actor.random = random;
      scene.running = true;
      assertEquals(13, scene.hero.col);
      assertEquals(4001, BattleScreen.instance.monsterTeamId);
   }

   @Test
   public void m_theStoneGolemStartsItsTeamAndALostBattleEndsTheGame() {
      BattleScreen.instance = null;
      Thread ender = endBattles(true);
      scene.touch(group(9));
      ender.interrupt();
      assertEquals(Arrays.asList("The stone golem wakes and bars the way!"), canvas.shown);
      assertEquals(4002, BattleScreen.instance.monsterTeamId);
      // A lost battle leaves running false, so it is set back.
      assertFalse(scene.running);
      scene.running = true;
   }

   @Test
   public void n_belaJoinsThePartyOnOneTalkAndLeavesOnTheNext() {
      // The first talk sets flag 2 and adds Bela (1001002). There is room because i_ left two
      // selected. The second talk removes her again.
      scene.touch(group(10));
      assertTrue(ids(AVGMidlet.midlet.partyManager.selected).contains(1001002));
      assertTrue(scene.saveData.visitedFlags[2]);
      scene.touch(group(10));
      assertFalse(ids(AVGMidlet.midlet.partyManager.selected).contains(1001002));
      assertEquals(Arrays.asList("Bela: Take me with you!", "Bela joins the party.", "Bela: I will wait for you here.",
            "Bela leaves the party."), canvas.shown);
   }

   @Test
   public void o_aFleeingEnemyOnTheHerosRowStepsAwaySideways() throws Exception {
      Actor enemy = group(6).actor;
      // The enemy and the hero stand on the same row, two columns apart.
      enemy.moveTo(10, 5);
      scene.hero.moveTo(8, 5);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Bytes for one RouteStep and the RouteAction after it, read in order from one stream. The
      // step's values are a byte 6, two zero ints and group 6's id, followed by two false
      // booleans.
      out.writeByte(6);
      out.writeInt(0);
      out.writeInt(0);
      out.writeInt(group(6).id);
      out.writeBoolean(false);
      out.writeBoolean(false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      Vector steps = new Vector();
      steps.addElement(new RouteStep(in));
      new RouteAction(steps, in).execute();
      // The enemy ends one column further from the hero on the same row.
      assertEquals(5, enemy.row);
      assertEquals(11, enemy.col);
   }

   /** Ends each battle that starts, as lost when lose is set. */
   static Thread endBattles(boolean lose) {
      Thread ender = new Thread(() -> {
         // Runs until interrupted, so every caller must interrupt it once the battle is checked.
         while (!Thread.interrupted()) {
            BattleScreen battle = BattleScreen.instance;
            // Acts on a battle past state 0 that is still going. State 4 is set before finished so
            // the battle ends as lost.
            if (battle != null && !battle.finished && battle.screenState > 0) {
               if (lose) {
                  battle.screenState = 4;
               }
               battle.finished = true;
            }
            GameHarness.sleep(50);
         }
      });
      ender.start();
      return ender;
   }
}
