/*
 * Loads one skill record when constructed, reading the resource through MIDletBridge field by
 * field in the order the class comment gives. readIds decodes both trailing id lists the same way.
 * A failed read is printed and swallowed, so the constructor still returns an object.
 */
package unnamed;

import java.io.DataInputStream;

import org.microemu.MIDletBridge;

/**
 * One skill, read from /text/Skill/<id>: UTF name, UTF description, byte targetKind, int effectId,
 * mpCost, hitCount, iconFrame, power, range, hitRate, then byte n and n add ids, byte m and m remove
 * ids. A plain attack is a skill too (the unit's defaultSkillId).
 */
public final class SkillData {
    public int id;
    public String name;
    public String description;
    // 1 one living ally, 2 all living allies, 3 one fallen ally, 4 every ally, 5 one monster,
    // 6 every visible monster, 7 the actor.
    public int targetKind;
    // Effect descriptor and effect script id.
    public int effectId;
    public int mpCost;
    // 0 shows no damage numbers.
    public int hitCount;
    public int iconFrame;
    // Above 0 damage scaled by magic, below 0 a heal.
    public int power;
    // Percent spread of power.
    public int range;
    // Chance of the status change.
    public int hitRate;
    public int[] addIds;
    public int[] removeIds;

    public SkillData(int id) {
        this.id = id;
        // The read order must match the file byte for byte; reading one field out of place shifts
        // every later value. If a read throws, the fields read so far keep their values, the rest
        // stay null or 0, and id is already set.
        try {
            DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "/text/Skill/" + id));
            this.name = stream.readUTF();
            this.description = stream.readUTF();
            this.targetKind = stream.readByte();
            this.effectId = stream.readInt();
            this.mpCost = stream.readInt();
            this.hitCount = stream.readInt();
            this.iconFrame = stream.readInt();
            this.power = stream.readInt();
            this.range = stream.readInt();
            this.hitRate = stream.readInt();
            this.addIds = readIds(stream);
            this.removeIds = readIds(stream);
            stream.close();
        } catch (Exception ex) {
            System.err.println("skill " + id + " err!");
            ex.printStackTrace();
        }
    }

    // A count of 0 gives null, which means no list.
    static int[] readIds(DataInputStream stream) throws java.io.IOException {
        // The count is a signed byte, so a list holds at most 127 ids, and a negative count is
        // treated like 0. Example: a count byte of 2 followed by two ints gives an array of length
        // 2.
        byte count = stream.readByte();
        if (count <= 0) {
            return null;
        }
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = stream.readInt();
        }
        return ids;
    }
}
