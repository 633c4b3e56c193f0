/*
 * Resolves one combat action between two battle units and, through static helpers, escape rolls
 * and experience-based level-ups. attack() rolls a hit, then a critical, then computeDamage()
 * changes the defender's hp and mp; applyEffects() is a separate step that drops the defender's
 * buffs and rolls whether the action's id lists of status changes are applied. Action type 0 uses
 * attack, defence and the equipped item in slot 0, type 1 the selected skill, and type 2 the
 * selected item, both read from BattleScreen.instance. Every roll reduces
 * ResourceOffsets.random.nextInt() with >>> 16 to 0..65535, so the modulo results are never
 * negative. Outcomes are left in the instance fields for the caller.
 */
package unnamed;

import java.util.Vector;

public final class BattleCalculator {

    /**
     * Static, so it is shared by every instance; this class only ever clears it, in applyEffects.
     */
    public static boolean pending = false;
    /**
     * Signed result of the last computeDamage: a negative value means hp or mp was restored.
     */
    public int damage;
    /**
     * hit and critical come from the latest attack call, and landed from the latest applyEffects
     * call.
     */
    public boolean hit = false, critical = false, landed = false;

    /**
     * 攻撃の命中、クリティカル、ダメージを判定する
     * @param attacker - 攻撃側ユニット
     * @param defender - 防御側ユニット
     */
    public void attack(BattleUnit attacker, BattleUnit defender) {
        System.out.println(attacker.data.displayName + "攻擊 " + defender.data.displayName);
        // Resetting first means a miss, or an exception inside the try, leaves damage 0 and
        // critical false rather than values from the previous action.
        hit = false;
        critical = false;
        landed = false;
        damage = 0;
        // The buff arrays act as percentages, since every use is stat * arr[i] / 100 and 100
        // leaves a stat unchanged; the indices read below are 2, 6 (attack), 3, 7 (defence), 4
        // (speed), 8 (hit), 9 (evasion), 10 (magic) and 11 (resistance).
        int[] sa = StatBuff.computeStats(attacker.effects);
        int[] da = StatBuff.computeStats(defender.effects);
        hit = rollHit(attacker.data, defender, sa, da, attacker.actionType);
        try {
            if (hit) {
                // Critical is rolled before damage because computeDamage reads the critical field
                // to double physical damage.
                critical = rollCritical(attacker.data, attacker.actionType);
                damage = computeDamage(attacker.data, defender.data, sa, da, attacker.actionType, attacker.actionId);
            } //if
        } catch (Exception e) {
            System.err.println("second hit check err!!");
            e.printStackTrace();
        } //try
    }

    /**
     * 行動種類に応じてダメージを計算し、防御側に適用する
     * @return ダメージ値
     */
    private int computeDamage(UnitData attacker, UnitData defender, int[] sa, int[] da, byte type, int param) {
        int rdm, al, dl;
        int dmg = 0;
        // rdm starts at 1: a physical hit with negative bp skips both branches below and still
        // deals 1, or 2 on a critical, and for items 1 is the divisor applied to healing.
        rdm = 1;
        switch (type) {
            case 0:
                // Example: atk 100 and def 60 give bp 70, bp2 35 and db 34; since atk is not below
                // db, the first random term is 0 or 1 (35 / 16 = 2), and the result lands in 33 to
                // 37.
                int atk = (attacker.getAtk() * sa[6] / 100) + (attacker.getBaseAttack() * sa[2] / 100);
                int def = (defender.getDef() * da[7] / 100) + (defender.defense * da[3] / 100);
                int bp = atk - (def / 2);
                int bp2 = bp / 2;
                int db = def * 8 / 2 / 7;
                if (bp >= 0) {
                    // This branch covers atk of at least def / 2 but below db: for def 70, db is
                    // 40, and atk 38 gives a modulus of 1 and so 0 damage.
                    if (atk < db) {
                        rdm = ((ResourceOffsets.random.nextInt() >>> 16) % ((atk / 16) - 1 > 0 ? (atk / 16) - 1 : 1));
                    } else {
                        rdm = (ResourceOffsets.random.nextInt() >>> 16) % (bp2 > 16 ? bp2 / 16 : 1);
                        // The first term swings by up to bp2 / 16 either way and the last adds -1,
                        // 0 or 1, both centred on bp2.
                        rdm = rdm * (((ResourceOffsets.random.nextInt() >>> 16) % 3 - 1)) + bp2 + (((ResourceOffsets.random.nextInt() >>> 16) % 3 - 1));
                    }//if
                } else if (bp >= 0) {
                    rdm = 0;
                }
                if (critical) {
                    rdm = rdm * 2;
                }
                // When bp2 is 0 the jitter can yield -1, and this check turns that into 0 damage
                // rather than healing.
                if (rdm >= 0) {
                    dmg = rdm;
                }
                defender.hp = defender.hp - dmg;
                System.out.println("攻擊總值=" + atk + " 防禦總值=" + def + " BP=" + bp2 + " 傷害值=" + dmg);
                break;
            case 1:
                SkillData act;
                act = new SkillData(param);
                if (act.power > 0) {
                    // Example: power 20, magic 50 and sa[10] 100 give al 30; resistance 10 with
                    // da[11] 100 gives dl 10; a range roll of +5 gives 30 + 1 = 31, and dmg = 90 *
                    // 31 / 100 = 27.
                    al = act.power * (attacker.getMagic() + 100) * sa[10] / 10000;
                    dl = defender.getRes() * da[11] / 100;
                } else if (act.power < 0) {
                    // Negative power passes through unscaled and unresisted, so dmg comes out
                    // negative and the subtraction below raises hp.
                    al = act.power;
                    dl = 0;
                } else {
                    dl = 0;
                    al = 0;
                }
                rdm = act.range;

                if (rdm != 0) {
                    // Turns range into a uniform percent offset from -range to +range; range 10
                    // draws one of 21 values.
                    rdm = ((ResourceOffsets.random.nextInt() >>> 16) % (rdm * 2 + 1)) - rdm;
                }
                dmg = (100 - dl) * (al + (al * rdm / 100)) / 100;
                // Skills with targetKind 3 or 4 also apply to a unit at 0 hp, while others leave
                // such a unit unchanged but still return dmg.
                if ((act.targetKind == 3) || (act.targetKind == 4) || (defender.hp != 0)) {
                    defender.hp -= dmg;
                }//if
                break;
            case 2:
                ShopItem item = ItemLookup.lookupItem(param);
                if (item.hpRestore > 0) {
                    dmg = -item.hpRestore;
                } else if (item.hpRestore < 0) {
                    // Damage from the item is reduced by def * scale / 20: hpRestore -40, def 10
                    // and scale 4 give 40 - 2 = 38.
                    dmg = -item.hpRestore - (defender.getDef() * item.scale / 20);
                }//if
                int c = dmg * 20 / 20;
                // Positive damage is halved (38 becomes 19), and healing is divided by rdm, still
                // 1 here, so it stays whole; rollCritical never grants action 2 a critical, so the
                // multiplier is 1.
                c = (critical ? 2 : 1) * c / (dmg > 0 ? 2 : rdm);
                // Any value % 1 is 0, so rdm simply becomes c.
                rdm = (((ResourceOffsets.random.nextInt() >>> 16) % 1)) + c;
                dmg = rdm;

                defender.hp -= dmg;
                if (item.mpRestore != 0) {
                    defender.mp += item.mpRestore;
                }//if
                // With no hp effect, dmg was 0 and hp is unchanged, so the mp gain is reported as
                // a negative value, matching the healing sign.
                if (item.hpRestore == 0) {
                    dmg = -item.mpRestore;
                }//if
                break;
            default:
                break;
        }//switch
        return dmg;
    }//func

    /**
     * 戦闘ユニットの状態変化効果を削除確率を計算して削除する
     * @param unit - 戦闘ユニット
     */
    private static void dropEffects(BattleUnit unit) {
        Vector effects = unit.effects;
        if (effects != null && effects.size() > 0) {
            for (int i = 0; i < effects.size(); i++) {
                StatBuff bf = (StatBuff) effects.elementAt(i);
                // Each buff is dropped with a chance of dropChance percent. The die runs 1 to 100, so
                // dropChance 100 or more always drops it and 0 or less never does.
                if (bf != null && (((ResourceOffsets.random.nextInt() >>> 16) % 100 + 1) <= bf.dropChance)) {
                    // Removing shifts later buffs down one slot, so i steps back to examine the
                    // buff now at this index.
                    effects.removeElementAt(i);
                    i--;
                }//if
            }//for
        }//if
    }//func

    /**
     * ユニットを経験値に基づいてレベルアップ処理する
     * @param unit - 対象ユニット
     * @param messages - 表示メッセージの追加先
     */
    public static void applyLevelUps(UnitData unit, Vector messages) {
        // Set after the first level gained in this call and cleared when exp falls short, which
        // both limits the banner to once and ends the loop.
        boolean anyUp = false;
        // Levelling stops at maxLevel, when exp falls short, or when the table returns null.
        if (unit.level < unit.maxLevel) {
            String[] labels = Strings.statLabels();
            try {
                do {
                    // level[0] is the exp cost to leave the current level; it is subtracted, so
                    // leftover exp carries into the next pass.
                    int[] level = ResourceLoader.create().loadLevelStats(unit.id, unit.level);
                    if (level == null) break;
                    if (unit.exp >= level[0]) {
                        unit.exp -= level[0];
                        unit.level++;
                        // Gaining two levels in one call adds one banner followed by two sets of
                        // stat gains.
                        if (!anyUp) {
                            if (BattleScreen.instance.musicTriggerIndex == 0) {
                                // Records the index the banner is about to occupy, and only while
                                // no index has been recorded yet.
                                BattleScreen.instance.musicTriggerIndex = messages.size();
                            }//if
                            messages.addElement(unit.displayName + Strings.levelUpText());
                        }//if

                        anyUp = true;
                        // Reloaded for the new level to get the next threshold; a null row here
                        // throws, and the catch below prints it and stops levelling.
                        level = ResourceLoader.create().loadLevelStats(unit.id, unit.level);
                        unit.expToNext = level[0];
                        // level[1] to level[9] are absolute values. Messages show the difference
                        // from the old value, labelled labels[0] to labels[8] in the same order.
                        int gain = unit.maxHp;
                        unit.maxHp = level[1];
                        unit.hp = unit.computeHp(0);
                        gain = unit.maxHp - gain;
                        if (gain != 0) messages.addElement(labels[0] + gain);
                        gain = unit.maxMp;
                        unit.maxMp = level[2];
                        unit.mp = unit.computeMp();
                        gain = unit.maxMp - gain;
                        if (gain != 0) messages.addElement(labels[1] + gain);
                        gain = unit.attack;
                        unit.attack = level[3];
                        gain = unit.attack - gain;
                        if (gain != 0) messages.addElement(labels[2] + gain);
                        gain = unit.defense;
                        unit.defense = level[4];
                        gain = unit.defense - gain;
                        if (gain != 0) messages.addElement(labels[3] + gain);
                        gain = unit.speed;
                        unit.speed = level[5];
                        gain = unit.speed - gain;
                        if (gain != 0) messages.addElement(labels[4] + gain);
                        gain = unit.magic;
                        unit.magic = level[6];
                        gain = unit.magic - gain;
                        if (gain != 0) messages.addElement(labels[5] + gain);
                        gain = unit.resistance;
                        unit.resistance = level[7];
                        gain = unit.resistance - gain;
                        if (gain != 0) messages.addElement(labels[6] + gain);
                        gain = unit.evasion;
                        unit.evasion = level[8];
                        gain = unit.evasion - gain;
                        if (gain != 0) messages.addElement(labels[7] + gain);
                        gain = unit.critical;
                        unit.critical = level[9];
                        gain = unit.critical - gain;
                        if (gain != 0) messages.addElement(labels[8] + gain);

                        //エフェクトの自動付与
                        int[][] events = unit.events;

                        if (events != null) {
                            for (int i = 0; i < events.length; i++) {
                                // Each events row is matched on the level in column 0: column 2,
                                // when nonzero, names a skill to remove, column 1 the skill to
                                // add, whose description is reported; several rows can match one
                                // level.
                                if (events[i][0] == unit.level) {
                                    if (events[i][2] != 0) unit.removeSkill(String.valueOf(events[i][2]));
                                    SkillData ef = new SkillData(events[i][1]);
                                    unit.addSkill(String.valueOf(ef.id));
                                    messages.addElement(Strings.effectText() + ef.description);

                                }
                            }
                        }
                    } else {
                        anyUp = false;
                    }
                } while (anyUp && unit.level < unit.maxLevel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * クリティカル命中するか否かを抽選する
     * @param action - 行動種類
     * @return success if true
     */
    private static boolean rollCritical(UnitData unit, byte action) {
        boolean success = false;
        // die runs from 1 to 100.
        int die = (ResourceOffsets.random.nextInt() >>> 16) % 100 + 1;
        int thr = 0;
        switch (action) {
            case 0:
                thr = unit.getCrit();
                break;
            case 1:
            case 2:
                // With thr 0 a die of at least 1 never qualifies, so only action 0 can crit.
                thr = 0;
                break;
            default:
                thr = 0;
                break;
        }
        if (die <= thr) {
            success = true;
        }//if
        return success;
    }

    /**
     * 攻撃が命中するか否かを抽選する
     * @param action - 行動種類
     * @return success if true
     */
    private static boolean rollHit(UnitData unit, BattleUnit foe, int[] sa, int[] da, byte action) {
        boolean success = true;
        int die = (ResourceOffsets.random.nextInt() >>> 16) % 100 + 1;
        int thr = 0;
        System.out.println(">命中落點：" + die);
        boolean foeBlocked = StatBuff.anyBlocked(foe.effects);
        switch (action) {
            case 0:
                if (!foeBlocked) {
                    // Example: hit 90 and evasion 20 with multipliers of 100 give thr 70, so a die
                    // of 71 or more misses.
                    thr = unit.getHit() * sa[8] / 100 - foe.data.getEva() * da[9] / 100;
                    System.out.println(">>命中機率：" + thr);
                } else {
                    // A foe with a blocking buff is always hit by a physical attack.
                    return success;
                }//if
                break;
            case 1:
                if ((BattleScreen.instance.selectedSkill.power >= 0) && foeBlocked) {
                    return success;
                }//if
                // Both paths return true, so skills never miss at this stage.
                return success;
            case 2:
                ShopItem item = (BattleScreen.instance.selectedItem);
                // Target types 3 and 4 land only on a unit at 0 hp, types 1 and 2 fail on one, and
                // other types always land.
                if (item.targetType == 3 || item.targetType == 4) {
                    return (foe.data.hp == 0);
                }
                if (item.targetType == 1 || item.targetType == 2) {
                    if (foe.data.hp == 0) {
                        return false;
                    }
                }
                return success;
            default:
                // thr 0 with a die of at least 1 makes unknown action types always miss.
                thr = 0;
                break;
        }
        if (die > thr) {
            success = false;
        }
        return success;
    }

    /**
     * 第二判定を行う
     * @param playUnit - 攻撃側ユニット
     * @param foeUnit - 防御側ユニット
     * @param sa - 攻撃側ステータス変化量の配列
     * @param da - 防御側ステータス変化量の配列
     * @param action - 行動種類
     * @return success if true
     */
    private static boolean rollSecondHit(UnitData playUnit, UnitData foeUnit, int[] sa, int[] da, byte action) {
        boolean success = true;
        int die = (ResourceOffsets.random.nextInt() >>> 16) % 100 + 1;
        int thr = 0;
        // mplr is 8 times the ratio of foe speed to attacker speed after buffs, with attacker
        // speed floored at 1; foe 50 and attacker 100 give 400 / 100 = 4.
        int mplr = ((foeUnit.getSpd() * da[4] / 100) * 8) / ((playUnit.getSpd() * sa[4] / 100) > 0 ? (playUnit.getSpd() * sa[4] / 100) : 1);
        switch (action) {
            case 0: {

                //防止NULL
                ShopItem item = playUnit.getEquippedItem(0);
                if (item != null && (item.addIds != null || item.removeIds != null)) {
                    // Action 0 rolls against the hitRate of the item in slot 0, and only if that
                    // item carries an id list; otherwise nothing lands.
                    thr = item.hitRate;
                } else {
                    return false;
                }//if
            }

            break;
            case 1:
                System.out.println("second hit");
                SkillData act = BattleScreen.instance.selectedSkill;
                if ((act.removeIds != null) || (act.addIds != null)) {
                    // Negative-power skills always land; otherwise hitRate 50 with mplr 4 gives a
                    // threshold of 100 - 2 = 98.
                    thr = act.power < 0 ? 100 : 100 - (act.hitRate * mplr / 100);
                } else {
                    return false;
                }//if
                break;
            case 2:
                ShopItem item = BattleScreen.instance.selectedItem;
                // Items skip the roll: they land exactly when they carry an add or remove list.
                if ((item.addIds == null) && (item.removeIds == null)) {
                    success = false;
                }//if
                return success;
            default:
                thr = 0;
                break;
        }//switch
        if (die > thr) {
            success = false;
        }//if
        return success;
    }//func

    /**
     * 両グループの平均素早さから成否を抽選する
     * @param group1 - 判定する側のユニット群
     * @param group2 - 相手側のユニット群
     * @return success if true
     */
    public static boolean rollEscape(BattleUnit[] group1, BattleUnit[] group2) {
        boolean success = false;
        int ownTotal = 0;
        for (int i = 0; i < group1.length; i++) {
            ownTotal = ownTotal + group1[i].data.getSpd();
        }//for

        int foeTotal = 0;
        for (int i = 0; i < group2.length; i++) {
            foeTotal = foeTotal + group2[i].data.getSpd();
        }//for

        // Both groups must be non-empty, since an empty one divides by zero here.
        int ownAverage = ownTotal / group1.length;
        int foeAverage = foeTotal / group2.length;
        int thr = 50;
        if ((ownAverage != 0) && (foeAverage != 0)) {
            // Example: average speeds 30 and 60 give a 25% chance, and 120 against 60 gives 100, a
            // sure escape; if either average is 0 the chance stays 50%.
            thr = 50 * ownAverage / foeAverage;
        }//if
        int die = (ResourceOffsets.random.nextInt() >>> 16) % 100 + 1;
        if (die <= thr) {
            success = true;
        }//if
        return success;
    }//func

    /**
     * 第二攻撃の効果を適用する
     */
    public final void applyEffects(BattleUnit attacker, BattleUnit defender) {
        pending = false;
        int[] sa = StatBuff.computeStats(attacker.effects);
        int[] da = StatBuff.computeStats(defender.effects);
        switch (attacker.actionType) {
            case 0:
                // Buffs are dropped before the new ids are applied, so effects added by this
                // action do not face the drop roll in the same call; item actions drop nothing.
                dropEffects(defender);
                break;
            case 1:

                if (BattleScreen.instance.selectedSkill.power > 0) {
                    dropEffects(defender);
                }//if
                break;
            default:
                break;
        }//switch
        // landed is overwritten on every call, whether the roll succeeds or not.
        this.landed = rollSecondHit(attacker.data, defender.data, sa, da, attacker.actionType);
        if (this.landed) {
            // 第二判定で成功したら状態変化を適用
            int[] removes;
            int[] adds;
            switch (attacker.actionType) {
                case 0:
                    ShopItem item = attacker.data.getEquippedItem(0);
                    if (item != null) {
                        removes = item.removeIds;
                        adds = item.addIds;
                    } else {
                        return;
                    }//if
                    break;
                case 1:
                    SkillData act = BattleScreen.instance.selectedSkill;
                    removes = act.removeIds;
                    adds = act.addIds;
                    break;
                case 2:
                    // item is the variable declared in the action-0 branch, which shares the
                    // switch's scope; here it is reassigned from the selected item.
                    item = BattleScreen.instance.selectedItem;
                    removes = item.removeIds;
                    adds = item.addIds;
                    break;
                default:
                    return;
            }//switch
            // Either list may be null, because the roll only requires one of them to be present.
            StatBuff.applyIdChanges(defender, removes, adds);
        }//if
    }//func


}//class
