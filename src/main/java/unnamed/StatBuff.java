/*
 * Holds one status effect's data, and its static helpers work on a unit's Vector of effects. The
 * query helpers scan in vector order and return on the first match. applyIdChanges removes and
 * adds effects by id, recursing through each added effect's own lists. expireEffects drops effects
 * past their duration by chance, and computeStats folds every effect's percentage rates into
 * twelve stat multipliers.
 */
package unnamed;

import java.util.Vector;

public final class StatBuff {

    /**
     * Returns the value of the first flagged effect in vector order, or 0 when none is flagged, so
     * effect order decides which value wins.
     */
    public static int getFlaggedValue(Vector vector) {
        int result = 0;
        if (vector == null || vector.size() <= 0) {
            return result;
        }
        for (int index = 0; index < vector.size(); index++) {
            StatBuff buff = (StatBuff) vector.elementAt(index);
            if (buff.flagged) {
                return buff.value;
            }
        }
        return result;
    }

    /**
     * Removals run before additions. Each remove id drops only the first effect with that id. An
     * id already on the unit is skipped, so a duplicate in addIds is added once.
     */
    public static void applyIdChanges(BattleUnit unit, int[] removeIds, int[] addIds) {
        int i = 0;
        int j = 0;
        StatBuff buff;
        if (removeIds != null) {
            for (i = 0; i < removeIds.length; i++) {
                // Once the effect list is empty the remaining remove ids are skipped.
                if (unit.effects.size() == 0) {
                    break;
                }
                for (j = 0; j < unit.effects.size(); j++) {
                    buff = (StatBuff) unit.effects.elementAt(j);
                    if (buff.id == removeIds[i]) {
                        unit.effects.removeElementAt(j);
                        break;
                    }
                }
            }
        }
        if (addIds == null) {
            return;
        }
        boolean append = true;
        for (i = 0; i < addIds.length; i++) {
            append = true;
            if (unit.effects.size() != 0) {
                for (j = 0; j < unit.effects.size(); j++) {
                    buff = (StatBuff) unit.effects.elementAt(j);
                    if (buff.id == addIds[i]) {
                        append = false;
                        break;
                    }
                }
            }
            // An id found in the unit's immuneStatusIds is not added and sets
            // BattleCalculator.pending instead.
            if (unit.data.immuneStatusIds != null) {
                for (j = 0; j < unit.data.immuneStatusIds.length; j++) {
                    if (unit.data.immuneStatusIds[j] == addIds[i]) {
                        BattleCalculator.pending = true;
                        append = false;
                        break;
                    }
                }
            }
            if (append) {
                // The effect added is the one EffectTable returns for the id.
                buff = EffectTable.getInstance().find(addIds[i]);
                unit.effects.addElement(buff);
                // A newly added effect may in turn remove or add further effects.
                applyIdChanges(unit, buff.removeIds, buff.addIds);
            }
        }
    }

    /**
     * An effect becomes eligible once currentTurn - startTurn reaches duration (startTurn 3,
     * duration 2 means from turn 5). The upper 16 bits give 0..65535, % 100 + 1 gives 1..100, so
     * chance 30 removes it on about 30% of checks, 100 on every check and 0 on none.
     */
    public static void expireEffects(Vector vector, int currentTurn) {
        if (vector == null || vector.size() <= 0) {
            return;
        }
        for (int index = 0; index < vector.size(); index++) {
            StatBuff buff = (StatBuff) vector.elementAt(index);
            if (currentTurn - buff.startTurn >= buff.duration
                    && (ResourceOffsets.random.nextInt() >>> 16) % 100 + 1 <= buff.chance) {
                // The index steps back after a removal so the element that shifted into this slot
                // is checked next.
                vector.removeElementAt(index--);
            }
        }
    }

    public static boolean anyActive(Vector vector) {
        boolean result = false;
        if (vector == null || vector.size() <= 0) {
            return result;
        }
        for (int i = 0; i < vector.size(); i++) {
            StatBuff buff = (StatBuff) vector.elementAt(i);
            if (buff.active) {
                return true;
            }
        }
        return result;
    }

    /**
     * True as soon as any effect has the given kind; null or empty gives false.
     */
    public static boolean containsKind(Vector vector, int kind) {
        boolean result = false;
        if (vector == null || vector.size() <= 0) {
            return result;
        }
        for (int index = 0; index < vector.size(); index++) {
            StatBuff buff = (StatBuff) vector.elementAt(index);
            if (buff.kind == kind) {
                return true;
            }
        }
        return result;
    }

    /**
     * Each stat starts at 100 and is scaled by every effect's rate as a percentage with integer
     * division, never below 1; atkRate 150 then 50 gives 100 to 150 to 75. The result holds twelve
     * values in the order hp through luck, all 100 when there are no effects.
     */
    public static int[] computeStats(Vector vector) {
        int hp = 100;
        int mp = 100;
        int atk = 100;
        int def = 100;
        int spd = 100;
        int mag = 100;
        int res = 100;
        int hit = 100;
        int eva = 100;
        int crit = 100;
        int dodge = 100;
        int luck = 100;
        if (vector != null && vector.size() > 0) {
            hp = 100;
            mp = 100;
            atk = 100;
            def = 100;
            spd = 100;
            mag = 100;
            res = 100;
            hit = 100;
            eva = 100;
            crit = 100;
            dodge = 100;
            luck = 100;
            for (int index = 0; index < vector.size(); index++) {
                StatBuff buff = (StatBuff) vector.elementAt(index);
                hp = Math.max(hp * buff.hpRate / 100, 1);
                mp = Math.max(mp * buff.mpRate / 100, 1);
                atk = Math.max(atk * buff.atkRate / 100, 1);
                def = Math.max(def * buff.defRate / 100, 1);
                spd = Math.max(spd * buff.spdRate / 100, 1);
                mag = Math.max(mag * buff.magRate / 100, 1);
                res = Math.max(res * buff.resRate / 100, 1);
                hit = Math.max(hit * buff.hitRate / 100, 1);
                eva = Math.max(eva * buff.evaRate / 100, 1);
                crit = Math.max(crit * buff.critRate / 100, 1);
                dodge = Math.max(dodge * buff.dodgeRate / 100, 1);
                luck = Math.max(buff.luckRate * luck / 100, 1);
            }
        }
        return new int[]{hp, mp, atk, def, spd, mag, res, hit, eva, crit, dodge, luck};
    }

    public static boolean anyBlocked(Vector vector) {
        boolean result = false;
        if (vector == null || vector.size() <= 0) {
            return result;
        }
        for (int i = 0; i < vector.size(); i++) {
            StatBuff buff = (StatBuff) vector.elementAt(i);
            if (buff.blocked) {
                return true;
            }
        }
        return result;
    }

    /**
     * vector must not be null, since size() is called on it directly.
     */
    public static boolean anySilenced(Vector vector) {
        boolean result = false;
        for (int i = 0; i < vector.size(); i++) {
            StatBuff buff = (StatBuff) vector.elementAt(i);
            if (buff.silenced) {
                result = true;
                break;
            }
        }
        return result;
    }

    public int id;
    public int kind;
    public int duration;
    /**
     * Percentage from 1 to 100 that expireEffects compares against once duration has passed.
     */
    public int chance;
    public boolean active;
    public int priority;
    public int dropChance;
    public int hpRate;
    public int mpRate;
    public int atkRate;
    public int defRate;
    public int spdRate;
    public int magRate;
    public int resRate;
    public int hitRate;
    public int evaRate;
    public int critRate;
    public int dodgeRate;
    public int luckRate;
    public boolean silenced;
    public boolean blocked;
    public boolean flagged;
    public int value;
    public int startTurn;
    /**
     * Ids this effect removes and adds when applyIdChanges adds it to a unit; either may be null.
     */
    public int[] removeIds;
    public int[] addIds;
}
