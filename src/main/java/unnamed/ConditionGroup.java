/*
 * Decides when a scripted battle event should fire and then runs its actions. The constructor
 * enables up to three checks: an exact round number, an ally with a given id at or below an HP
 * percentage, and the enemy at a given slot at or below an HP percentage. isSatisfied tests these
 * against the shared BattleScreen.instance state. runTasks hands each queued BattleController to
 * one method chosen by its index and then drops the group's active flag. addTask must be called at
 * least once before runTasks, because tasks stays null until then.
 */
package unnamed;

import java.util.Vector;

public final class ConditionGroup
{
    private boolean hasRoundCheck = false;
    private boolean hasAllyHpCheck = false;
    private boolean hasPercentCheck = false;
    /**
     * Set by the constructor when any check is configured and cleared by runTasks. While it is
     * false, isSatisfied returns false, so a group with no checks, or one that has already run its
     * tasks, never fires again.
     */
    public boolean active = false;
    private int round;
    /**
     * Compared with data.id of each ally, not used as an array index.
     */
    private int allyId;
    private int allyHpPercent;
    /**
     * A slot index into BattleScreen.instance.enemyUnits; it must be below that array's length.
     */
    private int targetIndex;
    private int percentThreshold;
    /**
     * Holds BattleController objects in the order they were added.
     */
    public Vector tasks;

    // A value of -1 disables the corresponding check.
    public ConditionGroup(int round, int allyId, int allyHpPercent, int targetIndex, int percentThreshold) {
        // If round, allyId and targetIndex are all -1, the group stays inactive. allyHpPercent and
        // percentThreshold are stored only together with the check that owns them.
        if (round != -1) {
            hasRoundCheck = true;
            active = true;
            this.round = round;
        }

        if (allyId != -1) {
            hasAllyHpCheck = true;
            active = true;
            this.allyId = allyId;
            this.allyHpPercent = allyHpPercent;
        }

        if (targetIndex != -1) {
            hasPercentCheck = true;
            active = true;
            this.targetIndex = targetIndex;
            this.percentThreshold = percentThreshold;
        }
    }

    /**
     * Unlike hasActiveEntry, this needs a non-null vector.
     */
    public static int countEntries(Vector entries) {
        return entries.size();
    }

    /**
     * Stops at the first element whose active flag is set. A null or empty vector gives false, and
     * every element must be a ConditionGroup or the cast fails.
     */
    public static boolean hasActiveEntry(Vector entries) {
        boolean found = false;
        if (entries != null) {
            for (int i = 0; i < entries.size(); ++i) {
                if (((ConditionGroup)entries.elementAt(i)).active) {
                    return true;
                }
            }
        }

        return found;
    }

    public final void runTasks() {
        boolean anyActive = false;

        for (int i = 0; i < tasks.size(); ++i) {
            BattleController task = (BattleController)tasks.elementAt(i);
            if (task.active) {
                // Index 14 and any value outside 0 to 24 match no case, so such a task keeps its
                // active flag.
                switch (task.index) {
                    case 0:
                        task.requestRedraw();
                        task.active = false;
                        break;
                    case 1:
                        task.showText();
                        task.active = false;
                        break;
                    case 2:
                        task.playBattleMusic();
                        task.active = false;
                        break;
                    case 3:
                        task.reloadBackground();
                        task.active = false;
                        break;
                    case 4:
                        task.adjustUnitStat();
                        task.active = false;
                        break;
                    case 5:
                        task.highlightAllies();
                        task.active = false;
                        break;
                    case 6:
                        task.applyHpDeltaToAllies();
                        task.active = false;
                        break;
                    case 7:
                        task.applyMpDeltaToAllies();
                        task.active = false;
                        break;
                    case 8:
                        task.fadeInUnitImage();
                        task.active = false;
                        break;
                    case 9:
                        task.applySkillEffect();
                        task.active = false;
                        break;
                    case 10:
                        task.applyHpDeltaToEnemies();
                        task.active = false;
                        break;
                    case 11:
                        task.applySecondaryDeltaToEnemies();
                        task.active = false;
                        break;
                    case 12:
                        task.toggleListEntry();
                        task.active = false;
                        break;
                    case 13:
                        task.adjustEnemyStat();
                        task.active = false;
                        break;
                    case 15:
                        task.revealUnit();
                        task.active = false;
                        break;
                    case 16:
                        task.highlightEnemies();
                        task.active = false;
                        break;
                    case 17:
                        task.resetAllies();
                        task.active = false;
                        break;
                    case 18:
                        task.resetEnemies();
                        task.active = false;
                        break;
                    case 19:
                        task.replaceUnit();
                        task.active = false;
                        break;
                    case 20:
                        task.playEffect();
                        task.active = false;
                        break;
                    case 21:
                        task.fadeToBlack();
                        task.active = false;
                        break;
                    case 22:
                        task.performAction();
                        task.active = false;
                        break;
                    case 23:
                        task.suspendInput();
                        task.active = false;
                        break;
                    case 24:
                        task.resumeInput();
                        task.active = false;
                }
            }

            // This is read after the switch, so only tasks that no case cleared count. One
            // unmatched task keeps the whole group active and runnable again.
            anyActive |= task.active;
        }

        if (!anyActive) {
            active = false;
        }

    }

    /**
     * Creates the vector on first use. Adding the same task twice queues it twice, but on the
     * second visit its active flag is already false, so it does nothing.
     */
    public final void addTask(BattleController task) {
        if (tasks == null) {
            tasks = new Vector();
        }

        tasks.addElement(task);
    }

    // Every configured check must hold; checks that are not configured count as passed.
    public final boolean isSatisfied() {
        // Starts false so that an inactive group reports not satisfied.
        boolean result = false;
        boolean passed = true;
        if (active) {
            // The round check passes only when the current round count equals round exactly.
            boolean roundOk = hasRoundCheck && BattleScreen.instance.roundCount == round;
            boolean allyHpOk;
            if (hasAllyHpCheck) {
                BattleUnit[] allies = BattleScreen.instance.allyUnits;
                allyHpOk = false;

                // The loop does not stop early, and any matching ally at or below the threshold is
                // enough. The percentage uses integer division: hp 31 of a max 120 gives 3100 /
                // 120 = 25, which passes for allyHpPercent 25.
                for(int i = 0; i < allies.length; ++i) {
                    if (allies[i].data.id == allyId && allies[i].data.hp * 100 / allies[i].getMaxHp() <= allyHpPercent) {
                        allyHpOk = true;
                    }
                }
            } else {
                allyHpOk = false;
            }

            boolean percentOk;
            if (hasPercentCheck) {
                BattleUnit[] enemies = BattleScreen.instance.enemyUnits;
                // Only this one slot is read. For example, hp 40 of a max 200 gives 20, which
                // passes a percentThreshold of 20 but not 19.
                percentOk = enemies[targetIndex].data.hp * 100 / enemies[targetIndex].getMaxHp() <= percentThreshold;
            } else {
                percentOk = passed;
            }

            // roundOk and allyHpOk were computed as false when their check is absent, so the
            // ternaries put true in their place. The non-short-circuit & evaluates all three
            // parts, and the result reuses the roundOk variable.
            roundOk = (!hasRoundCheck ? true : roundOk) & (!hasAllyHpCheck ? true : allyHpOk) & (hasPercentCheck ? percentOk : passed);
            result = roundOk;
        }

        return result;
    }
}
