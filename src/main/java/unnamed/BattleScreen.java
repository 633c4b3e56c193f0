/*
 * Runs one turn-based battle between the party and a monster team on a GameCanvas, from loading
 * through command input and round execution to the victory or game-over screen. run() first calls
 * initResources once per pass and draws a loading curtain between steps. It then loops with a 33
 * ms sleep: render or drawResult paints according to screenState, updateFrame advances animations
 * and the updateTurn state machine, and handleKeys reads input. setScreenState does the entry work
 * of each screen state (0 loading, 1 command input, 2 executing a round, 3 victory results, 4 game
 * over). Within state 2 the phase field takes every row of turnOrder through events, actor choice,
 * hit calculation, animation and results. Nearly all state lives in public fields shared by these
 * steps, and the static instance set by the constructors is what loadUnitData uses to locate
 * resources.
 */
package unnamed;

import current.AVGMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * Implements ResourceOffsets, which supplies the layout constants and the shared random used by
 * every roll in this class.
 */
public final class BattleScreen implements ResourceOffsets {
    /**
     * Set by each constructor. loadUnitData reads resources through instance.getClass(), so a
     * BattleScreen must exist before that static method is called.
     */
    public static BattleScreen instance;
    /**
     * Frames left in a monster fade. It is set to 5 when a fade starts and counted down only in
     * phase 2.
     */
    public int fadeTimer;
    /**
     * Number of live entries in damageNumbers, digitBuffers and the per-entry flags.
     * prepareTargets sets it, applyResults recomputes it, and every display loop runs up to it.
     */
    public int effectCount;
    /**
     * Completed rounds, incremented when phase 3 wraps turnIndex. At 0 it makes phase 4 skip the
     * opening pass, and it is handed to StatBuff.expireEffects.
     */
    public int roundCount;
    /**
     * Index into dropMessages shown in states 3 and 4; each key press in state 3 moves it on.
     */
    public int scrollIndex;
    /**
     * Counts down from 15 once per frame. drawMonsterUnits also uses it to bob monster status
     * icons.
     */
    public int statusTick;
    /**
     * Cycles 0 to 8, one step per 15 frames, and selects which of a monster's effects its icon
     * shows.
     */
    public int statusFrame;
    /**
     * Effect record and animation script id, taken from the skill or item being used.
     */
    public int effectId;
    /**
     * 1 or 2 list columns, from computeCharsPerLine. UP and DOWN in the lists move by this many
     * entries.
     */
    public int columnCount;
    /**
     * Number of sample-width characters that fit in 166 px. List descriptions longer than this
     * scroll in drawMessage.
     */
    public int charsPerLine;
    /**
     * Pixel width of Strings.sampleText() in the current font, used as the width of one character
     * when scrolling.
     */
    public int textWidth;
    /**
     * First character drawn by the scrolling description; reset when the highlighted list entry
     * changes.
     */
    public int scrollChar;
    /**
     * Character widths by which the scrolling description is shifted right while it slides in.
     */
    public int scrollOffset;
    /**
     * Last highlighted list index. A change restarts the description scroll.
     */
    public int lastSelected;
    /**
     * menuMode at the last FIRE. GAME_C in target mode returns to it, and an invalid target points
     * it at the list that opened target mode.
     */
    public byte previousMenu;
    /**
     * Sub-state of updateTurn during state 2: 0 picks the actor, 1 pays costs and rolls hits, 2
     * animates and applies, 3 advances, 4 runs events, 5 holds the escape pause.
     */
    public byte phase;
    /**
     * Content of the state panel when render repaints it: 0 ally status, 2 skill list, 3 item
     * list.
     */
    public byte renderMode;
    public Sprite hpBarSprite;
    public Sprite redNumberSprite;
    public Sprite whiteNumberSmall;
    public Sprite whiteNumberMedium;
    public Sprite whiteNumberLarge;
    public Sprite greenNumberMedium;
    public Sprite missSprite;
    public Sprite immuneSprite;
    public Sprite statusBarSprite;
    public Sprite stateBgSprite;
    public Sprite msgBgSprite;
    public Sprite mpCostSprite;
    public Sprite itemIconSprite;
    public Sprite skillIconSprite;
    public Sprite stateIconSprite;
    public Sprite arrowSprite;
    /**
     * Main sprite of the current action's effect. It is nulled when effectFrames reaches 0, so
     * loadSprite loads a fresh one for the next action.
     */
    public Sprite effectSprite;
    /**
     * Second effect layer, loaded only when an ally acts.
     */
    public Sprite effectSprite2;
    /**
     * Pages in the skill list, at least 1.
     */
    public int pageCount;
    /**
     * Row of turnOrder being played.
     */
    public int turnIndex;
    /**
     * allyCount + enemyCount, which is also the number of turnOrder rows.
     */
    public int combatantCount;
    /**
     * Set by endBattle. It ends the main loop of run().
     */
    public boolean finished;
    /**
     * Hit and effect calculator. prepareTargets reads hit, critical, landed and damage from it
     * after each attack call.
     */
    public BattleCalculator battleLogic;
    /**
     * Party units in the order of the party members that joined; command input walks them by
     * activeIndex.
     */
    public BattleUnit[] allyUnits;
    /**
     * Unit whose turn is being played in state 2.
     */
    public BattleUnit activeUnit;
    /**
     * The player's inventory, shared with the midlet, so items and gold changed here persist after
     * the battle.
     */
    public Inventory wallet;
    public Sprite commandBottomSprite;
    /**
     * One sprite per ally, used when a monster's action plays on allies. The array is nulled after
     * each effect.
     */
    public Sprite[] effectSprites;
    /**
     * 0 loading, 1 command input, 2 executing a round, 3 victory results, 4 game over. It is
     * changed through setScreenState, which also does the entry work.
     */
    public byte screenState;
    /**
     * Text for the message box. Its meaning depends on state and menuMode; updateMessage rewrites
     * it for the menus.
     */
    public String message;
    /**
     * Wall-clock start of the 500 ms phase 5 pause.
     */
    public long animStartTime;
    /**
     * Current music player, or null. stopMusic closes it before any new track starts.
     */
    public Player bgmPlayer;
    /**
     * Battle-usable items in wallet order. itemCounts holds the matching counts at the same
     * indexes.
     */
    public Vector usableItems;
    /**
     * Item chosen for the command or for the current turn; it is nulled once a command using it is
     * confirmed.
     */
    public ShopItem selectedItem;
    /**
     * Skill chosen for the command or for the current turn. Phase 0 rebuilds it for both attacks
     * and skills.
     */
    public SkillData selectedSkill;
    /**
     * One row per combatant: {side, 0 ally or 1 monster; index within that side; sort key, the
     * speed with jitter}.
     */
    public int[][] turnOrder;
    /**
     * Per-monster fade flags. They are sized to the larger side, like the other flag arrays,
     * because some are indexed by unit and some by entry slot.
     */
    public boolean[] fadeFlagArray;
    /**
     * Party members taking part, from loadAllies.
     */
    public int allyCount;
    public BattleUnit[] enemyUnits;
    public Sprite commandSelectSprite;
    /**
     * Updated only in phase 5. drawMessage compares it with animStartTime to decide whether the
     * escape message still shows.
     */
    public long currentTime;
    /**
     * 0 command bar, 1 target choice, 2 skill list, 3 item list.
     */
    public byte menuMode;
    public Vector itemCounts;
    /**
     * Per-target flag telling applyResults whether the action hit, so that applyEffects runs only
     * on hits.
     */
    public boolean[] effectFlagArray;
    /**
     * Damage entries: {value, x, y, digit count, frames left}. The last column is counted down by
     * the showDamage and showImmune passes.
     */
    public int[][] damageNumbers;
    /**
     * Music file named by the team record; it is played looping once loading ends.
     */
    public String bgmName;
    /**
     * True while some event group of the team is still active; phase 4 checks the groups only
     * then.
     */
    public boolean eventsPending;
    public int enemyCount;
    public Sprite fingerSprite;
    /**
     * Highlight pixels, glowWidth x glowHeight, drawn with alpha under the selected list entry.
     */
    public int[] overlayPixels;
    /**
     * Per-entry flag: set for a hit, drawn as digits; clear for a miss, drawn as the miss marker.
     */
    public boolean[] damageFlagArray;
    /**
     * Digits of each entry's absolute value, units first from index 1; index 0 is not used.
     */
    public int[][] digitBuffers;
    public Vector skillList;
    /**
     * Time of the last scroll step of a list description.
     */
    public long lastStepTime;
    /**
     * Requests one repaint of the state panel; render clears it after drawing.
     */
    public boolean panelDirty;
    /**
     * Event groups of the monster team, as ConditionGroup entries.
     */
    public Vector actionList;
    public Sprite backgroundSprite;
    /**
     * While true, rounds follow one another without command input, each ally attacking with its
     * default skill.
     */
    public boolean autoMode;
    /**
     * Overlay drawn over the command bar during state 2. It is built on the first round.
     */
    public int[] commandBarPixels;
    /**
     * Per-target landed flags from BattleCalculator, stored beside the hit flags.
     */
    public boolean[] criticalFlagArray;
    /**
     * Per-monster ARGB pixels for effect flashes and fades, from loadMonsterPixels.
     */
    public int[][] monsterFlash;
    /**
     * Timestamp of the current frame's description-scroll check.
     */
    public long now;
    public Sprite mpBarSprite;
    /**
     * Effect animation length, counted down once per frame in phase 2. Reaching 0 starts the
     * damage numbers, and a value below 0 means the effect is over.
     */
    public int effectFrames;
    /**
     * When set, Run only shows a special text and does not escape.
     */
    public boolean specialBattle;
    public boolean[] immuneFlagArray;
    /**
     * Lines shown one per key press in states 3 and 4.
     */
    public Vector dropMessages;
    /**
     * Result overlay for state 4, resultWidth x resultHeight, created on first use.
     */
    public int[] gameOverPixels;
    /**
     * Command bar position 0 to 4. In target mode it is stored as the action type.
     */
    public int menuIndex;
    /**
     * Outcome of the party's escape roll.
     */
    public boolean playerWin;
    /**
     * Side held back this round: 0 none, 2 allies (after a failed escape), 1 monsters.
     */
    public byte turnSide;
    /**
     * Ally whose command is being entered.
     */
    public int activeIndex;
    /**
     * Outcome of the last monster flee roll; phase 5 hides the monster when it is set.
     */
    public boolean monsterEscaped;
    /**
     * Target under the cursor. It indexes allyUnits or enemyUnits according to targetType.
     */
    public int targetCursor;
    /**
     * Set by Run. Reading it in setScreenState(2) turns the round into an escape attempt.
     */
    public boolean escapeAttempted;
    /**
     * Target kind of the chosen skill or item: 1 and 3 one ally (3 must be fallen), 2 and 4 every
     * ally, 5 one monster, 6 every visible monster, 7 the actor itself.
     */
    public int targetType;
    /**
     * True while at least one monster fade runs; it holds phase 2 until the fade ends.
     */
    public boolean fadingMonsters;
    /**
     * 0 when an ally is acting, 1 for a monster. It chooses the animator call and which side
     * turnSide can hold back.
     */
    public int sideIndex;
    /**
     * Critical result of the last attack roll. It selects the large digits, moves monster numbers
     * up 3 px more and shows the attack text.
     */
    public boolean criticalHit;
    /**
     * True while damage numbers count down; its end triggers applyResults or the status refresh.
     */
    public boolean showDamage;
    /**
     * True during the second countdown that draws immune markers.
     */
    public boolean showImmune;
    /**
     * When set, the remaining turns stop after their effect and rounds continue without command
     * input. loadActionList clears it.
     */
    public boolean escapeRequested;
    /**
     * Highlighted index in usableItems.
     */
    public int itemSelectIndex;
    /**
     * Number of usable items.
     */
    public int itemCountMax;
    /**
     * Item page shown, derived from the index.
     */
    public int itemPage;
    /**
     * Item pages, rounded up.
     */
    public int itemPageMax;
    /**
     * Highlighted position in the skill list, which is shown in reverse order of skillList.
     */
    public int listIndex;
    /**
     * Number of skills of the active ally.
     */
    public int skillCount;
    /**
     * Skill page shown.
     */
    public int listPage;
    /**
     * Frames since a key was last acted on. Keys are handled only once it passes 3.
     */
    public int keyDelay = 0;
    // The list highlight. MicroEmulator's drawRGB does not clip, and 73 from the second column
    // (x 104) would reach x 177 on the 176-wide screen and throw.
    public int glowWidth = 72;
    /**
     * Highlight height, one list row of 16 px within the 19 px row pitch.
     */
    public int glowHeight = 16;
    /**
     * Width of commandBarPixels; the height is barHeight.
     */
    public int barWidth = 176;
    public int barHeight = 18;
    /**
     * Defaults only; initMetrics replaces them from the font metrics.
     */
    public int itemsPerPage = 6;
    public int skillsPerPage = 3;
    public boolean inputEnabled = true;
    /**
     * Next loading step for initResources, 0 to 10.
     */
    public int initStep = 0;
    /**
     * Size of the game-over overlay.
     */
    public int resultWidth = 176;
    public int resultHeight = 220;
    /**
     * scrollIndex at which the second track starts when a key is pressed in state 3.
     */
    public int musicTriggerIndex = 0;
    /**
     * Frames spent in state 4, from setScreenState(4).
     */
    public int resultTimer = 0;
    /**
     * Canvas that supplies key states and flushGraphics.
     */
    public GameCanvas canvas;
    public Graphics graphics;
    public int[] teamIdPool;
    /**
     * 2 in both constructors, the only value for which drawLoadingCurtain draws.
     */
    public int fadeMode;
    /**
     * Team whose monsters, background, music and events are loaded.
     */
    public int monsterTeamId;
    /**
     * Weights parallel to teamIdPool, used by pickTeamId.
     */
    public int[] teamWeights;

    /**
     * Battle against a team picked uniformly from teamIdPool.
     */
    public BattleScreen(final GameCanvas canvas, final Graphics graphics, final int[] teamIdPool) {
        this.canvas = canvas;
        this.graphics = graphics;
        // Drawing is confined to a 176 x 200 area at the title screen's offset for the whole
        // battle; run() widens the clip again when the battle ends.
        this.graphics.setClip(TitleScreen.offsetX, TitleScreen.offsetY, 176, 200);
        this.teamIdPool = teamIdPool;
        instance = this;
        this.fadeMode = 2;
        // (random.nextInt() >>> 16) keeps the top 16 bits, 0 to 65535, so the modulo is never
        // negative. With three pool entries, a roll of 40000 picks index 40000 % 3 = 1. Every
        // random choice in this class is drawn this way.
        this.monsterTeamId = teamIdPool[(random.nextInt() >>> 16) % teamIdPool.length];
        // Needs the Graphics font, so it runs after graphics is stored.
        this.initMetrics();
    }

    /**
     * Battle against a team picked from poolIds with the chances given by weights.
     */
    public BattleScreen(final GameCanvas canvas, final Graphics graphics, final int[] poolIds, final int[] weights) {
        this.canvas = canvas;
        this.graphics = graphics;
        this.graphics.setClip(TitleScreen.offsetX, TitleScreen.offsetY, 176, 200);
        this.teamIdPool = poolIds;
        this.teamWeights = weights;
        instance = this;
        this.fadeMode = 2;
        // weights must be as long as poolIds unless the pool has a single entry.
        this.monsterTeamId = this.pickTeamId();
        this.initMetrics();
    }

    /**
     * Per-frame logic, called from run() after painting. State 1 only animates, state 2 also
     * advances the turn machine, and state 3 waits on keys alone. State 4 ends the battle once
     * resultTimer passes 40, on the 41st frame after setScreenState(4) zeroed it.
     */
    public final void updateFrame() {
        switch (this.screenState) {
        case 1: {
            this.tickAnimation();
            break;
        }
        case 2: {
            this.tickAnimation();
            this.updateTurn();
            break;
        }
        case 4: {
            ++this.resultTimer;
            if (this.resultTimer > 40) {
                this.endBattle();
                System.gc();
                break;
            }
            break;
        }
        }
    }

    /**
     * Blocks until endBattle sets finished. The first loop repeats while screenState is 0, and
     * loading step 10 ends it by switching to state 2. The second loop paints, updates, reads keys
     * and flushes once per pass. An exception inside a pass is printed and the next pass runs.
     */
    public final void run() {
        while (this.screenState == 0) {
            this.initResources();
            this.drawLoadingCurtain();
            this.canvas.flushGraphics();
        }
        while (!this.finished) {
            try {
                switch (this.screenState) {
                case 1:
                case 2:
                case 3: {
                    // States 1 to 3 share the battle scene; state 4 goes to drawResult instead.
                    this.render();
                    break;
                }
                case 4: {
                    this.drawResult();
                    break;
                }
                }
                // Painting comes before updateFrame, so each frame shows what the previous update
                // left.
                this.updateFrame();
                this.handleKeys();
                this.canvas.flushGraphics();
                Thread.sleep(33L);
            }
            catch (Exception ex) {
                System.err.println("run err!");
                ex.printStackTrace();
            }
        }
        this.graphics.setClip(0, 0, TitleScreen.designWidth, TitleScreen.designHeight);
    }

    /**
     * Gives fallen allies 1 HP without touching their state field, stops the music and sets
     * finished so run() returns. Within this class it is called after the last state-3 message,
     * after the state-4 timer, on a successful party escape in phase 5, and by the GAME_B key with
     * SaveData.flagOne set.
     */
    public final void endBattle() {
        for (int i = 0; i < this.allyCount; ++i) {
            if (isDead(this.allyUnits[i])) {
                this.allyUnits[i].data.hp = 1;
            }
        }
        this.stopMusic();
        this.finished = true;
    }

    /**
     * Paints back to front: background, ally and monster sprites, command bar, message box, the
     * pointing finger, then effect animations, damage numbers and fades. The state panel is
     * repainted only while panelDirty is set, with renderMode choosing its content, so handlers
     * set both together. A window from GameScene.current, when there is one, is drawn last over
     * everything.
     */
    public final void render() {
        this.drawBackground();
        this.drawAllyUnits();
        this.drawMonsterUnits();
        this.drawHud();
        this.drawMessage();
        this.drawUnitEffects();
        this.drawMonsterEffects();
        if (this.panelDirty) {
            this.stateBgSprite.setPosition(ResourceOffsets.statePanelX, ResourceOffsets.statePanelY);
            this.stateBgSprite.paint(this.graphics);
            switch (this.renderMode) {
            case 0: {
                for (int i = 0; i < this.allyCount; ++i) {
                    this.drawUnit(i);
                }
                break;
            }
            case 2: {
                // Refreshes message each repaint so the description follows the highlighted skill
                // or item after a cursor move.
                this.updateMessage();
                this.drawSkillPanel();
                break;
            }
            case 3: {
                this.updateMessage();
                // Items use 88 px columns and 19 px rows, the same grid as the skill list.
                this.drawItemPage(this.graphics, this.usableItems, this.itemIconSprite, this.itemSelectIndex, this.itemPage, this.itemsPerPage, this.itemPageMax, this.columnCount, 88, 19);
                break;
            }
            }
            this.panelDirty = false;
        }
        if (GameScene.current != null) {
            GameScene.current.drawWindow(0, 20, 176, 100, 50, this.graphics, 0, 0, false);
        }
    }

    /**
     * Measures the font once and derives charsPerLine and the column count. One column gives 2
     * items and 2 skills per page; two columns give 4 items and 3 skills.
     */
    private void initMetrics() {
        this.textWidth = this.graphics.getFont().stringWidth(Strings.sampleText());
        this.graphics.getFont().getHeight();
        this.columnCount = this.computeCharsPerLine();
        this.itemsPerPage = ((this.columnCount == 1) ? 2 : 4);
        this.skillsPerPage = ((this.columnCount == 1) ? 2 : 3);
    }

    // Fits as many sample characters as possible into 166 pixels; returns the number of list columns.
    private int computeCharsPerLine() {
        this.charsPerLine = 0;
        // Example: with textWidth 12 the count rises until 14 * 12 = 168 exceeds 166, then steps
        // back to 13.
        while (this.charsPerLine * this.textWidth <= 166) {
            ++this.charsPerLine;
        }
        --this.charsPerLine;
        // Two columns only when four sample characters fit in 73 px: width 18 gives 72 and two
        // columns, width 19 gives 76 and one column.
        return (this.textWidth * 4 > 73) ? 1 : 2;
    }

    /**
     * Draws 22 black bands 10 px apart, each initStep pixels high. The bands thicken by 1 px per
     * loading step until, at step 10, they meet and cover 220 px.
     */
    private void drawLoadingCurtain() {
        if (this.fadeMode != 1 && this.fadeMode == 2) {
            this.graphics.setColor(0);
            for (int i = 0; i < 22; ++i) {
                this.graphics.fillRect(ResourceOffsets.backgroundX, ResourceOffsets.backgroundY + i * 10, 176, this.initStep * 1);
            }
        }
    }

    /**
     * For the first nine frames of game over (resultTimer 0 to 8) the battle keeps rendering.
     * After that the scene is no longer redrawn, and gameOverPixels is drawn with alpha every
     * third frame over what is already on screen, until updateFrame ends the battle.
     */
    private void drawResult() {
        if (this.resultTimer <= 8) {
            this.render();
        }
        else if (this.resultTimer % 3 == 0) {
            this.graphics.drawRGB(this.gameOverPixels, 0, this.resultWidth, ResourceOffsets.backgroundX, ResourceOffsets.backgroundY, this.resultWidth, this.resultHeight, true);
        }
    }

    /**
     * One loading step per call, so run() can draw the curtain between steps. Steps 0 to 2 load
     * monsters, events and allies. Step 3 sizes every per-unit array, steps 4 to 8 load sprites,
     * and step 9 creates the lists, the calculator and the wallet link. Step 10 does not advance
     * initStep; it changes screenState, which ends the loading loop.
     */
    private void initResources() {
        switch (this.initStep) {
        case 0: {
            this.loadMonsters();
            ++this.initStep;
            break;
        }
        case 1: {
            this.loadActionList();
            ++this.initStep;
            break;
        }
        case 2: {
            this.loadAllies();
            ++this.initStep;
            break;
        }
        case 3: {
            // Everything here depends on allyCount and enemyCount, so this step must follow steps
            // 0 and 2. The flag and number arrays take the larger count because some are indexed
            // by unit and some by entry slot; with 3 allies and 2 monsters each gets 3 rows.
            this.combatantCount = this.allyCount + this.enemyCount;
            this.turnOrder = new int[this.combatantCount][3];
            this.fadeFlagArray = new boolean[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount];
            this.effectFlagArray = new boolean[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount];
            this.damageFlagArray = new boolean[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount];
            this.criticalFlagArray = new boolean[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount];
            this.immuneFlagArray = new boolean[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount];
            this.damageNumbers = new int[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount][5];
            this.digitBuffers = new int[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount][8];
            // Rows stay null until loadMonsterPixels fills them for a flash or fade.
            this.monsterFlash = new int[this.enemyCount][];
            this.roundCount = 0;
            this.statusTick = 15;
            this.statusFrame = 0;
            // Builds the first speed order. screenState stays 0, so loading continues.
            this.setScreenState((byte)0);
            ++this.initStep;
            break;
        }
        case 4: {
            // loadSprite only loads into a null field, so running a step again would keep the
            // sprites already loaded.
            this.commandBottomSprite = loadSprite(this.commandBottomSprite, "battle/", "command_bottom.png", 0, 0);
            this.commandSelectSprite = loadSprite(this.commandSelectSprite, "battle/", "command_select.png", 23, 12);
            this.fingerSprite = loadSprite(this.fingerSprite, "battle/", "finger.png", 15, 14);
            this.hpBarSprite = loadSprite(this.hpBarSprite, "current/", "bar_red.png", 1, 3);
            this.mpBarSprite = loadSprite(this.mpBarSprite, "current/", "bar_blue.png", 1, 3);
            this.redNumberSprite = loadSprite(this.redNumberSprite, "current/", "red_number_s.png", 7, 7);
            ++this.initStep;
            break;
        }
        case 5: {
            this.greenNumberMedium = loadSprite(this.greenNumberMedium, "current/", "green_number_m.png", 7, 10);
            this.whiteNumberSmall = loadSprite(this.whiteNumberSmall, "current/", "white_number_s.png", 7, 7);
            this.whiteNumberMedium = loadSprite(this.whiteNumberMedium, "current/", "white_number_m.png", 7, 10);
            this.whiteNumberLarge = loadSprite(this.whiteNumberLarge, "current/", "white_number_l.png", 9, 13);
            ++this.initStep;
            break;
        }
        case 6: {
            this.missSprite = loadSprite(this.missSprite, "battle/", "miss.png", 0, 0);
            this.immuneSprite = loadSprite(this.immuneSprite, "battle/", "immune.png", 0, 0);
            this.statusBarSprite = loadSprite(this.statusBarSprite, "battle/", "bar.png", 0, 0);
            this.stateBgSprite = loadSprite(this.stateBgSprite, "battle/", "state_bg.png", 0, 0);
            ++this.initStep;
            break;
        }
        case 7: {
            this.msgBgSprite = loadSprite(this.msgBgSprite, "battle/", "msg_bg.png", 0, 0);
            this.mpCostSprite = loadSprite(this.mpCostSprite, "battle/", "mp_cost.png", 0, 0);
            this.stateIconSprite = loadSprite(this.stateIconSprite, "battle/", "state_icon.png", 15, 20);
            ++this.initStep;
            break;
        }
        case 8: {
            this.itemIconSprite = loadSprite(this.itemIconSprite, "current/", "item_icon.png", 13, 13);
            this.skillIconSprite = loadSprite(this.skillIconSprite, "current/", "skill_icon.png", 13, 13);
            this.arrowSprite = loadSprite(this.arrowSprite, "info/", "info_updown.png", 15, 12);
            // Filled once with a fixed colour and shared by the skill and item pages.
            this.overlayPixels = createFilledPixels(this.glowWidth, this.glowHeight, -2007556337);
            ++this.initStep;
            break;
        }
        case 9: {
            this.usableItems = new Vector();
            this.itemCounts = new Vector();
            this.skillList = new Vector();
            this.battleLogic = new BattleCalculator();
            // Items taken or returned from here on change the player's real stock.
            this.wallet = AVGMidlet.midlet.inventory;
            ++this.initStep;
            break;
        }
        case 10: {
            // -1 loops the battle music until stopMusic. State 2 then runs an opening pass, which
            // phase 4 cuts short because roundCount is still 0.
            this.playMusic(this.bgmName, -1);
            this.setScreenState((byte)2);
            break;
        }
        }
    }

    /**
     * Each status frame lasts 15 frames and statusFrame cycles through 9 values, so a full cycle
     * takes 135 frames.
     */
    private void tickAnimation() {
        --this.statusTick;
        if (this.statusTick == 0) {
            this.statusTick = 15;
            this.statusFrame = (this.statusFrame + 1) % 9;
        }
    }

    /**
     * Reads the current key state, not press events, so a held key repeats. Input is acted on only
     * when keyDelay exceeds 3, and a nonzero state resets it to 0. A held key therefore acts every
     * fourth frame, and after a pause the first press acts at once.
     */
    private void handleKeys() {
        final int keyStates = this.canvas.getKeyStates();
        if (++this.keyDelay > 3) {
            if (SaveData.flagOne) {
                // Key states are compared with ==, so only a single key on its own acts. With
                // SaveData.flagOne set, B ends the battle and D refills every ally's HP and MP.
                if (keyStates == GameCanvas.GAME_B_PRESSED) {
                    this.inputEnabled = true;
                    this.endBattle();
                }
                if (keyStates == GameCanvas.GAME_D_PRESSED) {
                    for (int i = 0; i < this.allyUnits.length; ++i) {
                        this.allyUnits[i].data.hp = this.allyUnits[i].getMaxHp();
                        this.allyUnits[i].data.mp = this.allyUnits[i].getMaxMp();
                    }
                    this.panelDirty = true;
                }
            }
            // Only state 1 routes keys to the menu handler. State 4 ignores keys apart from the
            // flagOne keys above.
            switch (this.screenState) {
            case 1: {
                this.handleKeyPressed(keyStates);
                break;
            }
            case 2: {
                // GAME_C leaves auto mode. The round in progress finishes, then phase 3
                // returns to command input.
                if (keyStates == GameCanvas.GAME_C_PRESSED && this.autoMode) {
                    this.autoMode = false;
                    break;
                }
                break;
            }
            case 3: {
                // Any key shows the next drop message. Moving past the last one ends the battle,
                // and drawMessage draws only while scrollIndex is inside the list.
                if (keyStates != 0) {
                    ++this.scrollIndex;
                    if (this.scrollIndex > this.dropMessages.size() - 1) {
                        this.endBattle();
                        System.gc();
                    }
                    // The second track plays once when scrollIndex lands on musicTriggerIndex
                    // after a key press.
                    if (this.scrollIndex == this.musicTriggerIndex) {
                        this.playMusic("2201005.mid", 1);
                        break;
                    }
                    break;
                }
                break;
            }
            }
            if (keyStates != 0) {
                this.keyDelay = 0;
            }
        }
    }

    /**
     * Menu input during command entry. menuIndex doubles as the action type stored when a target
     * is confirmed: 0 attack with the default skill, 1 skill, 2 item; entries 3 and 4 act straight
     * from the bar. keyStates must equal one constant exactly, so combined keys match no case.
     */
    private void handleKeyPressed(final int keyStates) {
        switch (keyStates) {
        case GameCanvas.UP_PRESSED: {
            switch (this.menuMode) {
            case 1: {
                // Kind 5 cycles backward over monsters, skipping dead and hidden ones, and stops
                // only if at least one living visible monster exists. Kinds 1 and 3 cycle over
                // every ally whatever its state. Kind 7 stays on the acting ally, and whole-side
                // kinds keep the cursor where it is.
                if (this.targetType == 5) {
                    do {
                        --this.targetCursor;
                        if (this.targetCursor < 0) {
                            this.targetCursor = this.enemyCount - 1;
                        }
                    } while (isDead(this.enemyUnits[this.targetCursor]) || !this.enemyUnits[this.targetCursor].sprite.isVisible());
                }
                else if (this.targetType == 1 || this.targetType == 3) {
                    --this.targetCursor;
                    if (this.targetCursor < 0) {
                        this.targetCursor = this.allyCount - 1;
                    }
                }
                else if (this.targetType == 7) {
                    this.targetCursor = this.activeIndex;
                }
                this.updateMessage();
                break;
            }
            case 2: {
                // UP in the skill list moves one row (columnCount entries), except from the first
                // entry of a page, which steps back one entry. With 3 per page in 2 columns, 4
                // goes to 2 and 3 goes to 2. Moving past the start wraps to the last skill and
                // page.
                if (this.listIndex > 0 && this.listIndex % this.skillsPerPage == 0) {
                    this.listIndex -= 1;
                }
                else {
                    this.listIndex -= this.columnCount;
                }
                if (this.listIndex < 0) {
                    this.listIndex = this.skillCount - 1;
                    this.listPage = this.pageCount - 1;
                }
                else {
                    this.listPage = this.listIndex / this.skillsPerPage;
                }
                this.panelDirty = true;
                break;
            }
            case 3: {
                // Moves up one row of the item grid. Example with two columns and 4 per page:
                // index 5 goes to 3, on page 3 / 4 = 0, and index 1 goes to -1, which wraps to the
                // last item on the last page.
                this.itemSelectIndex -= this.columnCount;
                if (this.itemSelectIndex < 0) {
                    this.itemSelectIndex = this.itemCountMax - 1;
                    this.itemPage = this.itemPageMax - 1;
                }
                else {
                    this.itemPage = this.itemSelectIndex / this.itemsPerPage;
                }
                this.panelDirty = true;
                break;
            }
            }
            break;
        }
        case GameCanvas.LEFT_PRESSED: {
            switch (this.menuMode) {
            case 0: {
                // The command bar wraps both ways across its five entries.
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = 4;
                }
                if (this.escapeAttempted) {
                    this.updateMessage();
                    this.escapeAttempted = false;
                    break;
                }
                break;
            }
            case 1: {
                // Same backward target cycling as UP.
                if (this.targetType == 5) {
                    do {
                        --this.targetCursor;
                        if (this.targetCursor < 0) {
                            this.targetCursor = this.enemyCount - 1;
                        }
                    } while (isDead(this.enemyUnits[this.targetCursor]) || !this.enemyUnits[this.targetCursor].sprite.isVisible());
                }
                else if (this.targetType == 1 || this.targetType == 3) {
                    --this.targetCursor;
                    if (this.targetCursor < 0) {
                        this.targetCursor = this.allyCount - 1;
                    }
                }
                else if (this.targetType == 7) {
                    this.targetCursor = this.activeIndex;
                }
                this.updateMessage();
                break;
            }
            case 2: {
                // LEFT and RIGHT move one entry and stop at the ends of the list, unlike UP and
                // DOWN, which wrap.
                --this.listIndex;
                if (this.listIndex < 0) {
                    this.listIndex = 0;
                    this.listPage = 0;
                }
                else {
                    this.listPage = this.listIndex / this.skillsPerPage;
                }
                this.panelDirty = true;
                break;
            }
            case 3: {
                --this.itemSelectIndex;
                if (this.itemSelectIndex < 0) {
                    this.itemSelectIndex = 0;
                    this.itemPage = 0;
                }
                else {
                    this.itemPage = this.itemSelectIndex / this.itemsPerPage;
                }
                this.panelDirty = true;
                break;
            }
            }
            break;
        }
        case GameCanvas.RIGHT_PRESSED: {
            switch (this.menuMode) {
            case 0: {
                ++this.menuIndex;
                if (this.menuIndex > 4) {
                    this.menuIndex = 0;
                }
                if (this.escapeAttempted) {
                    this.updateMessage();
                    this.escapeAttempted = false;
                    break;
                }
                break;
            }
            case 1: {
                // Forward counterpart of the backward target cycling.
                if (this.targetType == 5) {
                    do {
                        ++this.targetCursor;
                        if (this.targetCursor > this.enemyCount - 1) {
                            this.targetCursor = 0;
                        }
                    } while (isDead(this.enemyUnits[this.targetCursor]) || !this.enemyUnits[this.targetCursor].sprite.isVisible());
                }
                else if (this.targetType == 1 || this.targetType == 3) {
                    ++this.targetCursor;
                    if (this.targetCursor > this.allyCount - 1) {
                        this.targetCursor = 0;
                    }
                }
                else if (this.targetType == 7) {
                    this.targetCursor = this.activeIndex;
                }
                this.updateMessage();
                break;
            }
            case 2: {
                ++this.listIndex;
                if (this.listIndex > this.skillCount - 1) {
                    this.listIndex = this.skillCount - 1;
                    this.listPage = this.pageCount - 1;
                }
                else {
                    this.listPage = this.listIndex / this.skillsPerPage;
                }
                this.panelDirty = true;
                break;
            }
            case 3: {
                ++this.itemSelectIndex;
                if (this.itemSelectIndex > this.itemCountMax - 1) {
                    this.itemSelectIndex = this.itemCountMax - 1;
                    this.itemPage = this.itemPageMax - 1;
                }
                else {
                    this.itemPage = this.itemSelectIndex / this.itemsPerPage;
                }
                this.panelDirty = true;
                break;
            }
            }
            break;
        }
        case GameCanvas.DOWN_PRESSED: {
            switch (this.menuMode) {
            case 1: {
                if (this.targetType == 5) {
                    do {
                        ++this.targetCursor;
                        if (this.targetCursor > this.enemyCount - 1) {
                            this.targetCursor = 0;
                        }
                    } while (isDead(this.enemyUnits[this.targetCursor]) || !this.enemyUnits[this.targetCursor].sprite.isVisible());
                }
                else if (this.targetType == 1 || this.targetType == 3) {
                    ++this.targetCursor;
                    if (this.targetCursor > this.allyCount - 1) {
                        this.targetCursor = 0;
                    }
                }
                else if (this.targetType == 7) {
                    this.targetCursor = this.activeIndex;
                }
                this.updateMessage();
                break;
            }
            case 2: {
                // Mirror of UP: the last entry of a page steps one entry onto the next page,
                // otherwise the cursor moves a whole row. With 3 per page in 2 columns, 2 goes to
                // 3, 1 goes to 3 and 4 goes to 6. Past the last skill it wraps to the first entry
                // and page.
                if (this.listIndex > 0 && (this.listIndex + 1) % this.skillsPerPage == 0) {
                    this.listIndex += 1;
                }
                else {
                    this.listIndex += this.columnCount;
                }
                if (this.listIndex > this.skillCount - 1) {
                    this.listIndex = 0;
                    this.listPage = 0;
                }
                else {
                    this.listPage = this.listIndex / this.skillsPerPage;
                }
                this.panelDirty = true;
                break;
            }
            case 3: {
                // Example with two columns and 4 per page: index 2 goes to 4, on page 1; moving
                // below the last row wraps to 0.
                this.itemSelectIndex += this.columnCount;
                if (this.itemSelectIndex > this.itemCountMax - 1) {
                    this.itemSelectIndex = 0;
                    this.itemPage = 0;
                }
                else {
                    this.itemPage = this.itemSelectIndex / this.itemsPerPage;
                }
                this.panelDirty = true;
                break;
            }
            }
            break;
        }
        case GameCanvas.FIRE_PRESSED: {
            // Saved before the switch so GAME_C in target mode can return to the bar or list that
            // opened it.
            this.previousMenu = this.menuMode;
            switch (this.menuMode) {
            case 0: {
                switch (this.menuIndex) {
                case 0: {
                    // Attack: the cursor starts on the first living, visible monster, scanning up
                    // from 0 without wrapping, so such a monster must exist. menuIndex stays 0 and
                    // becomes the action type.
                    this.targetCursor = 0;
                    while (isDead(this.enemyUnits[this.targetCursor]) || !this.enemyUnits[this.targetCursor].sprite.isVisible()) {
                        ++this.targetCursor;
                    }
                    this.targetType = 5;
                    this.menuMode = 1;
                    this.updateMessage();
                    break;
                }
                case 1: {
                    // Skills: the list is rebuilt for the active ally. With no skills the previous
                    // message stays.
                    this.menuMode = 2;
                    this.panelDirty = true;
                    this.renderMode = 2;
                    this.loadSkillEntries(this.activeIndex);
                    if (this.skillList.size() > 0) {
                        this.updateMessage();
                    }
                    break;
                }
                case 2: {
                    // Items: the list is rebuilt from the wallet, and the panel switches to the
                    // item page.
                    this.menuMode = 3;
                    this.panelDirty = true;
                    this.renderMode = 3;
                    this.loadUsableItems();
                    if (this.usableItems.size() > 0) {
                        this.updateMessage();
                    }
                    break;
                }
                case 3: {
                    // escapeAttempted is set before the special-battle check so the next LEFT or
                    // RIGHT restores the prompt over the special message. Otherwise the escape
                    // result comes from BattleCalculator.rollEscape, and every ally's action
                    // becomes 3.
                    this.escapeAttempted = true;
                    if (this.specialBattle) {
                        try {
                            this.message = Strings.specialEndingText();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                    this.escapeAttempted = true;
                    this.playerWin = BattleCalculator.rollEscape(this.allyUnits, this.enemyUnits);
                    this.returnReservedItems();
                    for (int i = 0; i < this.allyCount; ++i) {
                        this.allyUnits[i].actionType = 3;
                    }
                    this.setScreenState((byte)2);
                    break;
                }
                case 4: {
                    // Auto mode: every ally attacks with its default skill at target 0. Rounds
                    // keep running until GAME_C clears autoMode.
                    this.autoMode = true;
                    this.returnReservedItems();
                    for (int j = 0; j < this.allyCount; ++j) {
                        this.allyUnits[j].actionType = 0;
                        this.allyUnits[j].actionId = this.allyUnits[j].data.defaultSkillId;
                        this.allyUnits[j].targetIndex = 0;
                    }
                    this.setScreenState((byte)2);
                    break;
                }
                }
                break;
            }
            case 1: {
                // Confirms the target. A target that breaks the rule of the item or skill sets
                // invalidTargetText and returns with menuMode still 1, and previousMenu then
                // points at the list so GAME_C goes back there. Kind 1 needs a living ally and
                // kind 3 a fallen one. Kind 7 always aims at the actor, which must be alive.
                final BattleUnit battleUnit = this.allyUnits[this.activeIndex];
                battleUnit.actionType = (byte)this.menuIndex;
                battleUnit.targetIndex = this.targetCursor;
                if (battleUnit.actionType == 2) {
                    if (this.selectedItem.targetType == 1) {
                        if (isDead(this.allyUnits[this.targetCursor])) {
                            this.message = Strings.invalidTargetText();
                            this.previousMenu = 3;
                            return;
                        }
                    }
                    else if (this.selectedItem.targetType == 3 && !isDead(this.allyUnits[this.targetCursor])) {
                        this.message = Strings.invalidTargetText();
                        this.previousMenu = 3;
                        return;
                    }
                }
                else if (battleUnit.actionType == 1) {
                    if (this.selectedSkill.targetKind == 1) {
                        if (isDead(this.allyUnits[this.targetCursor])) {
                            this.message = Strings.invalidTargetText();
                            this.previousMenu = 2;
                            return;
                        }
                    }
                    else if (this.selectedSkill.targetKind == 3) {
                        if (!isDead(this.allyUnits[this.targetCursor])) {
                            this.message = Strings.invalidTargetText();
                            this.previousMenu = 2;
                            return;
                        }
                    }
                    else if (this.selectedSkill.targetKind == 7) {
                        this.targetCursor = this.activeIndex;
                        battleUnit.targetIndex = this.targetCursor;
                        if (isDead(this.allyUnits[this.targetCursor])) {
                            this.message = Strings.invalidTargetText();
                            this.previousMenu = 2;
                            return;
                        }
                    }
                }
                // The item leaves the wallet now, so later allies in the same command round see
                // the reduced count. setScreenState(2) hands it back, and phase 1 takes it again
                // when the item is actually used.
                if (battleUnit.actionType == 2) {
                    this.wallet.removeItem(this.selectedItem.id, 1);
                    battleUnit.actionId = this.selectedItem.id;
                    this.selectedItem = null;
                }
                else if (battleUnit.actionType == 0) {
                    // A plain attack uses the unit's default skill, the first skill of its data.
                    battleUnit.actionId = battleUnit.data.defaultSkillId;
                }
                else if (battleUnit.actionType == 1) {
                    battleUnit.actionId = this.selectedSkill.id;
                    this.selectedSkill = null;
                }
                // advance to the next ally that can still give a command
                do {
                    this.menuMode = 0;
                    // Confirming for the last ally starts the round through setScreenState(2), and
                    // activeIndex stays on that ally.
                    if (this.activeIndex == this.allyCount - 1) {
                        this.setScreenState((byte)2);
                        break;
                    }
                    ++this.activeIndex;
                } while (!canAct(this.allyUnits[this.activeIndex]) || isDead(this.allyUnits[this.activeIndex]));
                this.updateMessage();
                this.menuIndex = 0;
                this.panelDirty = true;
                // menuMode is 0 here, so the panel goes back to ally status.
                this.renderMode = this.menuMode;
                break;
            }
            case 2: {
                // Confirming a skill needs enough MP; otherwise nothing changes and the list stays
                // open. selectSkill has already set targetType, so only kind 5 needs the cursor
                // moved past dead or hidden monsters.
                if (this.skillList.size() > 0) {
                    this.selectSkill();
                    if (this.allyUnits[this.activeIndex].data.mp >= this.selectedSkill.mpCost) {
                        this.targetCursor = 0;
                        if (this.targetType == 5) {
                            while (isDead(this.enemyUnits[this.targetCursor]) || !this.enemyUnits[this.targetCursor].sprite.isVisible()) {
                                ++this.targetCursor;
                            }
                        }
                        this.menuMode = 1;
                        this.updateMessage();
                    }
                }
                break;
            }
            case 3: {
                // renderMode 0 brings back the ally status panel while the item's target is
                // chosen.
                if (this.usableItems.size() > 0) {
                    this.selectItem();
                    this.targetCursor = 0;
                    if (this.targetType == 5) {
                        while (isDead(this.enemyUnits[this.targetCursor]) || !this.enemyUnits[this.targetCursor].sprite.isVisible()) {
                            ++this.targetCursor;
                        }
                    }
                    this.menuMode = 1;
                    this.updateMessage();
                    this.panelDirty = true;
                    this.renderMode = 0;
                }
                break;
            }
            }
            break;
        }
        case GameCanvas.GAME_C_PRESSED: {
            switch (this.menuMode) {
            case 0: {
                // Steps back one ally if that ally can act and is alive, handing back any item it
                // had reserved. Otherwise activeIndex is restored, so the step never lands on an
                // ally that gives no command. The ally's stored action stays until a new one is
                // confirmed.
                if (this.activeIndex > 0) {
                    --this.activeIndex;
                    if (canAct(this.allyUnits[this.activeIndex]) && !isDead(this.allyUnits[this.activeIndex])) {
                        if (this.allyUnits[this.activeIndex].actionType == 2) {
                            final ShopItem lookupItem = ItemLookup.lookupItem(this.allyUnits[this.activeIndex].actionId);
                            this.wallet.addItem(lookupItem.id, 1);
                        }
                    }
                    else {
                        ++this.activeIndex;
                    }
                }
                break;
            }
            case 1: {
                // Returns to whatever opened target mode: the bar for an attack, the list for a
                // skill or item.
                this.menuMode = this.previousMenu;
                this.panelDirty = true;
                this.renderMode = this.menuMode;
                break;
            }
            case 2:
            case 3: {
                this.menuMode = 0;
                this.panelDirty = true;
                this.renderMode = this.menuMode;
                break;
            }
            default: {
                return;
            }
            }
            // Reached for menu modes 0 to 3 only; other modes return above.
            this.updateMessage();
            break;
        }
        }
    }

    /**
     * Loads the team's event groups and notes whether any is active, so phase 4 can skip them when
     * none is.
     */
    private void loadActionList() {
        this.escapeRequested = false;
        this.actionList = PartyLoader.getInstance().loadPartyEvents(this.monsterTeamId);
        this.eventsPending = ConditionGroup.hasActiveEntry(this.actionList);
    }

    /**
     * Stores the new screen state and does its entry work. Values outside 0 to 4 only store the
     * state.
     */
    private void setScreenState(final byte state) {
        this.screenState = state;
        switch (state) {
        case 0: {
            // Initial order: allies listed first with jittered speeds, then a descending sort.
            this.turnSide = 0;
            this.shuffleTurnOrder((byte)2);
            this.shuffleTurnOrder((byte)0);
            this.panelDirty = true;
            this.renderMode = 0;
            return;
        }
        case 1: {
            // Command input starts at the bar. ready is recomputed for every unit from its
            // effects, and activeIndex moves to the first ally that is ready and alive. If there
            // is none, state 2 starts at once, and the rest of this case still runs with the last
            // ally active.
            this.menuIndex = 0;
            this.menuMode = 0;
            for (int i = 0; i < this.allyCount; ++i) {
                this.allyUnits[i].ready = !StatBuff.containsKind(this.allyUnits[i].effects, 4);
            }
            for (int j = 0; j < this.enemyCount; ++j) {
                this.enemyUnits[j].ready = !StatBuff.containsKind(this.enemyUnits[j].effects, 4);
            }
            int index = 0;
            while (true) {
                this.activeIndex = index;
                if (canAct(this.allyUnits[this.activeIndex]) && !isDead(this.allyUnits[this.activeIndex])) {
                    break;
                }
                if (this.activeIndex == this.allyCount - 1) {
                    this.setScreenState((byte)2);
                    break;
                }
                index = this.activeIndex + 1;
            }
            this.updateMessage();
            this.panelDirty = true;
            this.renderMode = 0;
            return;
        }
        case 2: {
            System.out.println("●回合開始");
            for (int k = 0; k < this.allyCount; ++k) {
                this.allyUnits[k].ready = !StatBuff.containsKind(this.allyUnits[k].effects, 4);
                // Items reserved during command input are handed back here so the stock is whole
                // again; phase 1 removes each item when it is used. Allies in state 2, and those
                // that cannot act this round (their action is still last round's), get nothing back.
                if (this.allyUnits[k].ready && this.allyUnits[k].state != 2 && this.allyUnits[k].actionType == 2) {
                    final ShopItem lookupItem = ItemLookup.lookupItem(this.allyUnits[k].actionId);
                    this.wallet.addItem(lookupItem.id, 1);
                }
            }
            for (int l = 0; l < this.enemyCount; ++l) {
                this.enemyUnits[l].ready = !StatBuff.containsKind(this.enemyUnits[l].effects, 4);
            }
            this.turnIndex = 0;
            try {
                for (int m = 0; m < this.enemyCount; ++m) {
                    // Each monster picks its action and target before the turn order is drawn.
                    this.decideAiAction(this.enemyUnits, m, this.allyUnits);
                }
                // Roll 1 to 100. Below 50 allies are listed first, otherwise monsters first; this
                // decides equal keys, because the sort only swaps strictly smaller ones. Rolls of
                // 10 or more sort by speed, and rolls 1 to 9 scatter the order randomly instead.
                final int roll = (random.nextInt() >>> 16) % 100 + 1;
                this.shuffleTurnOrder((roll < 50) ? ((byte)2) : ((byte)3));
                this.shuffleTurnOrder((roll >= 10) ? ((byte)0) : ((byte)1));
                // Built once and reused in later rounds.
                if (this.commandBarPixels == null) {
                    this.commandBarPixels = createFilledPixels(this.barWidth, this.barHeight, 1426063360);
                }
            }
            catch (Exception ex) {
                System.err.println("init fight action err!");
                ex.printStackTrace();
            }
            // Phase 4 runs the event check before the first turn.
            this.phase = 4;
            // A Run command is settled here, before any turn, and phase 5 shows the result for 500
            // ms. On failure turnSide 2 keeps the allies from acting this round.
            if (this.escapeAttempted) {
                this.animStartTime = System.currentTimeMillis();
                this.phase = 5;
                if (this.playerWin) {
                    this.message = Strings.victoryText();
                    return;
                }
                this.message = Strings.defeatText();
                this.turnSide = 2;
            }
            return;
        }
        case 3: {
            // Victory: drops and rewards are collected into dropMessages. Each surviving ally's
            // sprite is then nulled, so loadSprite reloads it from effectImage instead of
            // returning the old one.
            this.processDrops();
            for (int n = 0; n < this.allyCount; ++n) {
                if (!isDead(this.allyUnits[n])) {
                    this.allyUnits[n].sprite = null;
                    this.allyUnits[n].sprite = loadSprite(this.allyUnits[n].sprite, "battle/effect/", this.allyUnits[n].data.effectImage, this.allyUnits[n].frameWidth, this.allyUnits[n].frameHeight);
                    this.allyUnits[n].sprite.setPosition(this.allyUnits[n].posX, this.allyUnits[n].posY);
                }
            }
            // The victory track plays once, and the screen waits for keys to page through
            // dropMessages.
            this.playMusic("2201004.mid", 1);
            this.inputEnabled = true;
            break;
        }
        case 4: {
            // Game over: one message is added, and the overlay pixels are built on first use.
            // updateFrame ends the battle after its timer.
            if (this.dropMessages == null) {
                this.dropMessages = new Vector();
            }
            this.dropMessages.addElement(Strings.gameOverText());
            this.scrollIndex = 0;
            this.resultTimer = 0;
            if (this.gameOverPixels == null) {
                this.gameOverPixels = createFilledPixels(this.resultWidth, this.resultHeight, 1426063360);
            }
            this.inputEnabled = false;
            break;
        }
        default: {
            return;
        }
        }
    }

    /**
     * Turn machine for state 2, one step per frame. Target kinds index the arrays by side, not by
     * actor: kinds 1 to 4 address allyUnits and kinds 5 and 6 enemyUnits, whichever side is
     * acting.
     */
    private void updateTurn() {
        switch (this.phase) {
        case 0: {
            // Column 0 of the row gives the side and column 1 the index within that side.
            if (this.turnOrder[this.turnIndex][0] == 0) {
                this.activeUnit = this.allyUnits[this.turnOrder[this.turnIndex][1]];
                this.sideIndex = 0;
            }
            else if (this.turnOrder[this.turnIndex][0] == 1) {
                this.activeUnit = this.enemyUnits[this.turnOrder[this.turnIndex][1]];
                this.sideIndex = 1;
            }
            // Within a round ready is only rechecked while still true, so a kind 4 effect gained
            // earlier in the round stops a unit that has not acted yet.
            if (this.activeUnit.ready) {
                this.activeUnit.ready = !StatBuff.containsKind(this.activeUnit.effects, 4);
            }
            // Dead or hidden units go straight to phase 3 without per-turn effects.
            if (isDead(this.activeUnit) || !this.activeUnit.sprite.isVisible()) {
                this.activeUnit.done = false;
                this.phase = 3;
                return;
            }
            // A unit that is not ready, or whose side is held back by turnSide (2 holds allies, 1
            // holds monsters), goes to phase 2 rather than 3. That way its per-turn effects in
            // applyTurnEffects still run.
            if (!canAct(this.activeUnit) || ((this.sideIndex == 0) ? (this.turnSide == 2) : (this.turnSide == 1))) {
                this.activeUnit.done = false;
                this.phase = 2;
                return;
            }
            this.activeUnit.done = false;
            this.phase = 1;
            if (this.activeUnit.actionType == 1 || this.activeUnit.actionType == 0) {
                // Attacks and skills both build a SkillData. A dead target is replaced by the next
                // living unit of the same side, wrapping by modulo, which needs at least one
                // living unit there.
                this.selectedSkill = new SkillData(this.activeUnit.actionId);
                this.targetType = this.selectedSkill.targetKind;
                this.effectId = this.selectedSkill.effectId;
                switch (this.targetType) {
                case 1:
                case 7: {
                    while (isDead(this.allyUnits[this.activeUnit.targetIndex])) {
                        this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.allyCount;
                    }
                    break;
                }
                case 5: {
                    while (isDead(this.enemyUnits[this.activeUnit.targetIndex]) || !this.enemyUnits[this.activeUnit.targetIndex].sprite.isVisible()) {
                        this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.enemyCount;
                    }
                    break;
                }
                }
                if (this.selectedSkill == null) {
                    this.phase = 2;
                }
                return;
            }
            if (this.activeUnit.actionType == 2) {
                // Items resolve their target the same way, using the item's own target kind.
                this.selectedItem = ItemLookup.lookupItem(this.activeUnit.actionId);
                this.targetType = this.selectedItem.targetType;
                this.effectId = this.selectedItem.effectId;
                switch (this.targetType) {
                case 1: {
                    while (isDead(this.allyUnits[this.activeUnit.targetIndex])) {
                        this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.allyCount;
                    }
                    break;
                }
                case 5: {
                    while (isDead(this.enemyUnits[this.activeUnit.targetIndex]) || !this.enemyUnits[this.activeUnit.targetIndex].sprite.isVisible()) {
                        this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.enemyCount;
                    }
                    break;
                }
                }
                if (this.selectedItem == null) {
                    this.phase = 2;
                }
                return;
            }
            // For an ally, action 3 only skips the turn; the party escape is settled in
            // setScreenState(2) and phase 5. A monster flees when BattleCalculator.rollEscape
            // returns true, then fades like a killed one.
            if (this.activeUnit.actionType == 3) {
                if (this.sideIndex == 0) {
                    this.phase = 2;
                    return;
                }
                if (this.sideIndex == 1) {
                    this.animStartTime = System.currentTimeMillis();
                    this.monsterEscaped = BattleCalculator.rollEscape(this.allyUnits, this.enemyUnits);
                    this.phase = 5;
                    if (this.monsterEscaped) {
                        this.message = new StringBuffer().append(this.activeUnit.data.displayName).append(Strings.victoryText()).toString();
                        this.monsterFlash[this.turnOrder[this.turnIndex][1]] = this.loadMonsterPixels(this.activeUnit, this.activeUnit.data.imageName, 0);
                        this.fadeTimer = 5;
                        this.fadeFlagArray[this.turnOrder[this.turnIndex][1]] = true;
                        this.fadingMonsters = true;
                        return;
                    }
                    this.message = new StringBuffer().append(this.activeUnit.data.displayName).append(Strings.defeatText()).toString();
                }
                return;
            }
            // Action 5 passes the turn but still gets its per-turn effects in phase 2.
            if (this.activeUnit.actionType == 5) {
                this.phase = 2;
            }
            return;
        }
        case 1: {
            if (this.activeUnit.actionType == 1) {
                // MP never drops below 0. An acting ally is put in state 3, which drawUnit shows
                // with body frame 1, and the status panel is refreshed.
                final int mp = this.activeUnit.data.mp - this.selectedSkill.mpCost;
                this.activeUnit.data.mp = ((mp < 0) ? 0 : mp);
                if (this.turnOrder[this.turnIndex][0] == 0) {
                    this.activeUnit.state = 3;
                    this.panelDirty = true;
                    this.renderMode = 0;
                }
            }
            else if (this.activeUnit.actionType == 2) {
                // The item is taken at use time, after setScreenState(2) returned the one reserved
                // during command input.
                this.wallet.removeItem(this.selectedItem.id, 1);
            }
            // A failed effect load is printed, and the turn still resolves with the values already
            // set.
            try {
                this.loadEffectForAction();
            }
            catch (Exception ex) {
                System.err.println("load effect err!!");
                ex.printStackTrace();
            }
            // Hits and damage numbers are rolled before the animation; applyResults applies them
            // once the numbers have finished.
            this.prepareTargets();
            this.showDamage = false;
            this.phase = 2;
            break;
        }
        case 2: {
            // fadeTimer only counts down while a fade is running, because of the short-circuit.
            // After 5 frames every fade flag is cleared and fadingMonsters ends false.
            if (this.fadingMonsters && --this.fadeTimer == 0) {
                for (int i = 0; i < this.fadeFlagArray.length; ++i) {
                    this.fadeFlagArray[i] = false;
                    this.fadingMonsters = this.fadeFlagArray[i];
                }
            }
            // Second countdown over the same entries, which the damage pass left at 12 frames;
            // only the immune markers are drawn.
            if (this.showImmune) {
                boolean finishedAll = true;
                for (int k = 0; k < this.effectCount; ++k) {
                    if (--this.damageNumbers[k][4] > 0) {
                        finishedAll = false;
                    }
                }
                if (finishedAll) {
                    this.effectCount = 0;
                    this.panelDirty = true;
                    this.renderMode = 0;
                    this.showImmune = false;
                }
            }
            if (this.showDamage) {
                boolean finishedAll = true;
                for (int k = 0; k < this.effectCount; ++k) {
                    // An entry that reaches zero stays there. The display ends on the frame where no
                    // entry is still above zero, and then every entry is rewound to 12.
                    if (this.damageNumbers[k][4] > 0 && --this.damageNumbers[k][4] > 0) {
                        finishedAll = false;
                    }
                }
                if (finishedAll) {
                    for (int k = 0; k < this.effectCount; ++k) {
                        this.damageNumbers[k][4] = 12;
                    }
                    this.effectCount = 0;
                    // First pass (done false) applies the action's results. Second pass (done
                    // true) follows applyTurnEffects, whose damage was already subtracted, so only the
                    // status is refreshed and a monster it killed starts its fade.
                    if (!this.activeUnit.done) {
                        this.applyResults();
                    }
                    else {
                        this.activeUnit.refreshStatus();
                        if (this.activeUnit.side == 1 && isDead(this.activeUnit)) {
                            this.monsterFlash[this.turnOrder[this.turnIndex][1]] = this.loadMonsterPixels(this.activeUnit, this.activeUnit.data.imageName, 0);
                            this.fadeTimer = 5;
                            this.fadeFlagArray[this.turnOrder[this.turnIndex][1]] = true;
                            this.fadingMonsters = true;
                        }
                    }
                    this.showDamage = false;
                    // showImmune runs one more countdown over the same entries, drawing the immune
                    // marker where immuneFlagArray is set.
                    this.showImmune = true;
                }
            }
            // effectFrames reaches 0 once per action, when the effect animation ends, and the
            // damage numbers start. An item that restores neither HP nor MP, or a skill with
            // hitCount 0, drops every entry, so the damage pass finishes on the next frame and
            // applyResults still runs. Effect sprites and the animation script are released before
            // the next action loads its own.
            if (--this.effectFrames == 0) {
                this.showDamage = true;
                if ((this.activeUnit.actionType == 2) ? (this.selectedItem.hpRestore == 0 && this.selectedItem.mpRestore == 0) : (this.selectedSkill.hitCount == 0)) {
                    this.effectCount = 0;
                }
                this.activeUnit.refreshStatus();
                this.effectSprite = null;
                this.effectSprite2 = null;
                this.effectSprites = null;
                SpriteAnimator.script = null;
                System.gc();
            }
            // Once every display has finished: an escape request ends the turn, no visible monster
            // means victory, no living ally means game over, and otherwise the per-turn effects
            // run.
            if (this.effectFrames < 0 && !this.showDamage && !this.fadingMonsters && !this.showImmune) {
                if (this.escapeRequested) {
                    this.phase = 3;
                    return;
                }
                if (this.noEnemiesVisible()) {
                    this.setScreenState((byte)3);
                    return;
                }
                if (this.allAlliesDefeated()) {
                    this.setScreenState((byte)4);
                    return;
                }
                // Each unit gets exactly one applyTurnEffects per turn. done makes the second arrival
                // here advance to phase 3.
                if (!this.activeUnit.done) {
                    this.activeUnit.done = true;
                    this.applyTurnEffects(this.activeUnit);
                    return;
                }
                this.phase = 3;
            }
            return;
        }
        case 3: {
            // Every row of turnOrder has been visited, so the round ends here. The battle returns
            // to command input only when autoMode and escapeRequested are both clear.
            // Otherwise setScreenState(2) starts the next round with the actions already stored.
            if (++this.turnIndex == this.combatantCount) {
                ++this.roundCount;
                if (!this.autoMode && !this.escapeRequested) {
                    this.setScreenState((byte)1);
                    this.turnSide = 0;
                    return;
                }
                this.setScreenState((byte)2);
                return;
            }
            this.phase = 4;
            break;
        }
        case 4: {
            if (this.eventsPending) {
                // Each group whose condition holds runs its tasks before every unit's turn, and
                // the panel is redrawn in case they changed a unit.
                for (int n = 0; n < ConditionGroup.countEntries(this.actionList); ++n) {
                    final ConditionGroup conditionGroup = (ConditionGroup)this.actionList.elementAt(n);
                    if (conditionGroup.isSatisfied()) {
                        conditionGroup.runTasks();
                    }
                }
                this.eventsPending = ConditionGroup.hasActiveEntry(this.actionList);
                this.panelDirty = true;
                this.renderMode = 0;
            }
            this.phase = 0;
            // The pass entered right after loading has roundCount 0. Jumping to the last row lets
            // phase 3 close it at once, and with autoMode and escapeRequested clear, command input
            // begins.
            if (this.roundCount == 0) {
                this.turnIndex = this.combatantCount - 1;
                this.phase = 3;
            }
            return;
        }
        case 5: {
            // The pause uses wall-clock time, and drawMessage shows the message during these 500
            // ms.
            this.currentTime = System.currentTimeMillis();
            if (this.currentTime - this.animStartTime > 500L) {
                if (this.escapeAttempted) {
                    // A successful party escape leaves fallen allies at 1 HP and ends the battle.
                    // A failed one clears escapeAttempted and starts the round at phase 4 with
                    // turnIndex 0.
                    if (this.playerWin) {
                        for (int n2 = 0; n2 < this.allyCount; ++n2) {
                            if (isDead(this.allyUnits[n2])) {
                                this.allyUnits[n2].data.hp = 1;
                            }
                        }
                        this.endBattle();
                        System.gc();
                        return;
                    }
                    this.phase = 4;
                    this.escapeAttempted = false;
                    return;
                }
                // A monster that fled is hidden after the pause, so noEnemiesVisible can end the
                // battle if it was the last one.
                if (this.monsterEscaped) {
                    this.activeUnit.sprite.setVisible(false);
                }
                this.phase = 2;
            }
            return;
        }
        default: {
            return;
        }
        }
    }

    /**
     * Builds or reorders turnOrder. Modes 2 and 3 rewrite every row, allies first or monsters
     * first, with jittered speed as the key. Mode 0 sorts by key, highest first. Mode 1 scatters
     * the units into random slots and keeps that order.
     */
    private void shuffleTurnOrder(final byte mode) {
        switch (mode) {
        case 2: {
            for (int i = 0; i < this.combatantCount; ++i) {
                if (i < this.allyCount) {
                    this.turnOrder[i][0] = 0;
                    this.turnOrder[i][1] = i;
                    this.turnOrder[i][2] = this.allyUnits[i].getSpeed();
                }
                else {
                    this.turnOrder[i][0] = 1;
                    this.turnOrder[i][1] = i - this.allyCount;
                    this.turnOrder[i][2] = this.enemyUnits[i - this.allyCount].getSpeed();
                }
                final int[] array = this.turnOrder[i];
                // Jitter of -20 to +20 percent: with speed 50 and (r % 41) = 35, the factor is 15
                // and the key becomes 50 + 50 * 15 / 100 = 57.
                array[2] += this.turnOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
            }
            return;
        }
        case 0: {
            // Bubble sort, highest key first. Rows with equal keys keep the order set by mode 2 or
            // 3.
            for (int j = 0; j < this.combatantCount - 1; ++j) {
                for (int k = 0; k < this.combatantCount - 1 - j; ++k) {
                    if (this.turnOrder[k][2] < this.turnOrder[k + 1][2]) {
                        final int[] array2 = this.turnOrder[k];
                        this.turnOrder[k] = this.turnOrder[k + 1];
                        this.turnOrder[k + 1] = array2;
                    }
                }
            }
            return;
        }
        case 3: {
            for (int l = 0; l < this.combatantCount; ++l) {
                if (l < this.enemyCount) {
                    this.turnOrder[l][0] = 1;
                    this.turnOrder[l][1] = l;
                    this.turnOrder[l][2] = this.enemyUnits[l].getSpeed();
                }
                else {
                    this.turnOrder[l][0] = 0;
                    this.turnOrder[l][1] = l - this.enemyCount;
                    this.turnOrder[l][2] = this.allyUnits[l - this.enemyCount].getSpeed();
                }
                final int[] array3 = this.turnOrder[l];
                array3[2] += this.turnOrder[l][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
            }
            return;
        }
        case 1: {
            for (int n = 0; n < this.combatantCount; ++n) {
                // Keys are zeroed first because a slot counts as taken once its key is nonzero.
                this.turnOrder[n][2] = 0;
            }
            for (int n2 = 0; n2 < this.combatantCount; ++n2) {
                int n3;
                // Starts at a random slot and walks forward, wrapping by modulo, to the next free
                // slot.
                for (n3 = random.nextInt() >>> 16; this.turnOrder[n3 %= this.combatantCount][2] != 0; ++n3) {}
                if (n2 < this.allyCount) {
                    this.turnOrder[n3][0] = 0;
                    this.turnOrder[n3][1] = n2;
                    this.turnOrder[n3][2] = this.allyUnits[n2].getSpeed();
                }
                else {
                    this.turnOrder[n3][0] = 1;
                    this.turnOrder[n3][1] = n2 - this.allyCount;
                    this.turnOrder[n3][2] = this.enemyUnits[n2 - this.allyCount].getSpeed();
                }
            }
            break;
        }
        }
    }

    /**
     * Writes the results prepareTargets computed. immuneFlagArray entries come from
     * BattleCalculator.pending and drive the immune marker in the showImmune pass. They are
     * cleared for a target that died, so no marker appears over it.
     */
    private void applyResults() {
        for (int i = 0; i < this.effectFlagArray.length; ++i) {
            this.immuneFlagArray[i] = false;
        }
        this.effectCount = 0;
        switch (this.targetType) {
        case 1:
        case 7: {
            // Effects apply only when prepareTargets recorded a hit. The target's status is
            // refreshed either way, giving one entry.
            if (this.effectFlagArray[0]) {
                this.battleLogic.applyEffects(this.activeUnit, this.allyUnits[this.activeUnit.targetIndex]);
            }
            this.allyUnits[this.activeUnit.targetIndex].refreshStatus();
            this.effectCount = 1;
            break;
        }
        case 2: {
            for (int j = 0; j < this.allyCount; ++j) {
                if (!isDead(this.allyUnits[j])) {
                    if (this.effectFlagArray[j]) {
                        this.battleLogic.applyEffects(this.activeUnit, this.allyUnits[j]);
                    }
                    this.allyUnits[j].refreshStatus();
                    ++this.effectCount;
                }
            }
            break;
        }
        case 3: {
            // Kinds 3 and 4 call no applyEffects. Only fallen targets get refreshStatus, and for
            // kind 4 every ally counts as an entry.
            if (isDead(this.allyUnits[this.activeUnit.targetIndex])) {
                this.allyUnits[this.activeUnit.targetIndex].refreshStatus();
            }
            ++this.effectCount;
            break;
        }
        case 4: {
            for (int k = 0; k < this.allyCount; ++k) {
                if (isDead(this.allyUnits[k])) {
                    this.allyUnits[k].refreshStatus();
                }
                ++this.effectCount;
            }
            break;
        }
        case 5: {
            if (this.effectFlagArray[0]) {
                this.battleLogic.applyEffects(this.activeUnit, this.enemyUnits[this.activeUnit.targetIndex]);
                this.immuneFlagArray[this.effectCount] = BattleCalculator.pending;
            }
            this.enemyUnits[this.activeUnit.targetIndex].refreshStatus();
            // A killed monster starts the shared 5-frame fade and leaves effectCount at 0, so the
            // immune pass that follows has no entries.
            if (isDead(this.enemyUnits[this.activeUnit.targetIndex])) {
                this.monsterFlash[this.activeUnit.targetIndex] = this.loadMonsterPixels(this.enemyUnits[this.activeUnit.targetIndex], this.enemyUnits[this.activeUnit.targetIndex].data.imageName, 0);
                this.fadeTimer = 5;
                this.fadeFlagArray[this.activeUnit.targetIndex] = true;
                this.fadingMonsters = true;
                this.immuneFlagArray[this.effectCount] = false;
                break;
            }
            this.effectCount = 1;
            break;
        }
        case 6: {
            for (int l = 0; l < this.enemyCount; ++l) {
                if (!isDead(this.enemyUnits[l])) {
                    if (this.effectFlagArray[l]) {
                        this.battleLogic.applyEffects(this.activeUnit, this.enemyUnits[l]);
                        this.immuneFlagArray[l] = BattleCalculator.pending;
                    }
                    this.enemyUnits[l].refreshStatus();
                    // Each kill restarts the same fadeTimer, so all monsters killed by one action
                    // fade together.
                    if (isDead(this.enemyUnits[l])) {
                        this.monsterFlash[l] = this.loadMonsterPixels(this.enemyUnits[l], this.enemyUnits[l].data.imageName, 0);
                        this.fadeTimer = 5;
                        this.fadeFlagArray[l] = true;
                        this.fadingMonsters = true;
                        this.immuneFlagArray[l] = false;
                    }
                }
                ++this.effectCount;
            }
            break;
        }
        }
    }

    /**
     * Reads the highlighted item in list order and takes its target kind.
     */
    private void selectItem() {
        this.selectedItem = (ShopItem)this.usableItems.elementAt(this.itemSelectIndex);
        this.targetType = this.selectedItem.targetType;
    }

    /**
     * The skill list is shown in reverse: listIndex 0 is the last skill added, so with 4 skills
     * index 1 reads element 2. drawSkillPage and updateMessage use the same mapping.
     */
    private void selectSkill() {
        this.selectedSkill = (SkillData)this.skillList.elementAt(this.skillList.size() - 1 - this.listIndex);
        this.targetType = this.selectedSkill.targetKind;
    }

    /**
     * Rebuilds the item list from the wallet slots, each an int pair {item id, count}. Only kind 5
     * items with battleUsable 0 or 1 are listed, with their counts in itemCounts. The page count
     * rounds up: 5 items at 4 per page make 2 pages. With no usable item the indexes keep their
     * old values, and FIRE checks the list size before using them.
     */
    private void loadUsableItems() {
        int i = 0;
        try {
            final Vector slots = this.wallet.slots;
            this.usableItems.removeAllElements();
            this.itemCounts.removeAllElements();
            for (int j = 0; j < slots.size(); ++j) {
                final int[] array = (int[])slots.elementAt(j);
                final ShopItem lookupItem = ItemLookup.lookupItem(array[0]);
                if (lookupItem.kind == 5 && (lookupItem.battleUsable == 0 || lookupItem.battleUsable == 1)) {
                    this.usableItems.addElement(lookupItem);
                    this.itemCounts.addElement(new Integer(array[1]));
                }
            }
            if (this.usableItems.size() > 0) {
                this.itemSelectIndex = 0;
                this.itemCountMax = this.usableItems.size();
                this.itemPage = 0;
                this.itemPageMax = this.usableItems.size() / this.itemsPerPage;
                if (this.usableItems.size() % this.itemsPerPage > 0) {
                    ++this.itemPageMax;
                }
            }
        }
        catch (Exception ex) {
            // On an error, the items listed so far and the paging values are printed.
            while (i < this.usableItems.size()) {
                System.err.println("vCanUseItem.elementAt(" + i + ") = " + ((ShopItem)this.usableItems.elementAt(i)).name);
                ++i;
            }
            System.err.println("iSelectItemIndex = " + this.itemSelectIndex);
            System.err.println("iSelectItemMax = " + this.itemCountMax);
            System.err.println("iCurrItemPageNo = " + this.itemPage);
            System.err.println("iMaxItemPageNum = " + this.itemPageMax);
            ex.printStackTrace();
        }
    }

    /**
     * Effect record layout. Element 0 is an int array: {frame count, main frame width, main frame
     * height, second frame width, second frame height, anchor x, anchor y, hitBoxPair, monster tint}.
     * Elements 1 and 2 are the main and second image names.
     */
    private void loadEffectForAction() {
        final Vector effect = ItemDatabase.getInstance().loadEffect(this.effectId);
        final int[] array = (int[])effect.elementAt(0);
        this.effectFrames = array[0];
        // The anchor and hit box pair are stored on the actor for the animator. The anchor values
        // are shifted by baseA and baseB like every other position here.
        this.activeUnit.setEffectAnchor(array[5] + ResourceOffsets.baseA, array[6] + ResourceOffsets.baseB);
        this.activeUnit.hitBoxPair = array[7];
        this.effectSprite = loadSprite(this.effectSprite, "battle/effect/", (String)effect.elementAt(1), array[1], array[2]);
        // Ally actors get a second sprite: the record's second image, or for items the actor's
        // skillEffectImage. An empty name leaves effectSprite2 null. Monster actors instead load
        // the target allies' animImage sprites into effectSprites, one for a single target or
        // every ally for kind 2.
        if (this.activeUnit.side == 0) {
            String secondImage = (String)effect.elementAt(2);
            if (this.activeUnit.actionType == 2) {
                secondImage = this.activeUnit.data.skillEffectImage;
            }
            if (!secondImage.equals("")) {
                this.effectSprite2 = loadSprite(this.effectSprite2, "battle/effect/", secondImage, array[3], array[4]);
            }
        }
        else if (this.activeUnit.side == 1) {
            if (this.effectSprites == null) {
                this.effectSprites = new Sprite[this.allyCount];
            }
            switch (this.targetType) {
            case 1:
            case 7: {
                this.effectSprites[0] = loadSprite(this.effectSprites[0], "battle/effect/", this.allyUnits[this.activeUnit.targetIndex].data.animImage, this.allyUnits[this.activeUnit.targetIndex].frameWidth, this.allyUnits[this.activeUnit.targetIndex].frameHeight);
                break;
            }
            case 2: {
                for (int i = 0; i < this.effectSprites.length; ++i) {
                    this.effectSprites[i] = loadSprite(this.effectSprites[i], "battle/effect/", this.allyUnits[i].data.animImage, this.allyUnits[i].frameWidth, this.allyUnits[i].frameHeight);
                }
                break;
            }
            }
        }
        // Every living monster gets fresh flash pixels in the record's tint; a tint of 0 keeps the
        // image colours.
        for (int j = 0; j < this.enemyCount; ++j) {
            if (!isDead(this.enemyUnits[j])) {
                this.monsterFlash[j] = this.loadMonsterPixels(this.enemyUnits[j], this.enemyUnits[j].data.imageName, array[8]);
            }
        }
        SpriteAnimator.getInstance().loadScript(this.effectId);
    }

    /**
     * Rebuilds skillList from the ally's skill ids, which are stored as decimal strings. pageCount
     * rounds up and is at least 1: 0 skills make 1 page, and 5 skills at 3 per page make 2. The
     * cursor goes back to the first entry.
     */
    private void loadSkillEntries(final int allyIndex) {
        final UnitData data = this.allyUnits[allyIndex].data;
        this.skillList.removeAllElements();
        final int size = data.getSkillIds().size();
        for (int i = 0; i < size; ++i) {
            final SkillData skillData = new SkillData(Integer.parseInt((String)data.getSkillIds().elementAt(i)));
            this.skillList.addElement(skillData);
        }
        this.skillCount = this.skillList.size();
        this.pageCount = (this.skillList.size() > 0) ? (this.skillList.size() / this.skillsPerPage) : 1;
        if (this.skillList.size() % this.skillsPerPage != 0) {
            ++this.pageCount;
        }
        this.listPage = 0;
        this.listIndex = 0;
    }

    /**
     * Rolls each target with battleLogic.attack and records the hit, critical and landed results
     * plus a damage entry per target. Kinds 1, 3 and 7 make one entry for the ally at targetIndex
     * and kind 5 one for the monster. Kinds 2 and 4 loop over allies, kind 2 laying out entries
     * only for living ones, and kind 6 hits every visible monster. With several targets
     * criticalHit keeps the last roll, and it chooses the digit sprite for every entry.
     */
    private void prepareTargets() {
        for (int i = 0; i < this.effectFlagArray.length; ++i) {
            this.effectFlagArray[i] = false;
            this.damageFlagArray[i] = false;
        }
        this.effectCount = 0;
        switch (this.targetType) {
        case 1:
        case 3:
        case 7: {
            this.battleLogic.attack(this.activeUnit, this.allyUnits[this.activeUnit.targetIndex]);
            this.effectFlagArray[this.effectCount] = this.battleLogic.hit;
            this.damageFlagArray[this.effectCount] = this.battleLogic.hit;
            this.criticalHit = this.battleLogic.critical;
            this.criticalFlagArray[this.effectCount] = this.battleLogic.landed;
            this.layoutDamageNumber(this.effectCount, this.battleLogic.damage, this.allyUnits[this.activeUnit.targetIndex].sprite, 0);
            this.effectCount = 1;
            break;
        }
        case 2:
        case 4: {
            for (int j = 0; j < this.allyCount; ++j) {
                this.battleLogic.attack(this.activeUnit, this.allyUnits[j]);
                this.effectFlagArray[j] = this.battleLogic.hit;
                this.damageFlagArray[this.effectCount] = this.battleLogic.hit;
                this.criticalHit = this.battleLogic.critical;
                this.criticalFlagArray[j] = this.battleLogic.landed;
                if ((this.targetType == 2) ? !isDead(this.allyUnits[j]) : (this.targetType == 4)) {
                    this.layoutDamageNumber(this.effectCount, this.battleLogic.damage, this.allyUnits[j].sprite, 0);
                    ++this.effectCount;
                }
            }
            break;
        }
        case 5: {
            this.battleLogic.attack(this.activeUnit, this.enemyUnits[this.activeUnit.targetIndex]);
            this.effectFlagArray[this.effectCount] = this.battleLogic.hit;
            this.damageFlagArray[this.effectCount] = this.battleLogic.hit;
            this.criticalHit = this.battleLogic.critical;
            this.criticalFlagArray[this.effectCount] = this.battleLogic.landed;
            this.layoutDamageNumber(this.effectCount, this.battleLogic.damage, this.enemyUnits[this.activeUnit.targetIndex].sprite, 1);
            this.effectCount = 1;
            break;
        }
        case 6: {
            for (int k = 0; k < this.enemyCount; ++k) {
                if (this.enemyUnits[k].sprite.isVisible()) {
                    this.battleLogic.attack(this.activeUnit, this.enemyUnits[k]);
                    this.effectFlagArray[k] = this.battleLogic.hit;
                    this.damageFlagArray[this.effectCount] = this.battleLogic.hit;
                    this.criticalHit = this.battleLogic.critical;
                    this.criticalFlagArray[k] = this.battleLogic.landed;
                    this.layoutDamageNumber(this.effectCount, this.battleLogic.damage, this.enemyUnits[k].sprite, 1);
                    ++this.effectCount;
                }
            }
            break;
        }
        }
        // Attacks show the attack text only on a critical hit, skills show their name, and items
        // keep the current message.
        if (this.activeUnit.actionType == 0) {
            if (!this.criticalHit) {
                return;
            }
            this.message = Strings.attackText();
        }
        else {
            if (this.activeUnit.actionType != 1) {
                return;
            }
            this.message = new SkillData(this.activeUnit.actionId).name;
        }
    }

    /**
     * Fills entry n with {value, x, y, digit count, frames left} and puts the digits of |value|
     * into digitBuffers[n], units first at index 1. x starts at the sprite's horizontal centre and
     * y at its top. A hit shows for 12 frames with one or two digits and 14 with three or four; a
     * miss gets 12. damageFlagArray[n] must be set before the call.
     */
    private void layoutDamageNumber(final int n, final int value, final Sprite sprite, final int side) {
        final int n4 = sprite.getX() + sprite.getWidth() / 2;
        final int n5 = sprite.getY();
        this.damageNumbers[n][0] = value;
        this.damageNumbers[n][1] = n4;
        this.damageNumbers[n][2] = n5;
        this.damageNumbers[n][3] = 0;
        int abs = Math.abs(value);
        do {
            ++this.damageNumbers[n][3];
            this.digitBuffers[n][this.damageNumbers[n][3]] = abs % 10;
            abs /= 10;
        } while (abs > 0);
        if (this.damageFlagArray[n]) {
            switch (this.damageNumbers[n][3]) {
            case 1: {
                this.damageNumbers[n][4] = 12;
                break;
            }
            case 2: {
                this.damageNumbers[n][4] = 12;
                break;
            }
            case 3:
            case 4: {
                this.damageNumbers[n][4] = 14;
                break;
            }
            }
        }
        else {
            this.damageNumbers[n][4] = 12;
        }
        // Shifts right by half the digit span at 7 px per digit: three digits move x by 21 / 2 =
        // 10. Ally numbers sit 15 px below the sprite top; monster numbers sit 10 px above it, or
        // 13 px on a critical hit.
        this.damageNumbers[n][1] += this.damageNumbers[n][3] * 7 / 2;
        if (side == 0) {
            this.damageNumbers[n][2] += 15;
        }
        else {
            if (side != 1) {
                return;
            }
            this.damageNumbers[n][2] -= (this.criticalHit ? 13 : 10);
        }
    }

    /**
     * Runs once per unit turn, after the action. StatBuff.getFlaggedValue is a percentage of max
     * HP taken at once: 10 of 200 max HP is 20. Such damage starts the showDamage pass with a
     * single entry, and because done is already true, that pass only refreshes status and starts a
     * fade for a monster it killed. Effects then expire against roundCount, and without damage the
     * status is refreshed right away.
     */
    private void applyTurnEffects(final BattleUnit battleUnit) {
        final int flaggedValue = StatBuff.getFlaggedValue(battleUnit.effects);
        if (flaggedValue != 0) {
            final int damage = battleUnit.getMaxHp() * flaggedValue / 100;
            battleUnit.data.hp -= damage;
            this.showDamage = true;
            this.effectCount = 1;
            this.effectFlagArray[0] = true;
            this.damageFlagArray[0] = true;
            this.criticalHit = false;
            this.layoutDamageNumber(0, damage, battleUnit.sprite, battleUnit.side);
        }
        StatBuff.expireEffects(battleUnit.effects, this.roundCount);
        if (flaggedValue == 0) {
            battleUnit.refreshStatus();
        }
    }

    private void loadBackground(final String fileName) {
        this.backgroundSprite = loadSprite(this.backgroundSprite, "battle/background/", fileName, 0, 0);
        this.backgroundSprite.setPosition(ResourceOffsets.backgroundX, ResourceOffsets.backgroundY);
    }

    /**
     * Team record: element 0 is the count followed by a {monster id, x, y} triple per monster,
     * element 1 the background image, element 2 the music file. Monster i's triple starts at index
     * 3i + 1, so the second monster reads indexes 4 to 6. loadUnitData stores the hit box on the
     * unit, and it is then shifted by the same base offsets as the position. Errors are printed
     * with the team id and count.
     */
    private void loadMonsters() {
        try {
            final Vector loadParty = PartyLoader.getInstance().loadParty(this.monsterTeamId);
            final int[] teamData = (int[])loadParty.elementAt(0);
            this.loadBackground((String)loadParty.elementAt(1));
            this.bgmName = (String)loadParty.elementAt(2);
            this.enemyCount = teamData[0];
            this.enemyUnits = new BattleUnit[this.enemyCount];
            for (int i = 0; i < this.enemyCount; ++i) {
                final int monsterId = teamData[i * 3 + 1];
                final int x = teamData[i * 3 + 2] + ResourceOffsets.baseA;
                final int y = teamData[i * 3 + 3] + ResourceOffsets.baseB;
                this.enemyUnits[i] = new BattleUnit();
                this.enemyUnits[i].side = 1;
                this.enemyUnits[i].data = loadUnitData(monsterId, this.enemyUnits[i]);
                this.enemyUnits[i].posX = x;
                this.enemyUnits[i].posY = y;
                final int[] hitBox = this.enemyUnits[i].hitBox;
                hitBox[0] += ResourceOffsets.baseA;
                hitBox[1] += ResourceOffsets.baseB;
                hitBox[2] += ResourceOffsets.baseA;
                hitBox[3] += ResourceOffsets.baseB;
                this.enemyUnits[i].hitBox = hitBox;
                this.enemyUnits[i].refreshStatus();
            }
        }
        catch (Exception ex) {
            System.out.println("iMonsterTeamNo = " + this.monsterTeamId);
            System.err.println("iMonsterCount = " + this.enemyCount);
            ex.printStackTrace();
        }
    }

    /**
     * Only members with inParty set join the battle. allyLayout covers 1 to 3 allies.
     * spriteData holds the frame width and height, then the hit box.
     */
    private void loadAllies() {
        final Vector members = AVGMidlet.midlet.partyManager.members;
        final Vector vector = new Vector();
        this.allyCount = 0;
        for (int i = 0; i < members.size(); ++i) {
            final UnitData data = (UnitData)members.elementAt(i);
            if (data.inParty) {
                vector.addElement(data);
            }
        }
        this.allyCount = vector.size();
        // Ally j reads its {x, y} from indexes 2j and 2j + 1 of the layout.
        final int[] layout = allyLayout(this.allyCount);
        this.allyUnits = new BattleUnit[this.allyCount];
        for (int j = 0; j < this.allyCount; ++j) {
            this.allyUnits[j] = new BattleUnit();
            this.allyUnits[j].data = (UnitData)vector.elementAt(j);
            final int[] spriteData = this.allyUnits[j].data.spriteData;
            this.allyUnits[j].side = 0;
            this.allyUnits[j].posX = layout[j * 2] + ResourceOffsets.baseA;
            this.allyUnits[j].posY = layout[j * 2 + 1] + ResourceOffsets.baseB;
            this.allyUnits[j].hitBox = new int[] { spriteData[2] + ResourceOffsets.baseA, spriteData[3] + ResourceOffsets.baseB, spriteData[4] + ResourceOffsets.baseA, spriteData[5] + ResourceOffsets.baseB };
            this.allyUnits[j].frameWidth = spriteData[0];
            this.allyUnits[j].frameHeight = spriteData[1];
            this.allyUnits[j].refreshStatus();
        }
    }

    private void playMusic(final String fileName, final int loopCount) {
        // Does nothing when AudioConfig.soundEnabled is false; otherwise any playing track is stopped
        // first.
        if (AudioConfig.soundEnabled) {
            this.stopMusic();
            try (final InputStream resourceAsStream = MIDletBridge.getResourceAsStream(this.getClass(), "/voice/battle/music/" + fileName)) {
                this.bgmPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
                this.bgmPlayer.prefetch();
                // A loop count of -1 plays until stopped, and 1 plays once. The stream is closed
                // once the player has started, or on an error.
                this.bgmPlayer.setLoopCount(loopCount);
                ((VolumeControl)this.bgmPlayer.getControl("VolumeControl")).setLevel(AudioConfig.getVolume());
                this.bgmPlayer.start();
            }
            catch (Exception ex) {
                System.err.println("load background music err " + fileName);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Player state 0 is Player.CLOSED, so a closed player is skipped. The player is closed and
     * dropped even when stop fails, so playMusic can build a new one.
     */
    private void stopMusic() {
        if (this.bgmPlayer != null && this.bgmPlayer.getState() != 0) {
            try {
                this.bgmPlayer.stop();
            }
            catch (final MediaException ex) {
                System.err.println("music of background is field in closeMusic()!");
                ex.printStackTrace();
            }
            this.bgmPlayer.close();
            this.bgmPlayer = null;
        }
    }

    public final void drawBackground() {
        this.backgroundSprite.paint(this.graphics);
    }

    public final void drawMessageBox() {
        this.msgBgSprite.setPosition(ResourceOffsets.messageCoords[0], ResourceOffsets.messageCoords[1]);
        this.msgBgSprite.paint(this.graphics);
    }

    /**
     * Sets message for the current menu: the active ally's prompt on the bar, a target description
     * in target mode, and the highlighted entry's description in the lists. Empty lists leave
     * message unchanged.
     */
    private void updateMessage() {
        switch (this.menuMode) {
        case 0: {
            this.message = this.allyUnits[this.activeIndex].data.displayName + Strings.actionSuffix();
            break;
        }
        case 1: {
            switch (this.targetType) {
            case 1:
            case 3: {
                // Kinds 1 and 3 name the ally under the cursor whatever its state; kind 7 always
                // names the acting ally.
                this.message = Strings.targetPrefix() + this.allyUnits[this.targetCursor].data.displayName;
                break;
            }
            case 2:
            case 4: {
                this.message = Strings.allTargets();
                break;
            }
            case 5: {
                this.message = this.enemyUnits[this.targetCursor].data.displayName;
                break;
            }
            case 6: {
                this.message = Strings.randomTarget();
                break;
            }
            case 7: {
                this.message = Strings.targetPrefix() + this.allyUnits[this.activeIndex].data.displayName;
                break;
            }
            }
            break;
        }
        case 2: {
            if (this.skillList.size() > 0) {
                this.message = ((SkillData)this.skillList.elementAt(this.skillList.size() - 1 - this.listIndex)).description;
                break;
            }
            break;
        }
        case 3: {
            if (this.usableItems.size() > 0) {
                this.message = ((ShopItem)this.usableItems.elementAt(this.itemSelectIndex)).description;
                break;
            }
            break;
        }
        }
    }

    /**
     * Draws only during command input. The finger marks the ally giving the command, with frame 1
     * in target mode, and frame 0 markers mark the targets. Ally markers sit 5 px left and 5 px
     * above the sprite top; monster markers sit 15 px above, and kind 6 marks only living visible
     * monsters.
     */
    private void drawUnitEffects() {
        if (this.screenState == 1) {
            switch (this.menuMode) {
            case 0:
            case 2:
            case 3: {
                this.drawFinger(this.allyUnits[this.activeIndex].sprite, false, 0, 0);
                break;
            }
            case 1: {
                this.drawFinger(this.allyUnits[this.activeIndex].sprite, true, 0, 0);
                switch (this.targetType) {
                case 1:
                case 3: {
                    this.drawFinger(this.allyUnits[this.targetCursor].sprite, false, -5, 5);
                    break;
                }
                case 2:
                case 4: {
                    for (int i = 0; i < this.allyCount; ++i) {
                        this.drawFinger(this.allyUnits[i].sprite, false, -5, 5);
                    }
                    break;
                }
                case 5: {
                    this.drawFinger(this.enemyUnits[this.targetCursor].sprite, false, 0, 15);
                    break;
                }
                case 6: {
                    for (int j = 0; j < this.enemyCount; ++j) {
                        if (!isDead(this.enemyUnits[j]) && this.enemyUnits[j].sprite.isVisible()) {
                            this.drawFinger(this.enemyUnits[j].sprite, false, 0, 15);
                        }
                    }
                    break;
                }
                case 7: {
                    this.drawFinger(this.allyUnits[this.activeIndex].sprite, false, -5, 5);
                    break;
                }
                }
                break;
            }
            }
        }
    }

    /**
     * Centres the finger over the sprite and then applies the offsets; y is offsetY pixels above
     * the sprite top. Example: sprite at x 100, 40 px wide, finger 15 px wide gives 100 + 25 / 2 =
     * 112.
     */
    private void drawFinger(final Sprite sprite, final boolean selected, final int offsetX, final int offsetY) {
        final int x = sprite.getX() + (sprite.getWidth() - this.fingerSprite.getWidth()) / 2 + offsetX;
        final int y = sprite.getY() - offsetY;
        this.fingerSprite.setFrame(selected ? 1 : 0);
        this.fingerSprite.setPosition(x, y);
        this.fingerSprite.paint(this.graphics);
    }

    /**
     * Bar and target prompts are centred. List descriptions scroll. In state 2 only the attack or
     * skill text shows during the effect, and the escape message during the 500 ms pause.
     */
    private void drawMessage() {
        if (this.screenState == 1) {
            this.drawMessageBox();
            this.graphics.setColor(16777215);
            switch (this.menuMode) {
            case 0:
            case 1: {
                this.graphics.drawString(this.message, ResourceOffsets.messageCoords[2], ResourceOffsets.messageCoords[3], 17);
                break;
            }
            case 2:
            case 3: {
                // Messages no longer than charsPerLine are centred. Longer ones start 80 px left
                // of centre at character scrollChar, shifted right by scrollOffset character
                // widths.
                final int length = this.message.length();
                if (length <= this.charsPerLine) {
                    this.graphics.drawString(this.message, ResourceOffsets.messageCoords[2], ResourceOffsets.messageCoords[3], 17);
                }
                else if (length - this.scrollChar >= this.charsPerLine) {
                    this.graphics.drawSubstring(this.message, this.scrollChar, this.charsPerLine - this.scrollOffset, ResourceOffsets.messageCoords[2] - 80 + this.scrollOffset * this.textWidth, ResourceOffsets.messageCoords[3], 20);
                }
                else if (this.scrollChar < length) {
                    this.graphics.drawSubstring(this.message, this.scrollChar, length - this.scrollChar - this.scrollOffset, ResourceOffsets.messageCoords[2] - 80 + this.scrollOffset * this.textWidth, ResourceOffsets.messageCoords[3], 20);
                }
                this.now = System.currentTimeMillis();
                final long elapsed = this.now - this.lastStepTime;
                // the scroll pauses longer before it starts from the beginning
                int delay = (this.scrollChar == 0 && this.scrollOffset == 0) ? 1700 : 0;
                delay += 300;
                // Each step waits 300 ms, or 2000 ms when the line is back at its start.
                // scrollOffset first counts down to 0, sliding the text in from the right; then
                // each step drops one more character from the left. Three steps after the last
                // character has gone, it restarts with scrollOffset at charsPerLine - 1. Example:
                // charsPerLine 13 and 20 characters restart when scrollChar reaches 23.
                if (elapsed > delay) {
                    this.lastStepTime = this.now;
                    if (--this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                        ++this.scrollChar;
                    }
                    if (this.scrollChar >= length + 3) {
                        this.scrollChar = 0;
                        this.scrollOffset = this.charsPerLine - 1;
                    }
                }
                break;
            }
            }
        }
        else if (this.screenState == 2) {
            // Attack text appears only on a critical hit, and a skill name only while the effect
            // is still playing, with effectFrames above 1.
            if (this.phase == 2) {
                if (this.activeUnit.actionType == 0) {
                    if (this.criticalHit && this.effectFrames > 1) {
                        this.drawMessageBox();
                        this.graphics.setColor(16764057);
                        this.graphics.drawString(this.message, ResourceOffsets.messageCoords[2], ResourceOffsets.messageCoords[3], 17);
                    }
                }
                else if (this.activeUnit.actionType == 1 && this.effectFrames > 1) {
                    this.drawMessageBox();
                    this.graphics.setColor(16776960);
                    this.graphics.drawString(this.message, ResourceOffsets.messageCoords[2], ResourceOffsets.messageCoords[3], 17);
                }
            }
            else if (this.phase == 5) {
                if (this.currentTime - this.animStartTime < 500L) {
                    this.drawMessageBox();
                    this.graphics.setColor(16777215);
                    this.graphics.drawString(this.message, ResourceOffsets.messageCoords[2], ResourceOffsets.messageCoords[3], 17);
                }
            }
        }
        else if (this.screenState == 3 || this.screenState == 4) {
            this.drawMessageBox();
            this.graphics.setColor(16777215);
            // Victory and game over show the message at scrollIndex while it is inside the list.
            if (this.dropMessages.size() > 0 && this.scrollIndex < this.dropMessages.size()) {
                this.graphics.drawString((String)this.dropMessages.elementAt(this.scrollIndex), ResourceOffsets.messageCoords[2], ResourceOffsets.messageCoords[3], 17);
            }
        }
    }

    /**
     * Draws ally n's slot in the status panel, slots 60 px apart: the body frame for its state,
     * right-aligned HP and MP numbers, 33 px bars and effect icons. The body sprite is loaded once
     * per ally in 54 x 18 frames. Icons with priority 0 or more overlap by half their width along
     * the slot, so with 15 px icons the third starts 15 px in.
     */
    private void drawUnit(final int n) {
        this.allyUnits[n].resetAnim();
        final UnitData data = this.allyUnits[n].data;
        final int n2 = n * 60;
        this.allyUnits[n].bodySprite = loadSprite(this.allyUnits[n].bodySprite, "battle/", data.bodyImage, 54, 18);
        // States 0, 1, 2 and 3 use body frames 0, 2, 3 and 1.
        switch (this.allyUnits[n].state) {
        case 0: {
            this.allyUnits[n].bodySprite.setFrame(0);
            break;
        }
        case 1: {
            this.allyUnits[n].bodySprite.setFrame(2);
            break;
        }
        case 2: {
            this.allyUnits[n].bodySprite.setFrame(3);
            break;
        }
        case 3: {
            this.allyUnits[n].bodySprite.setFrame(1);
            break;
        }
        }
        this.allyUnits[n].bodySprite.setPosition(ResourceOffsets.allyStatusCoords[0] + n2, ResourceOffsets.allyStatusCoords[1]);
        this.allyUnits[n].bodySprite.paint(this.graphics);
        this.statusBarSprite.setPosition(ResourceOffsets.allyStatusCoords[2] + n2, ResourceOffsets.allyStatusCoords[3]);
        this.statusBarSprite.paint(this.graphics);
        drawNumber(this.graphics, this.whiteNumberSmall, data.hp, ResourceOffsets.allyStatusCoords[4] + n2, ResourceOffsets.allyStatusCoords[5], -1, 24);
        drawBar(this.graphics, this.hpBarSprite, data.hp, this.allyUnits[n].getMaxHp(), ResourceOffsets.allyStatusCoords[8] + n2, ResourceOffsets.allyStatusCoords[9], 33);
        drawNumber(this.graphics, this.whiteNumberSmall, data.mp, ResourceOffsets.allyStatusCoords[10] + n2, ResourceOffsets.allyStatusCoords[11], -1, 24);
        drawBar(this.graphics, this.mpBarSprite, data.mp, this.allyUnits[n].getMaxMp(), ResourceOffsets.allyStatusCoords[14] + n2, ResourceOffsets.allyStatusCoords[15], 33);
        final Vector effects = this.allyUnits[n].effects;
        if (effects != null) {
            for (int i = 0; i < effects.size(); ++i) {
                final StatBuff statBuff = (StatBuff)effects.elementAt(i);
                if (statBuff != null && statBuff.priority >= 0) {
                    this.stateIconSprite.setFrame(statBuff.priority);
                    this.stateIconSprite.setPosition(ResourceOffsets.allyStatusCoords[0] + n2 + this.stateIconSprite.getWidth() * i / 2, ResourceOffsets.allyStatusCoords[1]);
                    this.stateIconSprite.paint(this.graphics);
                }
            }
        }
    }

    /**
     * Only ready allies animate; the others are painted on a frozen frame.
     */
    public final void drawAllyUnits() {
        for (int i = 0; i < this.allyCount; ++i) {
            if (canAct(this.allyUnits[i])) {
                this.allyUnits[i].sprite.nextFrame();
            }
            this.allyUnits[i].sprite.paint(this.graphics);
        }
    }

    /**
     * Monster sprites are painted first, then one effect icon per living visible monster. The icon
     * rotates through the monster's effects with statusFrame, and its y follows statusTick: with
     * frameHeight 40 it sits (20 + 15) / 4 = 8 px below posY at tick 15 and 5 px at tick 1.
     */
    public final void drawMonsterUnits() {
        for (int i = 0; i < this.enemyCount; ++i) {
            this.enemyUnits[i].sprite.paint(this.graphics);
        }
        for (int j = 0; j < this.enemyCount; ++j) {
            if (!isDead(this.enemyUnits[j]) && this.enemyUnits[j].sprite.isVisible()) {
                final Vector effects = this.enemyUnits[j].effects;
                if (effects != null && effects.size() > 0) {
                    final StatBuff statBuff = (StatBuff)effects.elementAt(this.statusFrame % effects.size());
                    if (statBuff != null && statBuff.priority >= 0) {
                        this.stateIconSprite.setFrame(statBuff.priority);
                        this.stateIconSprite.setPosition(this.enemyUnits[j].sprite.getX(), this.enemyUnits[j].posY + (this.enemyUnits[j].frameHeight / 2 + this.statusTick) / 4);
                        this.stateIconSprite.paint(this.graphics);
                    }
                }
            }
        }
    }

    /**
     * The command bar always shows. In state 2 the overlay covers it; in state 1 the highlight for
     * menuIndex sits 31 px further right per command, 62 px for the third.
     */
    public final void drawHud() {
        this.commandBottomSprite.setPosition(ResourceOffsets.commandBarCoords[0], ResourceOffsets.commandBarCoords[1]);
        this.commandBottomSprite.paint(this.graphics);
        if (this.screenState == 2) {
            this.graphics.drawRGB(this.commandBarPixels, 0, this.barWidth, ResourceOffsets.commandBarCoords[4], ResourceOffsets.commandBarCoords[5], this.barWidth, this.barHeight, true);
        }
        else if (this.screenState == 1) {
            this.commandSelectSprite.setFrame(this.menuIndex);
            this.commandSelectSprite.setPosition(ResourceOffsets.commandBarCoords[2] + this.menuIndex * 31, ResourceOffsets.commandBarCoords[3]);
            this.commandSelectSprite.paint(this.graphics);
        }
    }

    /**
     * Repaints the panel background and the MP cost label, then the current page when the ally has
     * skills.
     */
    private void drawSkillPanel() {
        this.stateBgSprite.setPosition(ResourceOffsets.statePanelX, ResourceOffsets.statePanelY);
        this.stateBgSprite.paint(this.graphics);
        this.mpCostSprite.setPosition(ResourceOffsets.mpCostX, ResourceOffsets.mpCostY);
        this.mpCostSprite.paint(this.graphics);
        if (this.skillList.size() > 0) {
            this.drawSkillPage(this.graphics, this.skillList, this.skillIconSprite, this.listIndex, this.listPage, this.skillsPerPage, this.pageCount, this.columnCount, 88, 19);
        }
    }

    /**
     * Draws one page of skills; the last page holds the remainder, so 5 skills at 3 per page show
     * 3 and then 2. Entry i sits in column i % columns and row i / columns, read from the end of
     * the vector as in selectSkill. The highlighted entry gets the glow, its MP cost and a
     * highlight colour, and a newly highlighted entry restarts the description scroll. Skills the
     * ally cannot afford are drawn in another colour, even when highlighted.
     */
    private void drawSkillPage(final Graphics graphics, final Vector entries, final Sprite iconSprite, final int selectedIndex, final int page, final int perPage, final int pageCount, final int columns, final int columnWidth, final int rowHeight) {
        if (entries.size() > 0) {
            final int entriesOnPage = (page == pageCount - 1) ? ((entries.size() % perPage != 0) ? (entries.size() % perPage) : perPage) : perPage;
            for (int i = 0; i < entriesOnPage; ++i) {
                final int index = page * perPage + i;
                final SkillData skillData = (SkillData)entries.elementAt(entries.size() - 1 - index);
                final int column = i % columns;
                final int row = i / columns;
                graphics.setColor(16777215);
                if (selectedIndex == index) {
                    graphics.drawRGB(this.overlayPixels, 0, this.glowWidth, column * columnWidth + ResourceOffsets.listCoords[0], row * rowHeight + ResourceOffsets.listCoords[1], this.glowWidth, this.glowHeight, true);
                    drawNumber(graphics, this.redNumberSprite, skillData.mpCost, ResourceOffsets.listCoords[6], ResourceOffsets.listCoords[7], -1, 24);
                    graphics.setColor(16763955);
                    if (this.lastSelected != selectedIndex) {
                        this.lastSelected = selectedIndex;
                        this.scrollChar = 0;
                        this.scrollOffset = 0;
                    }
                }
                iconSprite.setFrame(skillData.iconFrame);
                iconSprite.setPosition(ResourceOffsets.listCoords[2] + column * columnWidth, ResourceOffsets.listCoords[3] + row * rowHeight);
                iconSprite.paint(graphics);
                if (this.allyUnits[this.activeIndex].data.mp < skillData.mpCost) {
                    graphics.setColor(6710886);
                }
                graphics.drawString(skillData.name, ResourceOffsets.listCoords[4] + column * columnWidth, ResourceOffsets.listCoords[5] + row * rowHeight, 20);
            }
            if (page > 0) {
                this.arrowSprite.setFrame(0);
                this.arrowSprite.setPosition(ResourceOffsets.listArrowCoords[0], ResourceOffsets.listArrowCoords[1]);
                this.arrowSprite.paint(graphics);
            }
            if (page < pageCount - 1) {
                this.arrowSprite.setFrame(1);
                this.arrowSprite.setPosition(ResourceOffsets.listArrowCoords[2], ResourceOffsets.listArrowCoords[3]);
                this.arrowSprite.paint(graphics);
            }
        }
    }

    /**
     * Item counterpart of drawSkillPage. Items keep list order, and each shows its count
     * right-aligned, 20 px further right in a single column.
     */
    private void drawItemPage(final Graphics graphics, final Vector entries, final Sprite iconSprite, final int selectedIndex, final int page, final int perPage, final int pageCount, final int columns, final int columnWidth, final int rowHeight) {
        if (entries.size() > 0) {
            final int entriesOnPage = (page == pageCount - 1) ? ((entries.size() % perPage != 0) ? (entries.size() % perPage) : perPage) : perPage;
            for (int i = 0; i < entriesOnPage; ++i) {
                final int index = page * perPage + i;
                final int column = i % columns;
                final int row = i / columns;
                graphics.setColor(16777215);
                if (selectedIndex == index) {
                    graphics.drawRGB(this.overlayPixels, 0, this.glowWidth, column * columnWidth + ResourceOffsets.listCoords[0], row * rowHeight + ResourceOffsets.listCoords[1], this.glowWidth, this.glowHeight, true);
                    graphics.setColor(16763955);
                    if (this.lastSelected != selectedIndex) {
                        this.lastSelected = selectedIndex;
                        this.scrollChar = 0;
                        this.scrollOffset = 0;
                    }
                }
                // loadUsableItems keeps only kind 5, so every listed item uses the same icon
                // frame.
                iconSprite.setFrame(((ShopItem)entries.elementAt(index)).kind);
                iconSprite.setPosition(ResourceOffsets.listCoords[2] + column * columnWidth, ResourceOffsets.listCoords[3] + row * rowHeight);
                iconSprite.paint(graphics);
                graphics.drawString(((ShopItem)entries.elementAt(index)).name, ResourceOffsets.listCoords[4] + column * columnWidth, ResourceOffsets.listCoords[5] + row * rowHeight, 20);
                final int count = ((Integer)this.itemCounts.elementAt(index)).intValue();
                // itemCounts is parallel to the item list, so the same index gives the count.
                drawNumber(graphics, this.whiteNumberSmall, count, column * columnWidth + ResourceOffsets.listCoords[8] + ((columns == 1) ? 20 : 0), row * rowHeight + ResourceOffsets.listCoords[9], -1, 24);
            }
            if (page > 0) {
                this.arrowSprite.setFrame(0);
                this.arrowSprite.setPosition(ResourceOffsets.listArrowCoords[0], ResourceOffsets.listArrowCoords[1]);
                this.arrowSprite.paint(graphics);
            }
            if (page < pageCount - 1) {
                this.arrowSprite.setFrame(1);
                this.arrowSprite.setPosition(ResourceOffsets.listArrowCoords[2], ResourceOffsets.listArrowCoords[3]);
                this.arrowSprite.paint(graphics);
            }
        }
    }

    /**
     * Roll 1..100; at or under data.agility the monster takes action 3, the flee handled in
     * phase 0. Otherwise a weighted skill is chosen. Kind 1 picks from party (the player's
     * party), and kind 5 picks from the monster's own units.
     */
    private void decideAiAction(final BattleUnit[] units, final int index, final BattleUnit[] party) {
        final int roll = (random.nextInt() >>> 16) % 100 + 1;
        // Example: agility 30 flees on rolls 1 to 30, 30% of the monster's rounds.
        if (roll <= units[index].data.agility) {
            units[index].actionType = 3;
            return;
        }
        // Skill ids and weights are parallel vectors in the unit's data, and the weighted index
        // reads both.
        final int pickWeightedSkill = pickWeightedSkill(units[index].data);
        final SkillData skillData = new SkillData(Integer.parseInt((String)units[index].data.getSkillIds().elementAt(pickWeightedSkill)));
        units[index].actionId = skillData.id;
        switch (skillData.targetKind) {
        case 1: {
            units[index].targetIndex = pickTarget(party);
            break;
        }
        case 2:
        // Whole-side kinds need no particular target.
        case 6: {
            units[index].targetIndex = 0;
            break;
        }
        case 5: {
            units[index].targetIndex = pickTarget(units);
            break;
        }
        }
        // the first skill in the list is the plain attack
        units[index].actionType = (byte)((pickWeightedSkill == 0) ? 0 : 1);
    }

    /**
     * Picks an index with a chance proportional to its weight. Example: weights 50, 30 and 20 make
     * a total of 100, and a roll of 65 lies in [50, 80), picking 1. A zero total, including an
     * empty list, returns 0.
     */
    private static int pickWeightedSkill(final UnitData unitData) {
        final Vector skillWeights = unitData.getSkillWeights();
        int total = 0;
        for (int j = 0; j < skillWeights.size(); ++j) {
            total += ((Integer)skillWeights.elementAt(j)).intValue();
        }
        if (total != 0) {
            final int roll = (random.nextInt() >>> 16) % total;
            int k = 0;
            int upper = 0;
            int lower = 0;
            while (k < skillWeights.size()) {
                upper += ((Integer)skillWeights.elementAt(k)).intValue();
                if (lower <= roll && roll < upper) {
                    return k;
                }
                ++k;
                lower = upper;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Roll 1..100. Rolls 1-39 pick index roll % length without checking state. Rolls 40-69 pick the
     * most HP and 70-100 the least, comparing only units not in state 2 against index 0. Phase 0
     * moves a fallen target on before the action runs.
     */
    private static int pickTarget(final BattleUnit[] units) {
        int i = 0;
        final int roll = (random.nextInt() >>> 16) % 100 + 1;
        int target;
        if (roll < 40) {
            target = roll % units.length;
        }
        else if (roll >= 40 && roll < 70) {
            target = 0;
            for (; i < units.length; ++i) {
                if (units[i].state != 2 && units[i].data.hp > units[target].data.hp) {
                    target = i;
                }
            }
        }
        else {
            target = 0;
            for (; i < units.length; ++i) {
                if (units[i].state != 2 && units[i].data.hp < units[target].data.hp) {
                    target = i;
                }
            }
        }
        return target;
    }

    /**
     * Reads a unit record from /text/<id>: two UTF strings, 17 ints of stats and rewards, four hit
     * box ints, and three {skill id, weight} pairs where -1 marks an empty slot. Then come
     * DROP_SLOTS {item, rate, requirement} triples and a byte count of immune status ids followed
     * by that many ints. The read order must match the file exactly. A missing resource returns
     * null; a read error is printed and the fields read so far are returned.
     */
    public static UnitData loadUnitData(final int id, final BattleUnit battleUnit) {
        final InputStream resourceAsStream = MIDletBridge.getResourceAsStream(instance.getClass(), new StringBuffer().append("/text/").append(id).toString());
        UnitData data;
        if (resourceAsStream == null) {
            data = null;
        }
        else {
            final DataInputStream stream = new DataInputStream(resourceAsStream);
            data = new UnitData();
            data.id = id;
            try {
                data.id = id;
                data.imageName = stream.readUTF();
                data.displayName = stream.readUTF();
                data.level = stream.readInt();
                data.maxHp = stream.readInt();
                data.hp = stream.readInt();
                data.maxMp = stream.readInt();
                data.mp = stream.readInt();
                data.attack = stream.readInt();
                data.defense = stream.readInt();
                data.speed = stream.readInt();
                data.magic = stream.readInt();
                data.resistance = stream.readInt();
                data.accuracy = stream.readInt();
                data.evasion = stream.readInt();
                data.luck = stream.readInt();
                data.critical = stream.readInt();
                data.agility = stream.readInt();
                data.goldReward = stream.readInt();
                data.expReward = stream.readInt();
                final int[] hitBox = { stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt() };
                // The hit box goes onto the unit when one is passed; the caller adds the position
                // offsets.
                if (battleUnit != null) {
                    battleUnit.hitBox = hitBox;
                }
                int count = 0;
                for (int i = 0; i < 3; ++i) {
                    final int skill = stream.readInt();
                    final int weight = stream.readInt();
                    if (skill != -1) {
                        data.getSkillIds().addElement(String.valueOf(skill));
                        data.getSkillWeights().addElement(new Integer(weight));
                        // The first non-empty slot becomes defaultSkillId, the plain attack, at
                        // index 0 of the skill vectors.
                        if (count == 0) {
                            data.defaultSkillId = skill;
                        }
                        ++count;
                    }
                }
                // Drop arrays are allocated only if the data does not have them yet.
                if (data.itemIds == null) {
                    data.itemIds = new int[UnitData.DROP_SLOTS];
                }
                if (data.dropRates == null) {
                    data.dropRates = new int[UnitData.DROP_SLOTS];
                }
                if (data.dropRequirements == null) {
                    data.dropRequirements = new int[UnitData.DROP_SLOTS];
                }
                for (int j = 0; j < UnitData.DROP_SLOTS; ++j) {
                    data.itemIds[j] = stream.readInt();
                    data.dropRates[j] = stream.readInt();
                    data.dropRequirements[j] = stream.readInt();
                }
                // The count is a signed byte; 0 or negative leaves immuneStatusIds unset.
                final byte extraCount = stream.readByte();
                if (extraCount > 0) {
                    data.immuneStatusIds = new int[extraCount];
                    for (int k = 0; k < data.immuneStatusIds.length; ++k) {
                        data.immuneStatusIds[k] = stream.readInt();
                    }
                }
            }
            catch (IOException ex) {
                System.err.println("dis read int err!!");
                ex.printStackTrace();
            }
            try {
                stream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Builds the victory messages and hands out rewards. Only monsters in state 2 count, so a
     * monster that fled gives nothing.
     */
    private void processDrops() {
        if (this.dropMessages == null) {
            this.dropMessages = new Vector();
        }
        this.dropMessages.addElement(Strings.dropHeader());
        int expTotal = 0;
        int goldTotal = 0;
        for (int j = 0; j < this.enemyCount; ++j) {
            if (isDead(this.enemyUnits[j])) {
                for (int k = 0; k < UnitData.DROP_SLOTS; ++k) {
                    final int itemId = this.enemyUnits[j].data.itemIds[k];
                    final int dropRate = this.enemyUnits[j].data.dropRates[k];
                    // A requirement of 0 needs no flag; otherwise visitedFlags[requirement - 1]
                    // must be set. The roll runs 1 to 1000 and must be below dropRate, so a rate
                    // of 250 drops on 249 of 1000 rolls.
                    if (this.enemyUnits[j].data.dropRequirements[k] - 1 == -1 || GameScene.current.saveData.visitedFlags[this.enemyUnits[j].data.dropRequirements[k] - 1]) {
                        final int roll = (random.nextInt() >>> 16) % 1000 + 1;
                        System.out.println(new StringBuffer().append(this.enemyUnits[j].data.itemIds[k]).append(" 物品掉落率：").append(dropRate).append(" 本次開獎號碼：").append(roll).toString());
                        if (roll < dropRate) {
                            System.out.println(new StringBuffer().append(this.enemyUnits[j].data.itemIds[k]).append(" 有掉落！").toString());
                            this.dropMessages.addElement(new StringBuffer().append(Strings.dropPrefix()).append(ItemLookup.lookupItem(itemId).name).toString());
                            this.wallet.addItem(itemId, 1);
                        }
                    }
                }
                // Gold and experience are summed over the defeated monsters and reported even when
                // 0.
                goldTotal += this.enemyUnits[j].data.goldReward;
                expTotal += this.enemyUnits[j].data.expReward;
            }
        }
        this.dropMessages.addElement(new StringBuffer().append(Strings.dropPrefix()).append(Strings.goldLabel()).append(goldTotal).toString());
        this.dropMessages.addElement(new StringBuffer().append(Strings.dropPrefix()).append(Strings.expLabel()).append(expTotal).toString());
        for (int l = 0; l < this.allyCount; ++l) {
            // Only allies below maxLevel gain experience. Every ally then goes through
            // BattleCalculator.applyLevelUps, which can append messages.
            if (this.allyUnits[l].data.level < this.allyUnits[l].data.maxLevel) {
                this.allyUnits[l].data.exp = this.allyUnits[l].data.exp + expTotal;
            }
            BattleCalculator.applyLevelUps(this.allyUnits[l].data, this.dropMessages);
        }
        // The gold goes to the wallet's money.
        this.wallet.addGold(goldTotal);
        this.scrollIndex = 0;
    }

    /**
     * True when every ally is in state 2, and also when there are no allies.
     */
    private boolean allAlliesDefeated() {
        for (int i = 0; i < this.allyCount; ++i) {
            if (!isDead(this.allyUnits[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks sprite visibility alone, not unit state.
     */
    private boolean noEnemiesVisible() {
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.enemyUnits[i].sprite.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hands back the items that the allies before the active one reserved this round, before Run
     * or Auto replaces their actions.
     */
    private void returnReservedItems() {
        for (int i = 0; i < this.activeIndex; ++i) {
            if (canAct(this.allyUnits[i]) && !isDead(this.allyUnits[i]) && this.allyUnits[i].actionType == 2) {
                this.wallet.addItem(this.allyUnits[i].actionId, 1);
            }
        }
    }

    /**
     * A null unit counts as unable to act.
     */
    private static boolean canAct(final BattleUnit battleUnit) {
        return battleUnit != null && battleUnit.ready;
    }

    /**
     * State 2 is the fallen state tested throughout the battle.
     */
    private static boolean isDead(final BattleUnit battleUnit) {
        return battleUnit.state == 2;
    }

    /**
     * {x, y} per ally, relative to baseA and baseB. Party sizes other than 1 to 3 get null.
     */
    private static int[] allyLayout(final int count) {
        int[] array;
        switch (count) {
        case 1: {
            array = new int[] { 122, 55 };
            break;
        }
        case 2: {
            array = new int[] { 118, 33, 131, 78 };
            break;
        }
        case 3: {
            array = new int[] { 115, 34, 121, 60, 120, 85 };
            break;
        }
        default: {
            array = null;
            break;
        }
        }
        return array;
    }

    /**
     * Bounce table indexed by digitCount (0 for the miss and immune markers) and framesLeft
     * (frames left). Entry i is the height, in 3-px steps, of digit i + 1. A count or frame not listed
     * returns null and nothing is drawn that frame; counts above 4 always return null.
     */
    private static int[] frameOffsets(final int digitCount, final int framesLeft) {
        int[] array = null;
        switch (digitCount) {
        case 0: {
            switch (framesLeft) {
            case 1: {
                array = new int[] { 0 };
                break;
            }
            case 2: {
                array = new int[] { 0 };
                break;
            }
            case 3: {
                array = new int[] { 0 };
                break;
            }
            case 4: {
                array = new int[] { 1 };
                break;
            }
            case 5: {
                array = new int[] { 0 };
                break;
            }
            case 6: {
                array = new int[] { 1 };
                break;
            }
            case 7: {
                array = new int[] { 0 };
                break;
            }
            case 8: {
                array = new int[] { 1 };
                break;
            }
            case 9: {
                array = new int[] { 2 };
                break;
            }
            case 10: {
                array = new int[] { 1 };
                break;
            }
            case 11: {
                array = new int[] { 0 };
                break;
            }
            case 12: {
                array = new int[] { 0 };
                break;
            }
            }
            break;
        }
        case 1: {
            switch (framesLeft) {
            case 1: {
                array = new int[] { 0 };
                break;
            }
            case 2: {
                array = new int[] { 0 };
                break;
            }
            case 3: {
                array = new int[] { 0 };
                break;
            }
            case 4: {
                array = new int[] { 1 };
                break;
            }
            case 5: {
                array = new int[] { 0 };
                break;
            }
            case 6: {
                array = new int[] { 1 };
                break;
            }
            case 7: {
                array = new int[] { 0 };
                break;
            }
            case 8: {
                array = new int[] { 1 };
                break;
            }
            case 9: {
                array = new int[] { 2 };
                break;
            }
            case 10: {
                array = new int[] { 1 };
                break;
            }
            case 11: {
                array = new int[] { 0 };
                break;
            }
            }
            break;
        }
        // Example: two digits at 9 frames left give {3, 2}; drawDamageNumbers multiplies by 3,
        // raising the units digit 9 px and the tens digit 6 px.
        case 2: {
            switch (framesLeft) {
            case 1: {
                array = new int[] { 0, 0 };
                break;
            }
            case 2: {
                array = new int[] { 0, 0 };
                break;
            }
            case 3: {
                array = new int[] { 0, 0 };
                break;
            }
            case 4: {
                array = new int[] { 0, 0 };
                break;
            }
            case 5: {
                array = new int[] { 1, 0 };
                break;
            }
            case 6: {
                array = new int[] { 0, 1 };
                break;
            }
            case 7: {
                array = new int[] { 1, 0 };
                break;
            }
            case 8: {
                array = new int[] { 2, 1 };
                break;
            }
            case 9: {
                array = new int[] { 3, 2 };
                break;
            }
            case 10: {
                array = new int[] { 2, 3 };
                break;
            }
            case 11: {
                array = new int[] { 1, 2 };
                break;
            }
            case 12: {
                array = new int[] { 0, 1 };
                break;
            }
            }
            break;
        }
        case 3: {
            switch (framesLeft) {
            case 1: {
                array = new int[] { 0, 0, 0 };
                break;
            }
            case 2: {
                array = new int[] { 0, 0, 0 };
                break;
            }
            case 3: {
                array = new int[] { 0, 0, 0 };
                break;
            }
            case 4: {
                array = new int[] { 0, 0, 0 };
                break;
            }
            case 5: {
                array = new int[] { 1, 0, 0 };
                break;
            }
            case 6: {
                array = new int[] { 0, 1, 0 };
                break;
            }
            case 7: {
                array = new int[] { 1, 0, 1 };
                break;
            }
            case 8: {
                array = new int[] { 0, 1, 0 };
                break;
            }
            case 9: {
                array = new int[] { 1, 0, 1 };
                break;
            }
            case 10: {
                array = new int[] { 2, 1, 0 };
                break;
            }
            case 11: {
                array = new int[] { 3, 2, 1 };
                break;
            }
            case 12: {
                array = new int[] { 2, 3, 2 };
                break;
            }
            case 13: {
                array = new int[] { 1, 2, 3 };
                break;
            }
            case 14: {
                array = new int[] { 0, 1, 2 };
                break;
            }
            }
            break;
        }
        case 4: {
            switch (framesLeft) {
            case 1: {
                array = new int[] { 0, 0, 0, 0 };
                break;
            }
            case 2: {
                array = new int[] { 0, 0, 0, 0 };
                break;
            }
            case 3: {
                array = new int[] { 0, 0, 0, 0 };
                break;
            }
            case 4: {
                array = new int[] { 0, 0, 0, 0 };
                break;
            }
            case 5: {
                array = new int[] { 1, 0, 0, 0 };
                break;
            }
            case 6: {
                array = new int[] { 0, 1, 0, 0 };
                break;
            }
            case 7: {
                array = new int[] { 1, 0, 1, 0 };
                break;
            }
            case 8: {
                array = new int[] { 0, 1, 0, 1 };
                break;
            }
            case 9: {
                array = new int[] { 1, 0, 1, 0 };
                break;
            }
            case 10: {
                array = new int[] { 2, 1, 0, 1 };
                break;
            }
            case 11: {
                array = new int[] { 3, 2, 1, 0 };
                break;
            }
            case 12: {
                array = new int[] { 2, 3, 2, 1 };
                break;
            }
            case 13: {
                array = new int[] { 1, 2, 3, 2 };
                break;
            }
            case 14: {
                array = new int[] { 0, 1, 2, 3 };
                break;
            }
            }
            break;
        }
        }
        return array;
    }

    /**
     * Loads /images/<folder><fileName> only when sprite is null; otherwise it returns the sprite unchanged,
     * so callers clear a field to force a reload. A frame size of 0 x 0 uses the whole image as
     * one frame. A load failure returns null.
     */
    public static Sprite loadSprite(Sprite sprite, final String folder, final String fileName, final int frameWidth, final int frameHeight) {
        if (sprite == null) {
            final StringBuffer sb = new StringBuffer();
            sb.append("/images/");
            sb.append(folder);
            sb.append(fileName);
            try {
                if (frameWidth == 0 && frameHeight == 0) {
                    sprite = new Sprite(Image.createImage(sb.toString()));
                }
                else {
                    sprite = new Sprite(Image.createImage(sb.toString()), frameWidth, frameHeight);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                sprite = null;
            }
        }
        return sprite;
    }

    /**
     * Draws the decimal digits of number, one sprite frame per digit, so frames 0-9 must be the digits
     * in order. Digits are spaced by sprite width plus spacing.
     */
    private static void drawNumber(final Graphics graphics, final Sprite sprite, final int number, final int x, final int y, final int spacing, final int anchor) {
        int digitCount = 0;
        int rest = number;
        // Counts digits by repeated division, so 0 still counts as one digit.
        do {
            ++digitCount;
            rest /= 10;
        } while (rest != 0);
        int left = x;
        int top = y;
        // anchor uses the Graphics anchor values: 17 HCENTER|TOP, 24 RIGHT|TOP, 6 VCENTER|LEFT, 40
        // RIGHT|BOTTOM, 36 LEFT|BOTTOM, 33 HCENTER|BOTTOM, 10 RIGHT|VCENTER, 3 HCENTER|VCENTER;
        // anything else is treated as LEFT|TOP. Example: 123 with 7-px digits, spacing -1 and anchor 24
        // starts 6 * 3 = 18 px left of x.
        switch (anchor) {
        case 17: {
            left -= (sprite.getWidth() + spacing) * digitCount / 2;
            break;
        }
        case 24: {
            left -= (sprite.getWidth() + spacing) * digitCount;
            break;
        }
        case 6: {
            top -= sprite.getHeight() / 2;
            break;
        }
        case 40: {
            left -= (sprite.getWidth() + spacing) * digitCount;
            top -= sprite.getHeight();
            break;
        }
        case 36: {
            top -= sprite.getHeight();
            break;
        }
        case 33: {
            left -= (sprite.getWidth() + spacing) * digitCount / 2;
            top -= sprite.getHeight();
            break;
        }
        case 10: {
            left -= (sprite.getWidth() + spacing) * digitCount;
            top -= sprite.getHeight() / 2;
            break;
        }
        case 3: {
            left -= (sprite.getWidth() + spacing) * digitCount / 2;
            top -= sprite.getHeight() / 2;
            break;
        }
        }
        final String value = String.valueOf(number);
        final int length = value.length();
        for (int i = 0; i < length; ++i) {
            final int digit = Integer.valueOf(value.substring(i, i + 1));
            sprite.setFrame(digit);
            sprite.setPosition((sprite.getWidth() + spacing) * i + left, top);
            sprite.paint(graphics);
        }
    }

    /**
     * Fills value out of max as a bar of up to width pixels, one sprite paint per pixel: frame 0 at the
     * left end, 2 at the right and 1 between. Scaling by 10000 keeps integer precision: 50 of 200
     * at width 33 is 50 * 10000 / 200 = 2500, then 2500 * 33 / 10000 = 8 px. max must not be 0.
     */
    private static void drawBar(final Graphics graphics, final Sprite sprite, final int value, final int max, final int x, final int y, final int width) {
        final int fillWidth = value * 10000 / max * width / 10000;
        // A value of 0 draws nothing, and a 1 px bar shows only the left-end frame.
        if (value != 0) {
            for (int i = x; i < fillWidth + x; ++i) {
                sprite.setFrame((i == x) ? 0 : ((i == fillWidth + x - 1) ? 2 : 1));
                sprite.setPosition(i, y);
                sprite.paint(graphics);
            }
        }
    }

    /**
     * ARGB buffer of width x height entries, all set to color, for drawRGB with alpha processing.
     */
    private static int[] createFilledPixels(final int width, final int height, final int color) {
        final int[] array = new int[width * height];
        for (int i = 0; i < array.length; ++i) {
            array[i] = color;
        }
        return array;
    }

    /**
     * Paints every pixel with nonzero alpha in colour argb, alpha included; transparent pixels stay
     * transparent.
     */
    private static int[] setAllPixels(final int[] pixels, final int argb) {
        for (int i = 0; i < pixels.length; ++i) {
            if (pixels[i] >>> 24 != 0) {
                pixels[i] = argb;
            }
        }
        return pixels;
    }

    /**
     * Lowers each visible pixel's alpha by amount, clamped at 0, keeping its RGB. Called once per frame
     * with 50, alpha 255 goes 205, 155, 105, 55, 5.
     */
    public static int[] fadeAlpha(final int[] pixels, final int amount) {
        for (int i = 0; i < pixels.length; ++i) {
            final int alpha = pixels[i] >>> 24;
            if (alpha != 0) {
                int newAlpha = alpha - amount;
                if (newAlpha < 0) {
                    newAlpha = 0;
                }
                pixels[i] = (newAlpha << 24 | (pixels[i] & 0xFFFFFF));
            }
        }
        return pixels;
    }

    /**
     * Same cumulative-weight pick as pickWeightedSkill over teamWeights, returning the pool id at
     * that index: weights 3 and 1 make a total of 4, and a roll of 3 picks the second id. A
     * single-entry pool skips the weights, and a zero total falls back to the first id.
     */
    private int pickTeamId() {
        if (this.teamIdPool.length == 1) {
            return this.teamIdPool[0];
        }
        int total = 0;
        for (int i = 0; i < this.teamWeights.length; ++i) {
            total += this.teamWeights[i];
        }
        if (total != 0) {
            final int roll = (random.nextInt() >>> 16) % total;
            int j = 0;
            int upper = 0;
            int lower = 0;
            while (j < this.teamWeights.length) {
                upper += this.teamWeights[j];
                if (lower <= roll && roll < upper) {
                    return this.teamIdPool[j];
                }
                ++j;
                lower = upper;
            }
            return this.teamIdPool[0];
        }
        return this.teamIdPool[0];
    }

    /**
     * Draws one damage entry with the bounce from frameOffsets; frames the table does not list
     * draw nothing. Values of 0 or more use white digits and negative values green, and a critical
     * hit switches to the large digits. Digits are drawn from digits[count] down, digit i
     * right-aligned width * i px left of x. Example with 7 px digits, two digits and x 100: the
     * tens digit spans 79 to 86 and the units digit 86 to 93.
     */
    private void drawDamageNumbers(final int[] entry, final int[] digits) {
        Sprite sprite = null;
        if (entry[0] >= 0) {
            sprite = this.whiteNumberMedium;
        }
        else if (entry[0] < 0) {
            sprite = this.greenNumberMedium;
        }
        if (this.criticalHit) {
            sprite = this.whiteNumberLarge;
        }
        final int[] offsets = frameOffsets(entry[3], entry[4]);
        if (offsets != null) {
            for (int i = entry[3]; i >= 1; --i) {
                final int width = sprite.getWidth() * i;
                drawNumber(this.graphics, sprite, digits[i], entry[1] - width, entry[2] - offsets[i - 1] * 3, 0, 24);
            }
        }
    }

    /**
     * The miss marker is centred on the entry's x and bounces by the digit-count 0 row.
     */
    private void drawMissEffect(final int[] entry) {
        final int[] offsets = frameOffsets(0, entry[4]);
        if (offsets != null) {
            this.missSprite.setPosition(entry[1] - this.missSprite.getWidth() / 2, entry[2] - offsets[0] * 3);
            this.missSprite.paint(this.graphics);
        }
    }

    /**
     * Same placement and bounce as the miss marker, for the immune marker.
     */
    private void drawImmuneEffect(final int[] entry) {
        final int[] offsets = frameOffsets(0, entry[4]);
        if (offsets != null) {
            this.immuneSprite.setPosition(entry[1] - this.immuneSprite.getWidth() / 2, entry[2] - offsets[0] * 3);
            this.immuneSprite.paint(this.graphics);
        }
    }

    /**
     * Effect and number layer for state 2. While effectFrames is above 0, an ally's action plays
     * through SpriteAnimator.render with the second sprite, and a monster's through renderGroup
     * with the per-ally sprites. Each entry up to effectCount draws digits where damageFlagArray
     * is set and the miss marker otherwise. A fading monster's pixels lose 50 alpha per frame in
     * place in monsterFlash and are drawn at its sprite position and size.
     */
    private void drawMonsterEffects() {
        if (this.screenState == 2) {
            if (this.sideIndex == 0) {
                if (this.effectFrames > 0) {
                    SpriteAnimator.getInstance().render(this.graphics, this.effectId, this.effectFrames, this.turnOrder[this.turnIndex][1], this.activeUnit.targetIndex, this.allyUnits, this.enemyUnits, this.effectSprite2, this.effectSprite, this.monsterFlash, this.effectFlagArray);
                }
            }
            else if (this.sideIndex == 1 && this.effectFrames > 0) {
                SpriteAnimator.getInstance().renderGroup(this.graphics, this.effectFrames, this.turnOrder[this.turnIndex][1], this.activeUnit.targetIndex, this.allyUnits, this.enemyUnits, this.effectSprites, this.effectSprite, this.monsterFlash, this.effectFlagArray);
            }
            if (this.showDamage) {
                for (int i = 0; i < this.effectCount; ++i) {
                    if (this.damageFlagArray[i]) {
                        this.drawDamageNumbers(this.damageNumbers[i], this.digitBuffers[i]);
                    }
                    else {
                        this.drawMissEffect(this.damageNumbers[i]);
                    }
                }
            }
            if (this.showImmune) {
                for (int j = 0; j < this.effectCount; ++j) {
                    if (this.immuneFlagArray[j]) {
                        this.drawImmuneEffect(this.damageNumbers[j]);
                    }
                }
            }
            for (int k = 0; k < this.enemyCount; ++k) {
                if (this.fadeFlagArray[k]) {
                    this.monsterFlash[k] = fadeAlpha(this.monsterFlash[k], 50);
                    this.graphics.drawRGB(this.monsterFlash[k], 0, this.enemyUnits[k].sprite.getWidth(), this.enemyUnits[k].sprite.getX(), this.enemyUnits[k].sprite.getY(), this.enemyUnits[k].sprite.getWidth(), this.enemyUnits[k].sprite.getHeight(), true);
                }
            }
        }
    }

    /**
     * Returns the ARGB pixels of the monster image for fades and flashes. Opaque white (-1)
     * becomes fully transparent (alpha 0). With SaveData.flagThree set, the array stored on the
     * unit is reused.
     */
    public final int[] loadMonsterPixels(final BattleUnit battleUnit, final String imageName, final int tint) {
        Image image = null;
        int[] pixels;
        if (SaveData.flagThree && battleUnit.pixels != null) {
            pixels = battleUnit.pixels;
        }
        else {
            try {
                image = Image.createImage("/images/battle/monster/" + imageName);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            battleUnit.pixels = new int[image.getHeight() * image.getWidth()];
            image.getRGB(battleUnit.pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            for (int i = 0; i < battleUnit.pixels.length; ++i) {
                if (battleUnit.pixels[i] == -1) {
                    battleUnit.pixels[i] = 16777215;
                }
            }
            // A nonzero tint overwrites the unit's stored array in place, so with flagThree later
            // calls reuse the tinted pixels. fadeAlpha also changes the returned array in place.
            pixels = ((tint == 0) ? battleUnit.pixels : setAllPixels(battleUnit.pixels, tint));
        }
        return pixels;
    }
}
