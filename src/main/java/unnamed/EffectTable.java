/*
 * Builds StatBuff records from binary resources, one new record per find call. The fields are read
 * in the fixed order of the resource layout, and the two id lists are read by SkillData.readIds.
 * During a battle the record's start turn is the battle's current round, so its duration counts
 * from the moment it is made.
 */
package unnamed;

import java.io.DataInputStream;

import org.microemu.MIDletBridge;

/**
 * Status effect definitions, read from /text/State/<id>: int kind, duration, chance, boolean
 * active, int priority, dropChance, twelve int rates (hp, mp, atk, def, spd, mag, res, hit, eva, crit,
 * dodge, luck), boolean silenced, blocked, flagged, int value, then byte n and n remove ids, byte m
 * and m add ids.
 */
public final class EffectTable {
    /**
     * Made on the first getInstance call and kept for the process.
     */
    private static EffectTable instance = null;

    public static EffectTable getInstance() {
        if (instance == null) {
            instance = new EffectTable();
        }
        return instance;
    }

    /**
     * A new effect each call, its duration counted from the current round.
     */
    public final StatBuff find(int id) {
        // A fresh record each call, so changing one unit's effect never touches another's.
        StatBuff buff = new StatBuff();
        buff.id = id;
        if (BattleScreen.instance != null) {
            // Outside a battle startTurn keeps its default.
            buff.startTurn = BattleScreen.instance.roundCount;
        }
        try {
            // For id 7 the resource is "/text/State/7".
            DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "/text/State/" + id));
            buff.kind = stream.readInt();
            buff.duration = stream.readInt();
            buff.chance = stream.readInt();
            buff.active = stream.readBoolean();
            buff.priority = stream.readInt();
            buff.dropChance = stream.readInt();
            buff.hpRate = stream.readInt();
            buff.mpRate = stream.readInt();
            buff.atkRate = stream.readInt();
            buff.defRate = stream.readInt();
            buff.spdRate = stream.readInt();
            buff.magRate = stream.readInt();
            buff.resRate = stream.readInt();
            buff.hitRate = stream.readInt();
            buff.evaRate = stream.readInt();
            buff.critRate = stream.readInt();
            buff.dodgeRate = stream.readInt();
            buff.luckRate = stream.readInt();
            buff.silenced = stream.readBoolean();
            buff.blocked = stream.readBoolean();
            buff.flagged = stream.readBoolean();
            buff.value = stream.readInt();
            // The remove and add id lists are each a count byte followed by that many ids.
            buff.removeIds = SkillData.readIds(stream);
            buff.addIds = SkillData.readIds(stream);
            stream.close();
        } catch (Exception ex) {
            System.err.println("state " + id + " err!");
            ex.printStackTrace();
        }
        return buff;
    }
}
