/*
 * Reads party data from binary resources under /text/Party/ through MIDletBridge, using
 * DataInputStream. loadParty reads the file named by the party id into a three-element Vector.
 * loadPartyEvents reads the file named id + "e": it applies scene and per-unit flags straight to
 * BattleController statics while reading, then builds ConditionGroup objects that each hold
 * BattleController tasks decoded by type. Both methods return null on any read error, so callers
 * must check for null, and each call opens the resource afresh.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;

public final class PartyLoader {

    /**
     * Returns a new instance on every call; the class has no fields, so any instance behaves the
     * same.
     */
    public static PartyLoader getInstance() {
        return new PartyLoader();
    }

    // Layout: byte count, count triples of ints, then two UTF strings.
    public final Vector loadParty(int partyId) {
        int index = 0;
        Vector result = new Vector();
        try {
            DataInputStream stream = new DataInputStream(
                    MIDletBridge.getResourceAsStream(getClass(), new StringBuffer().append("/text/Party/").append(partyId).toString()));
            // count is a signed byte, so the file holds at most 127 triples; a negative count
            // makes the array allocation throw, and null is returned.
            byte count = stream.readByte();
            // values[0] holds count and triple i sits at values[3i+1..3i+3]; count 2 gives length
            // 7 with triples at 1–3 and 4–6.
            int[] values = new int[count * 3 + 1];
            values[0] = count;
            while (index < count) {
                values[index * 3 + 1] = stream.readInt();
                values[index * 3 + 2] = stream.readInt();
                values[index * 3 + 3] = stream.readInt();
                index++;
            }
            // On success the Vector has exactly three elements: the int array, then the two
            // strings in file order.
            result.addElement(values);
            result.addElement(stream.readUTF());
            result.addElement(stream.readUTF());
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including a missing resource or a short file, discards the partial
            // Vector.
            result = null;
        }
        return result;
    }

    public final Vector loadPartyEvents(int partyId) {
        Vector result = new Vector();
        try {
            DataInputStream stream = new DataInputStream(
                    MIDletBridge.getResourceAsStream(getClass(), "/text/Party/" + partyId + "e"));
            // A leading true sets the scene flag before anything else is read.
            if (stream.readBoolean()) {
                BattleController.setSceneFlag();
            }
            int g = 0;
            // For each unit index g an int follows, and only when it is positive do two booleans
            // follow, so records differ in length. These calls change BattleController at once, so
            // a later read failure leaves them applied even though null is returned.
            int flagCount = stream.readInt();
            for (g = 0; g < flagCount; g++) {
                if (stream.readInt() > 0) {
                    if (stream.readBoolean()) {
                        BattleController.hideUnit(g);
                    }
                    if (stream.readBoolean()) {
                        BattleController.setUnitReady(g);
                    }
                }
            }
            int groupCount = stream.readInt();
            for (g = 0; g < groupCount; g++) {
                // Java evaluates the arguments left to right, so the five header ints are passed
                // in file order.
                ConditionGroup group = new ConditionGroup(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
                int taskCount = stream.readInt();
                for (int t = 0; t < taskCount; t++) {
                    byte type = stream.readByte();
                    BattleController task = new BattleController(type);
                    // Each task type has its own record layout.
                    switch (type) {
                        case 1: {
                            task.text = stream.readUTF();
                            break;
                        }
                        case 2: {
                            // The music name is present only when noMusic is false; the two fade
                            // flags always follow.
                            task.noMusic = stream.readBoolean();
                            if (!task.noMusic) {
                                task.musicName = stream.readUTF();
                            }
                            task.fadeOutMusic = stream.readBoolean();
                            task.fadeInMusic = stream.readBoolean();
                            break;
                        }
                        case 3: {
                            task.backgroundName = stream.readUTF();
                            break;
                        }
                        case 4: {
                            task.increase = stream.readBoolean();
                            task.statType = stream.readByte();
                            task.hpSP = stream.readInt();
                            task.targetGroup = stream.readInt();
                            break;
                        }
                        case 5: {
                            task.increase = stream.readBoolean();
                            task.ownerId = stream.readInt();
                            task.applyToAll = stream.readBoolean();
                            if (!task.applyToAll) {
                                task.targetGroup = stream.readInt();
                            }
                            break;
                        }
                        case 6: {
                            task.increase = stream.readBoolean();
                            task.hpSP = stream.readInt();
                            task.applyToAll = stream.readBoolean();
                            if (!task.applyToAll) {
                                task.targetGroup = stream.readInt();
                            }
                            task.allowReduceToZero = stream.readBoolean();
                            break;
                        }
                        case 7: {
                            task.increase = stream.readBoolean();
                            task.hpSP = stream.readInt();
                            task.applyToAll = stream.readBoolean();
                            if (!task.applyToAll) {
                                task.targetGroup = stream.readInt();
                            }
                            break;
                        }
                        case 8: {
                            // A type 8 record is two ints: targetIndex, then the replacement
                            // monster id.
                            task.targetIndex = stream.readInt();
                            task.replacementMonsterId = stream.readInt();
                            break;
                        }
                        case 10: {
                            task.increase = stream.readBoolean();
                            task.hpSP = stream.readInt();
                            task.applyToAll = stream.readBoolean();
                            if (!task.applyToAll) {
                                task.targetIndex = stream.readInt();
                            }
                            break;
                        }
                        case 11: {
                            task.increase = stream.readBoolean();
                            task.hpSP = stream.readInt();
                            task.applyToAll = stream.readBoolean();
                            if (!task.applyToAll) {
                                task.targetIndex = stream.readInt();
                            }
                            break;
                        }
                        case 12: {
                            task.increase = stream.readBoolean();
                            // The item name and targetGroup are present only when this flag is
                            // true; otherwise the record ends after it.
                            if (stream.readBoolean()) {
                                task.itemName = stream.readUTF();
                                task.targetGroup = stream.readInt();
                            }
                            break;
                        }
                        case 13: {
                            task.increase = stream.readBoolean();
                            task.statType = stream.readByte();
                            task.hpSP = stream.readInt();
                            task.targetIndex = stream.readInt();
                            break;
                        }
                        case 15: {
                            task.targetIndex = stream.readInt();
                            break;
                        }
                        case 16: {
                            task.increase = stream.readBoolean();
                            task.ownerId = stream.readInt();
                            task.targetIndex = stream.readInt();
                            break;
                        }
                        case 17: {
                            task.applyToAll = stream.readBoolean();
                            if (!task.applyToAll) {
                                task.targetGroup = stream.readInt();
                            }
                            break;
                        }
                        case 18: {
                            task.applyToAll = stream.readBoolean();
                            if (!task.applyToAll) {
                                task.targetIndex = stream.readInt();
                            }
                            break;
                        }
                        case 19: {
                            task.targetGroup = stream.readInt();
                            task.completionIndex = stream.readInt();
                            break;
                        }
                        case 20: {
                            task.startX = stream.readInt();
                            task.startY = stream.readInt();
                            task.frameCount = stream.readInt();
                            // The effect position is stored with ResourceOffsets.baseA and baseB
                            // already added.
                            task.effectX = stream.readInt() + ResourceOffsets.baseA;
                            task.effectY = stream.readInt() + ResourceOffsets.baseB;
                            // The frame sequence length is a signed byte, so at most 127 frames.
                            byte valueCount = stream.readByte();
                            task.frameSequence = new int[valueCount];
                            for (int j = 0; j < valueCount; j++) {
                                task.frameSequence[j] = stream.readInt();
                            }
                            // The delay is an 8-byte long, read before the effect name and the
                            // redraw flag.
                            task.effectDelay = stream.readLong();
                            task.effectName = stream.readUTF();
                            task.redrawAfterEffect = stream.readBoolean();
                            break;
                        }
                        case 21: {
                            // A type 21 record is a long shake delay followed by two ints:
                            // processTimes, then speed.
                            task.shakeDelay = stream.readLong();
                            task.processTimes = stream.readInt();
                            task.speed = stream.readInt();
                            break;
                        }
                        case 22: {
                            // The unit source uses up to two booleans: the first true gives
                            // fromGroup 1 with a unitIndex; otherwise the second true gives
                            // fromGroup 0 with a targetGroup; two falses give -1 with no int. Only
                            // action type 1 carries a skillId before the shared actionTarget and
                            // delay flag.
                            if (stream.readBoolean()) {
                                task.fromGroup = 1;
                                task.unitIndex = stream.readInt();
                            } else if (stream.readBoolean()) {
                                task.fromGroup = 0;
                                task.targetGroup = stream.readInt();
                            } else {
                                task.fromGroup = -1;
                            }
                            task.newActionType = stream.readByte();
                            switch (task.newActionType) {
                                case 1: {
                                    task.skillId = stream.readInt();
                                    break;
                                }
                            }
                            task.actionTarget = stream.readInt();
                            task.delayNextAction = stream.readBoolean();
                        }
                    }
                    // Every task is added, including types with no case, which read nothing past
                    // their type byte.
                    group.addTask(task);
                }
                result.addElement(group);
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }
}
