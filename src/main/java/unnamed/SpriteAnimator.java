/*
 * Plays short sprite animations for battle units by interpreting opcode arrays loaded as
 * resources. loadScript fills the shared record table and a mode word. render (modes 0–7, plus a
 * built-in step sequence) and renderGroup (modes 16–23) then pick one interpreter by that mode and
 * run the record named by their id. Every interpreter reads and writes the same static scratch
 * point posX/posY, and the group interpreters also use the per-target anchor slots, so a placing
 * opcode sees whatever the last anchor, arc or absolute-position opcode left there. loadScript
 * must run before either render call, and one load is shared by every caller.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.MIDletBridge;

// script-driven sprite animator.
// loads opcode scripts from resources, keeps temporary anchor coordinates,
// and dispatches each opcode to draw, move or show sprites.
public final class SpriteAnimator {

    /**
     * Scratch point shared by all interpreters. computeArc, computeAnchor and opcode 12 write it;
     * opcodes 5 and 13 and playStep read it.
     */
    private static int posX;
    private static int posY;
    /**
     * Interpreter selector, read as the second short of a script resource or set to 0 for the
     * built-in sequence. render acts on 0–7 and renderGroup on 16–23; any other value draws
     * nothing.
     */
    private static int mode;
    /**
     * Records indexed 1 to the record count. loadScript never fills slot 0, and a record whose op
     * count was zero or negative stays null. The table is set to null at the start of every load.
     */
    public static int[][] script = null;
    /**
     * Created lazily by getInstance. Every field is static, so all instances share one script
     * table and one scratch point.
     */
    public static SpriteAnimator instance = null;
    /**
     * Per-target anchor slots, filled by computeAnchors and read by drawActors at the same index,
     * so a group can hold at most six units.
     */
    private static int[] anchorXs = new int[6];
    private static int[] anchorYs = new int[6];

    public static SpriteAnimator getInstance() {
        if (instance == null) {
            instance = new SpriteAnimator();
        }
        return instance;
    }

    /**
     * Blends a start point taken from `from` with the top-left of `to`: the start is weighted by
     * (1-t)², `to` by t² and midX by (1-t)t, and a lift term divided by steps is subtracted on Y.
     * Results are truncated into posX/posY. At t=0 it gives the start point and at t=1 exactly
     * to's position. Example: from at (10,50) sized 30×20, to at (100,40) with height 10, t=0.5,
     * steps 3: start (30,60), midX 130, lift 9, posX 65, posY 24.
     */
    private static void computeArc(double t, Sprite from, Sprite to, int steps) {
        // The start X sits two thirds of the way across from's width. The start Y puts to's bottom
        // level with from's bottom.
        int ctrlX = from.getX() + (from.getWidth() * 2) / 3;
        int ctrlY = from.getY() + from.getHeight() - to.getHeight();
        int midX = to.getX() + ctrlX;
        // The lift grows with the sum of both Y positions, and integer division drops the
        // remainder.
        int arcHeight = (from.getY() + to.getY()) / 10;
        posX = (int) ((1.0 - t) * (1.0 - t) * ctrlX + t * t * to.getX() + (1.0 - t) * t * midX);
        posY = (int) (ctrlY * ((1.0 - t) * (1.0 - t)) + t * t * to.getY() - ((1.0 - t) * t * arcHeight) / steps);
    }

    /**
     * Writes only posX/posY; nothing moves or draws until opcode 5 or 13 reads the point. Example:
     * target at (40,20), hitBoxPair 1 with coord(2)=8 and coord(3)=5, source anchors (6,4): posX
     * 42, posY 21.
     */
    private static void computeAnchor(BattleUnit source, BattleUnit target) {
        // Subtracts the source's anchor(0)/anchor(1) offsets from the target's coordinate pair
        // picked by source.hitBoxPair. Pair k is coord(2k), coord(2k+1).
        posX = target.posX + target.coord(source.hitBoxPair * 2) - source.anchor(0);
        posY = target.posY + target.coord(source.hitBoxPair * 2 + 1) - source.anchor(1);
    }

    /**
     * Uses the same arithmetic as computeAnchor, but writes one slot per target index and leaves
     * posX/posY untouched. Slots past targets.length keep their values from earlier calls.
     */
    private static void computeAnchors(BattleUnit source, BattleUnit[] targets) {
        for (int idx = 0; idx < targets.length; idx++) {
            anchorXs[idx] = targets[idx].posX + targets[idx].coord(source.hitBoxPair * 2) - source.anchor(0);
            anchorYs[idx] = targets[idx].posY + targets[idx].coord(source.hitBoxPair * 2 + 1) - source.anchor(1);
        }
    }

    /**
     * Interpreter for renderGroup mode 18. Operands follow their opcode inline, and with no step
     * after the switch each case moves pc past its own operands; an unlisted value is skipped as
     * one word. 1 anchors unitA on unitB; 5 draws part's frame at the scratch point; 12 sets the
     * point; 13 places part there; 15 moves pivot; 16 moves pivot and stamps buffer.
     */
    private void runPairScript(Graphics graphics, int scriptId, Sprite pivot, BattleUnit unitA, BattleUnit unitB, Sprite part, int[] buffer) {
        // A record must hold every operand of its last opcode, since operands are read at pc+1 and
        // pc+2 with no length check.
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    computeAnchor(unitA, unitB);
                    break;
                case 5:
                    drawFrame(graphics, part, script[scriptId][pc + 1], posX, posY);
                    pc++;
                    break;
                case 12:
                    // Operands are offsets from the ResourceOffsets bases. Example: operands 10
                    // and -4 with bases 20 and 30 give the point (30,26).
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    break;
                case 13:
                    part.setPosition(posX, posY);
                    break;
                case 15:
                    pivot.move(script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    break;
                case 16:
                    drawSpriteBuffer(graphics, true, buffer, pivot, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    break;
            }
        }
    }

    /**
     * Mode 16 interpreter. A case ending in break gets one more pc++ after the switch, which
     * consumes its single operand. continue skips that step, so it is used by opcodes with no
     * operands and by those that move pc themselves. Beyond the pair opcodes it adds 17 (show or
     * hide part and paint it when flag is set), 19 (copy part's position to shadow) and 21 (paint
     * a frame of shadow in place when flag is set).
     */
    private void runPairSpriteScript(Graphics graphics, int scriptId, Sprite pivot, BattleUnit unitA, Sprite part,
            BattleUnit unitB, Sprite shadow, Sprite overlay, boolean flag, int[] buffer) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    computeAnchor(unitA, unitB);
                    continue;
                case 5:
                    // Paints at whatever point the last 1 or 12 left, which may come from an
                    // earlier call if this record has not set it yet.
                    drawFrame(graphics, overlay, script[scriptId][pc + 1], posX, posY);
                    break;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    continue;
                case 13:
                    overlay.setPosition(posX, posY);
                    continue;
                case 15:
                    pivot.move(script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 16:
                    drawSpriteBuffer(graphics, true, buffer, pivot, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 17:
                    drawVisibility(graphics, part, flag, script[scriptId][pc + 1] != 0);
                    break;
                case 19:
                    shadow.setPosition(part.getX(), part.getY());
                    continue;
                case 21:
                    drawFrameIf(graphics, shadow, flag, script[scriptId][pc + 1]);
                    break;
                // An unknown opcode is taken as one word with no operands.
                default:
                    continue;
            }
            // Reached only through break, that is after a one-operand opcode, so this skips that
            // operand.
            pc++;
        }
    }

    /**
     * Mode 19 interpreter. It keeps runPairScript's opcodes and pc handling, but 1 fills one
     * anchor slot per unit instead of the single point, and 6 draws part's given frame at every
     * slot.
     */
    private void runGroupScript(Graphics graphics, int scriptId, Sprite pivot, BattleUnit unitA, BattleUnit[] units, Sprite part, int[] buffer) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    computeAnchors(unitA, units);
                    break;
                case 6:
                    // drawActors reads the anchor slots, so opcode 1 must come earlier in the
                    // record or slots from an earlier call are used.
                    drawActors(graphics, units, part, script[scriptId][pc + 1]);
                    pc++;
                    break;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    break;
                case 13:
                    part.setPosition(posX, posY);
                    break;
                case 15:
                    pivot.move(script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    break;
                case 16:
                    drawSpriteBuffer(graphics, true, buffer, pivot, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    break;
            }
        }
    }

    /**
     * Mode 17 interpreter: the group form of runPairSpriteScript. 18 shows or hides and paints
     * each unit's sprite whose flag is set. 20 moves each shadow onto its unit's sprite. 22 paints
     * a frame of each flagged shadow. 18 and 22 skip units in state 2.
     */
    private void runGroupSpritesScript(Graphics graphics, int scriptId, Sprite pivot, BattleUnit unitA, BattleUnit[] units, Sprite[] shadows, Sprite part, boolean[] flags, int[] buffer) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    computeAnchors(unitA, units);
                    continue;
                case 6:
                    drawActors(graphics, units, part, script[scriptId][pc + 1]);
                    break;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    continue;
                case 13:
                    part.setPosition(posX, posY);
                    continue;
                case 15:
                    pivot.move(script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 16:
                    drawSpriteBuffer(graphics, true, buffer, pivot, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 18:
                    drawActorsVisible(graphics, units, flags, script[scriptId][pc + 1] != 0);
                    break;
                case 20:
                    // Shadows are matched to units by index, so shadows must be at least as long
                    // as units.
                    for (int k = 0; k < units.length; k++) {
                        shadows[k].setPosition(units[k].sprite.getX(), units[k].sprite.getY());
                    }
                    continue;
                case 22:
                    drawSpriteArray(graphics, units, shadows, flags, script[scriptId][pc + 1]);
                    break;
                default:
                    continue;
            }
            pc++;
        }
    }

    /**
     * Mode 2 interpreter. 1 anchors unitA on unitB and, when part is present, snaps part to pivot.
     * 2 sets pivot's visibility from its operand and paints it; 3 sets part's frame; 4 paints
     * part; 5 and 13 draw or place shadow at the scratch point. There is no 12 here, so that point
     * comes from opcode 1.
     */
    private void runLinkedScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, BattleUnit unitA, BattleUnit unitB, Sprite shadow) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    computeAnchor(unitA, unitB);
                    // The null check covers only this snap; records run with a null part must not
                    // use 3 or 4.
                    if (part != null) {
                        part.setPosition(pivot.getX(), pivot.getY());
                    }
                    continue;
                case 2:
                    pivot.setVisible(script[scriptId][pc + 1] != 0);
                    // Steps over the visibility operand before painting. A hidden sprite paints
                    // nothing, so an operand of 0 just hides pivot.
                    pc++;
                    pivot.paint(graphics);
                    continue;
                case 3:
                    part.setFrame(script[scriptId][pc + 1]);
                    break;
                case 4:
                    part.paint(graphics);
                    continue;
                case 5:
                    drawFrame(graphics, shadow, script[scriptId][pc + 1], posX, posY);
                    break;
                case 13:
                    shadow.setPosition(posX, posY);
                    continue;
                default:
                    continue;
            }
            pc++;
        }
    }

    /**
     * Used by render for mode 0 when a script resource was loaded. It extends runLinkedScript with
     * 7 and 8, which move shadow by two operands when flag is set; 7 also stamps buffer at
     * shadow's new spot. Overlay takes shadow's role for 5 and 13.
     */
    private void runLinkedSpriteScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, BattleUnit unitA, Sprite shadow, BattleUnit unitB, Sprite overlay, int[] buffer, boolean flag) {
        for (int pc = 0; pc < script[scriptId].length; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    computeAnchor(unitA, unitB);
                    if (part != null) {
                        part.setPosition(pivot.getX(), pivot.getY());
                    }
                    continue;
                case 2:
                    pivot.setVisible(script[scriptId][pc + 1] != 0);
                    pc++;
                    pivot.paint(graphics);
                    continue;
                case 3:
                    part.setFrame(script[scriptId][pc + 1]);
                    break;
                case 4:
                    part.paint(graphics);
                    continue;
                case 5:
                    drawFrame(graphics, overlay, script[scriptId][pc + 1], posX, posY);
                    break;
                case 7:
                    // drawSpriteBuffer moves before it stamps, so the pixels land at the moved
                    // position.
                    drawSpriteBuffer(graphics, flag, buffer, shadow, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 8:
                    drawSpriteBuffer(graphics, flag, null, shadow, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 13:
                    overlay.setPosition(posX, posY);
                    continue;
                default:
                    continue;
            }
            pc++;
        }
    }

    /**
     * Mode 3 interpreter: runLinkedScript with 1 filling the per-unit anchor slots and 6 drawing
     * shadow's given frame at each slot. Opcode 5 still uses the scratch point, which nothing in
     * this interpreter writes, so it holds the value left by earlier code.
     */
    private void runLinkedGroupScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, BattleUnit unitA, BattleUnit[] units, Sprite shadow) {
        for (int pc = 0; pc < script[scriptId].length; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    computeAnchors(unitA, units);
                    if (part != null) {
                        part.setPosition(pivot.getX(), pivot.getY());
                    }
                    continue;
                case 2:
                    pivot.setVisible(script[scriptId][pc + 1] != 0);
                    pc++;
                    pivot.paint(graphics);
                    continue;
                case 3:
                    part.setFrame(script[scriptId][pc + 1]);
                    break;
                case 4:
                    part.paint(graphics);
                    continue;
                case 5:
                    drawFrame(graphics, shadow, script[scriptId][pc + 1], posX, posY);
                    break;
                case 6:
                    drawActors(graphics, units, shadow, script[scriptId][pc + 1]);
                    break;
                case 13:
                    shadow.setPosition(posX, posY);
                    continue;
                default:
                    continue;
            }
            pc++;
        }
    }

    /**
     * Mode 1 interpreter. Beyond runLinkedGroupScript's opcodes it has 9 and 10, which move every
     * visible unit sprite whose flag is set by two operands; 9 also stamps that unit's own buffer.
     * There is no case 5, so that value falls to default as a one-word skip.
     */
    private void runLinkedGroupDataScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, BattleUnit unitA,
            BattleUnit[] units, Sprite shadow, int[][] buffers, boolean[] flags) {
        for (int pc = 0; pc < script[scriptId].length; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    computeAnchors(unitA, units);
                    if (part != null) {
                        part.setPosition(pivot.getX(), pivot.getY());
                    }
                    continue;
                case 2:
                    pivot.setVisible(script[scriptId][pc + 1] != 0);
                    pc++;
                    pivot.paint(graphics);
                    continue;
                case 3:
                    part.setFrame(script[scriptId][pc + 1]);
                    break;
                case 4:
                    part.paint(graphics);
                    continue;
                case 6:
                    drawActors(graphics, units, shadow, script[scriptId][pc + 1]);
                    break;
                case 9:
                    drawActorsBuffered(graphics, units, flags, buffers, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 10:
                    drawActorsBuffered(graphics, units, flags, null, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 13:
                    shadow.setPosition(posX, posY);
                    continue;
                default:
                    continue;
            }
            pc++;
        }
    }

    /**
     * Mode 6 interpreter with no units. Opcode 1 only snaps part to pivot, and 12 is the one
     * source of the scratch point that 5 and 13 use for shadow.
     */
    private void runSimpleScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, Sprite shadow) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    if (part != null) {
                        part.setPosition(pivot.getX(), pivot.getY());
                    }
                    continue;
                case 2:
                    pivot.setVisible(script[scriptId][pc + 1] != 0);
                    pc++;
                    pivot.paint(graphics);
                    continue;
                case 3:
                    part.setFrame(script[scriptId][pc + 1]);
                    break;
                case 4:
                    part.paint(graphics);
                    continue;
                case 5:
                    drawFrame(graphics, shadow, script[scriptId][pc + 1], posX, posY);
                    break;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    continue;
                case 13:
                    shadow.setPosition(posX, posY);
                    continue;
                default:
                    continue;
            }
            pc++;
        }
    }

    /**
     * Mode 20 interpreter: runPairSpriteScript without opcode 1, so the scratch point comes only
     * from 12. Here pivot is the target's sprite and part the unit's.
     */
    private void runFrameScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, Sprite shadow, Sprite overlay, boolean flag, int[] buffer) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 5:
                    drawFrame(graphics, overlay, script[scriptId][pc + 1], posX, posY);
                    break;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    continue;
                case 13:
                    overlay.setPosition(posX, posY);
                    continue;
                case 15:
                    pivot.move(script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 16:
                    drawSpriteBuffer(graphics, true, buffer, pivot, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 17:
                    drawVisibility(graphics, part, flag, script[scriptId][pc + 1] != 0);
                    break;
                case 19:
                    shadow.setPosition(part.getX(), part.getY());
                    continue;
                case 21:
                    drawFrameIf(graphics, shadow, flag, script[scriptId][pc + 1]);
                    break;
                default:
                    continue;
            }
            pc++;
        }
    }

    /**
     * Mode 4 interpreter. With no step after the switch, every case uses continue and moves pc
     * over its own operands: 3 and 5 take one, 7, 8 and 12 take two.
     */
    private void runFrameDataScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, Sprite shadow, Sprite overlay, int[] buffer, boolean flag) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    if (part != null) {
                        part.setPosition(pivot.getX(), pivot.getY());
                    }
                    continue;
                case 2:
                    pivot.setVisible(script[scriptId][pc + 1] != 0);
                    pc++;
                    pivot.paint(graphics);
                    continue;
                case 3:
                    part.setFrame(script[scriptId][pc + 1]);
                    pc++;
                    continue;
                case 4:
                    part.paint(graphics);
                    continue;
                case 5:
                    drawFrame(graphics, overlay, script[scriptId][pc + 1], posX, posY);
                    pc++;
                    continue;
                case 7:
                    drawSpriteBuffer(graphics, flag, buffer, shadow, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 8:
                    drawSpriteBuffer(graphics, flag, null, shadow, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    continue;
                case 13:
                    overlay.setPosition(posX, posY);
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Mode 22 interpreter with the unit-free subset of runPairScript's opcodes (5, 12, 13, 15, 16)
     * and the same pc handling.
     */
    private void runMoveScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, int[] buffer) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 5:
                    drawFrame(graphics, part, script[scriptId][pc + 1], posX, posY);
                    pc++;
                    break;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    break;
                case 13:
                    part.setPosition(posX, posY);
                    break;
                case 15:
                    pivot.move(script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    break;
                case 16:
                    drawSpriteBuffer(graphics, true, buffer, pivot, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    break;
            }
        }
    }

    /**
     * Mode 5 interpreter: the buffered group moves 9 and 10 plus 5, 12 and 13 for shadow, with no
     * anchor work. Opcode 1 only snaps part to pivot, and there is no 6.
     */
    private void runGroupMoveScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, BattleUnit[] units, Sprite shadow, int[][] buffers, boolean[] flags) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    if (part != null) {
                        part.setPosition(pivot.getX(), pivot.getY());
                    }
                    continue;
                case 2:
                    pivot.setVisible(script[scriptId][pc + 1] != 0);
                    pc++;
                    pivot.paint(graphics);
                    continue;
                case 3:
                    part.setFrame(script[scriptId][pc + 1]);
                    pc++;
                    continue;
                case 4:
                    part.paint(graphics);
                    continue;
                case 5:
                    drawFrame(graphics, shadow, script[scriptId][pc + 1], posX, posY);
                    pc++;
                    continue;
                case 9:
                    drawActorsBuffered(graphics, units, flags, buffers, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 10:
                    drawActorsBuffered(graphics, units, flags, null, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    continue;
                case 13:
                    shadow.setPosition(posX, posY);
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Mode 21 interpreter: runGroupSpritesScript without 1 and 6, so part's position comes from 12
     * and 13.
     */
    private void runSpriteArrayScript(Graphics graphics, int scriptId, Sprite pivot, BattleUnit[] units, Sprite[] shadows,
            Sprite part, boolean[] flags, int[] buffer) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 5:
                    drawFrame(graphics, part, script[scriptId][pc + 1], posX, posY);
                    break;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    continue;
                case 13:
                    part.setPosition(posX, posY);
                    continue;
                case 15:
                    pivot.move(script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 16:
                    drawSpriteBuffer(graphics, true, buffer, pivot, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    continue;
                case 18:
                    drawActorsVisible(graphics, units, flags, script[scriptId][pc + 1] != 0);
                    break;
                case 20:
                    for (int k = 0; k < units.length; k++) {
                        shadows[k].setPosition(units[k].sprite.getX(), units[k].sprite.getY());
                    }
                    continue;
                case 22:
                    drawSpriteArray(graphics, units, shadows, flags, script[scriptId][pc + 1]);
                    break;
                default:
                    continue;
            }
            pc++;
        }
    }

    /**
     * Leaves the sprite at this frame and position after painting. Later opcodes that paint the
     * same sprite without placing it start from here.
     */
    private static void drawFrame(Graphics graphics, Sprite sprite, int frame, int x, int y) {
        sprite.setFrame(frame);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
    }

    /**
     * Paints at the sprite's current position. When disabled, neither the frame nor the screen
     * changes.
     */
    private static void drawFrameIf(Graphics graphics, Sprite sprite, boolean enabled, int frame) {
        if (enabled) {
            sprite.setFrame(frame);
            sprite.paint(graphics);
        }
    }

    /**
     * Visibility set here stays on the sprite, so a hide also suppresses later paints and the
     * isVisible checks in drawActors and drawActorsBuffered.
     */
    private static void drawVisibility(Graphics graphics, Sprite sprite, boolean enabled, boolean visible) {
        if (enabled) {
            sprite.setVisible(visible);
            if (visible) {
                sprite.paint(graphics);
            }
        }
    }

    /**
     * The move is relative and adds up across calls. A non-null buffer is drawn as a width×height
     * block of ARGB ints at the moved sprite's corner with alpha on, so it needs at least
     * width*height entries. Example: a 16×16 sprite at (50,30) with x=-2, y=0 moves to (48,30) and
     * 256 ints are drawn there.
     */
    private static void drawSpriteBuffer(Graphics graphics, boolean enabled, int[] buffer, Sprite sprite, int x, int y) {
        if (enabled) {
            sprite.move(x, y);
            if (buffer != null) {
                graphics.drawRGB(buffer, 0, sprite.getWidth(), sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight(), true);
            }
        }
    }

    /**
     * Reads the slots from the last computeAnchors call, so a script needs opcode 1 before opcode
     * 6 for the positions to match units. One shared sprite is drawn once per unit. A unit with
     * side 0 (an ally) gets the frame even when its own sprite is hidden.
     */
    private void drawActors(Graphics graphics, BattleUnit[] units, Sprite sprite, int frame) {
        // units.length must not exceed the six anchor slots.
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx].side == 0 || units[idx].sprite.isVisible()) {
                drawFrame(graphics, sprite, frame, anchorXs[idx], anchorYs[idx]);
            }
        }
    }

    /**
     * Units in state 2 are skipped. For the rest, the sprite and flag at the same index decide
     * whether that sprite's frame is set and painted in place.
     */
    private void drawSpriteArray(Graphics graphics, BattleUnit[] units, Sprite[] sprites, boolean[] flags, int frame) {
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx].state != 2) {
                drawFrameIf(graphics, sprites[idx], flags[idx], frame);
            }
        }
    }

    /**
     * Units in state 2 keep their visibility. The others have their own sprite shown or hidden
     * when their flag is set.
     */
    private void drawActorsVisible(Graphics graphics, BattleUnit[] units, boolean[] flags, boolean visible) {
        for (int idx = 0; idx < units.length; idx++) {
            if (units[idx].state != 2) {
                drawVisibility(graphics, units[idx].sprite, flags[idx], visible);
            }
        }
    }

    /**
     * Hidden unit sprites are neither moved nor stamped, so a unit hidden earlier by opcode 18
     * stays where it was. The null test is made once, so the loops never index a missing array;
     * flags must match units by index.
     */
    private void drawActorsBuffered(Graphics graphics, BattleUnit[] units, boolean[] flags, int[][] buffers, int x, int y) {
        if (buffers == null) {
            for (int idx = 0; idx < units.length; idx++) {
                if (units[idx].sprite.isVisible()) {
                    drawSpriteBuffer(graphics, flags[idx], null, units[idx].sprite, x, y);
                }
            }
        } else {
            for (int idx = 0; idx < units.length; idx++) {
                if (units[idx].sprite.isVisible()) {
                    drawSpriteBuffer(graphics, flags[idx], buffers[idx], units[idx].sprite, x, y);
                }
            }
        }
    }

    /**
     * Built-in sequence chosen by the id checked in loadScript and render; code is the step number
     * and each call draws one frame. Steps 2–6 sample the arc at t 0.9 down to 0.1, moving from
     * pivot toward the start point beside shadow (the target's sprite). Steps 15–24 sample t 0.0
     * up to 0.9 back toward pivot, with three times the lift. With flag set, steps 2–7 nudge
     * shadow right one pixel first, which shifts the arc's start.
     */
    private void playStep(Graphics graphics, int code, Sprite pivot, Sprite part, BattleUnit unitA,
            Sprite shadow, BattleUnit unitB, Sprite overlay, int[] buffer, boolean flag) {
        switch (code) {
            // Step 1 only makes pivot visible; it paints nothing.
            case 1:
                pivot.setVisible(true);
                break;
            case 2:
                if (flag) shadow.move(1, 0);
                computeArc(0.9, shadow, pivot, 3);
                part.setPosition(posX, posY);
                part.paint(graphics);
                break;
            case 3:
                if (flag) shadow.move(1, 0);
                computeArc(0.7, shadow, pivot, 3);
                part.setPosition(posX, posY);
                part.paint(graphics);
                break;
            case 4:
                if (flag) shadow.move(1, 0);
                computeArc(0.5, shadow, pivot, 3);
                part.setPosition(posX, posY);
                part.paint(graphics);
                break;
            case 5:
                if (flag) shadow.move(1, 0);
                computeArc(0.3, shadow, pivot, 3);
                part.setPosition(posX, posY);
                part.paint(graphics);
                break;
            case 6:
                if (flag) shadow.move(1, 0);
                computeArc(0.1, shadow, pivot, 3);
                part.setPosition(posX, posY);
                part.paint(graphics);
                break;
            case 7:
                if (flag) shadow.move(1, 0);
                part.paint(graphics);
                break;
            case 8:
                if (flag) {
                    // The buffer is stamped at shadow's current spot before shadow steps 4 pixels
                    // left, so successive calls leave stamps 4 pixels apart.
                    graphics.drawRGB(buffer, 0, shadow.getWidth(), shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight(), true);
                    shadow.move(-4, 0);
                }
                // Overlay is painted first and part last, so part ends up on top. Both walk the
                // frame sequences installed by step 25.
                part.nextFrame();
                overlay.paint(graphics);
                overlay.nextFrame();
                part.paint(graphics);
                break;
            // Steps 9 and 11 keep step 8's paint order, without the stamp or part's frame advance.
            case 9:
                overlay.paint(graphics);
                overlay.nextFrame();
                part.paint(graphics);
                break;
            case 10:
                if (flag) {
                    graphics.drawRGB(buffer, 0, shadow.getWidth(), shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight(), true);
                    // Half of step 8's shift.
                    shadow.move(-2, 0);
                }
                part.nextFrame();
                overlay.paint(graphics);
                overlay.nextFrame();
                part.paint(graphics);
                break;
            case 11:
                overlay.paint(graphics);
                overlay.nextFrame();
                part.paint(graphics);
                break;
            case 12:
                // Stamps without moving shadow.
                if (flag) {
                    graphics.drawRGB(buffer, 0, shadow.getWidth(), shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight(), true);
                }
                part.nextFrame();
                overlay.paint(graphics);
                overlay.nextFrame();
                part.paint(graphics);
                break;
            case 13:
                if (flag) {
                    graphics.drawRGB(buffer, 0, shadow.getWidth(), shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight(), true);
                }
                overlay.paint(graphics);
                overlay.nextFrame();
                part.paint(graphics);
                break;
            case 14:
                part.nextFrame();
                overlay.paint(graphics);
                overlay.nextFrame();
                part.paint(graphics);
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                // Example: code 18 gives t = 0.3. With steps 1 the lift term is not divided.
                computeArc((code - 15) / 10.0, shadow, pivot, 1);
                part.setPosition(posX, posY);
                part.paint(graphics);
                break;
            // Setup step. setFrameSequence resets each sprite to its first sequence entry. Overlay
            // then shows frame 0 for three positions, frame 1 for two, then 2 and 3, while part
            // runs 0 to 4; nextFrame wraps after the last entry.
            case 25:
                pivot.setVisible(false);
                overlay.setFrameSequence(new int[]{0, 0, 0, 1, 1, 2, 3});
                // Anchors unitA on unitB and places overlay there; part is then snapped to pivot's
                // position.
                computeAnchor(unitA, unitB);
                overlay.setPosition(posX, posY);
                part.setFrameSequence(new int[]{0, 1, 2, 3, 4});
                part.setPosition(pivot.getX(), pivot.getY());
                break;
        }
    }

    /**
     * Mode 7 interpreter, with the same opcodes and pc handling as runSimpleScript.
     */
    private void runFrameOnlyScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, Sprite shadow) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 1:
                    if (part != null) {
                        part.setPosition(pivot.getX(), pivot.getY());
                    }
                    continue;
                case 2:
                    pivot.setVisible(script[scriptId][pc + 1] != 0);
                    pc++;
                    pivot.paint(graphics);
                    continue;
                case 3:
                    part.setFrame(script[scriptId][pc + 1]);
                    break;
                case 4:
                    part.paint(graphics);
                    continue;
                case 5:
                    drawFrame(graphics, shadow, script[scriptId][pc + 1], posX, posY);
                    break;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    continue;
                case 13:
                    shadow.setPosition(posX, posY);
                    continue;
                default:
                    continue;
            }
            pc++;
        }
    }

    /**
     * Mode 23 interpreter, with the same opcodes and pc handling as runMoveScript.
     */
    private void runMoveOnlyScript(Graphics graphics, int scriptId, Sprite pivot, Sprite part, int[] buffer) {
        for (int pc = 0; pc < script[scriptId].length && script != null; pc++) {
            switch (script[scriptId][pc]) {
                case 5:
                    drawFrame(graphics, part, script[scriptId][pc + 1], posX, posY);
                    pc++;
                    break;
                case 12:
                    posX = script[scriptId][pc + 1] + ResourceOffsets.baseA;
                    posY = script[scriptId][pc + 2] + ResourceOffsets.baseB;
                    pc += 2;
                    break;
                case 13:
                    part.setPosition(posX, posY);
                    break;
                case 15:
                    pivot.move(script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    break;
                case 16:
                    drawSpriteBuffer(graphics, true, buffer, pivot, script[scriptId][pc + 1], script[scriptId][pc + 2]);
                    pc += 2;
                    break;
            }
        }
    }

    // 1705009 selects the built-in step sequence instead of a script resource.
    // resource layout: record count, mode, then per record (last first) an op count and the ops, all shorts.
    public final void loadScript(int scriptId) {
        // Cleared first so a missing or unreadable resource leaves no earlier script behind for
        // render to run.
        script = null;
        if (scriptId == 1705009) {
            mode = 0;
        } else {
            // The id is the resource name under /text/. When the resource is absent the method
            // returns with script null and mode unchanged.
            InputStream is = MIDletBridge.getResourceAsStream(getClass(), "/text/" + scriptId);
            if (is != null) {
                DataInputStream dis = new DataInputStream(is);
                try {
                    short numRecords = dis.readShort();
                    // One extra slot lets records be indexed 1 to numRecords. Example: a count of
                    // 2 gives length 3; the first record in the stream lands in script[2], the
                    // second in script[1], and script[0] stays null.
                    script = new int[numRecords + 1][];
                    // mode is set as soon as it is read, before the records, so a later read
                    // failure still leaves it set.
                    mode = dis.readShort();
                    for (int i = numRecords; i > 0; i--) {
                        short numOps = dis.readShort();
                        // readShort sign-extends, so a count with the top bit set reads as
                        // negative; that record is left null and no ops are consumed.
                        if (numOps > 0) {
                            script[i] = new int[numOps];
                            for (int j = 0; j < numOps; j++) {
                                script[i][j] = dis.readShort();
                            }
                        }
                    }
                    dis.close();
                } catch (IOException e) {
                    System.err.println("err no = " + scriptId);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entry for modes 0–7: stepId picks the record, and the built-in id sends mode 0 to playStep.
     * In every mode units[unitIndex].sprite becomes the interpreter's pivot and this method's
     * pivot argument becomes its part. The other roles are filled from part, targets, buffers and
     * flags differently per mode.
     */
    public final void render(Graphics graphics, int scriptId, int stepId, int unitIndex, int targetIndex,
            BattleUnit[] units, BattleUnit[] targets, Sprite pivot, Sprite part, int[][] buffers, boolean[] flags) {
        // Runs when the built-in id is given, or when a script is loaded and its stepId record
        // exists; a stepId of zero or below also passes this test.
        if (scriptId == 1705009 || script != null && (script[stepId] != null || stepId <= 0)) {
            switch (mode) {
                case 0:
                    if (scriptId == 1705009) {
                        // playStep gets the target's sprite as shadow and flags[0] as its flag, so
                        // flags needs at least one entry.
                        playStep(graphics, stepId, units[unitIndex].sprite, pivot, units[unitIndex],
                                targets[targetIndex].sprite, targets[targetIndex], part, buffers[targetIndex], flags[0]);
                    } else {
                        runLinkedSpriteScript(graphics, stepId, units[unitIndex].sprite, pivot, units[unitIndex],
                                targets[targetIndex].sprite, targets[targetIndex], part, buffers[targetIndex], flags[0]);
                    }
                    break;
                case 1:
                    runLinkedGroupDataScript(graphics, stepId, units[unitIndex].sprite, pivot, units[unitIndex],
                            targets, part, buffers, flags);
                    break;
                case 2:
                    // In mode 2 targetIndex indexes units, not targets, so the anchor goes from
                    // one unit onto another.
                    runLinkedScript(graphics, stepId, units[unitIndex].sprite, pivot, units[unitIndex], units[targetIndex], part);
                    break;
                case 3:
                    // Mode 3 fills one anchor slot per entry of units.
                    runLinkedGroupScript(graphics, stepId, units[unitIndex].sprite, pivot, units[unitIndex], units, part);
                    break;
                case 4:
                    runFrameDataScript(graphics, stepId, units[unitIndex].sprite, pivot, targets[targetIndex].sprite,
                            part, buffers[targetIndex], flags[0]);
                    break;
                case 5:
                    runGroupMoveScript(graphics, stepId, units[unitIndex].sprite, pivot, targets, part, buffers, flags);
                    break;
                case 6:
                    runSimpleScript(graphics, stepId, units[unitIndex].sprite, pivot, part);
                    break;
                case 7:
                    runFrameOnlyScript(graphics, stepId, units[unitIndex].sprite, pivot, part);
                    break;
            }
        }
    }

    /**
     * Entry for modes 16–23. Here scriptId itself picks the record, and in every mode the target
     * at targetIndex supplies the interpreter's pivot sprite and its buffer; where anchors are
     * used it is also the anchor source. The index parameters come in the opposite order from
     * render.
     */
    public final void renderGroup(Graphics graphics, int scriptId, int targetIndex, int unitIndex,
            BattleUnit[] units, BattleUnit[] targets, Sprite[] shadows, Sprite pivot, int[][] buffers, boolean[] flags) {
        // There is no built-in path here; without a loaded script nothing is drawn.
        if (script != null && (script[scriptId] != null || scriptId <= 0)) {
            switch (mode) {
                case 16:
                    runPairSpriteScript(graphics, scriptId, targets[targetIndex].sprite, targets[targetIndex],
                            units[unitIndex].sprite, units[unitIndex], shadows[0], pivot, flags[0], buffers[targetIndex]);
                    break;
                case 17:
                    runGroupSpritesScript(graphics, scriptId, targets[targetIndex].sprite, targets[targetIndex],
                            units, shadows, pivot, flags, buffers[targetIndex]);
                    break;
                case 18:
                    // In mode 18 unitIndex indexes targets, so the anchor is computed from one
                    // target onto another.
                    runPairScript(graphics, scriptId, targets[targetIndex].sprite, targets[targetIndex],
                            targets[unitIndex], pivot, buffers[targetIndex]);
                    break;
                case 19:
                    runGroupScript(graphics, scriptId, targets[targetIndex].sprite, targets[targetIndex],
                            targets, pivot, buffers[targetIndex]);
                    break;
                case 20:
                    // Mode 20 passes the unit's sprite as part, which opcodes 17 and 19 act on.
                    runFrameScript(graphics, scriptId, targets[targetIndex].sprite, units[unitIndex].sprite,
                            shadows[0], pivot, flags[0], buffers[targetIndex]);
                    break;
                case 21:
                    runSpriteArrayScript(graphics, scriptId, targets[targetIndex].sprite, units, shadows,
                            pivot, flags, buffers[targetIndex]);
                    break;
                case 22:
                    runMoveScript(graphics, scriptId, targets[targetIndex].sprite, pivot, buffers[targetIndex]);
                    break;
                case 23:
                    runMoveOnlyScript(graphics, scriptId, targets[targetIndex].sprite, pivot, buffers[targetIndex]);
                    break;
            }
        }
    }
}
