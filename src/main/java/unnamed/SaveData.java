/*
 * Holds a fresh game's starting values: the label, map id, hero cell and a few bytes, plus 59
 * flags and 13 counters. It also holds the per-opcode byte arrays, which callers fetch by number
 * through bufferForOpcode. The constructor fills every instance field, so no array field starts
 * null. Scripts change this state from outside through scene.saveData: GenericEvent sets and
 * clears visitedFlags, and MoveEvent overwrites label. createDescriptor is static and touches no
 * instance state.
 */
package unnamed;

/**
 * Holds one small byte buffer per supported opcode. allowedOpcodes, the buffer fields, their
 * allocations in the constructor and the cases in bufferForOpcode all cover the same opcode set,
 * so adding an opcode means changing all four.
 */
public final class SaveData
{
    /**
     * These static fields are shared by every instance, so changing one affects all tables.
     */
    public static String primaryName;
    /**
     * Like primaryName, this is never assigned in this class, so it stays null until set from
     * elsewhere.
     */
    public static String secondaryName;
    public static int maxSize = 99999;
    public static boolean enabledFlag = false;
    public static boolean flagOne = false;
    public static boolean flagTwo = false;
    public static boolean flagThree = false;
    public static int sizeLimit = 125;
    /**
     * MoveEvent type 6 replaces this with a non-empty heroName; an empty name leaves it unchanged.
     */
    public String label;
    public byte mode;
    /**
     * Held as an int, unlike the byte-sized fields after it, so a map id is not limited to a byte.
     */
    public int mapId;
    public byte heroCol;
    public byte heroRow;
    public byte depth;
    public byte shift;
    /**
     * GenericEvent indexes this directly with a script value, so the array length bounds the
     * usable flag ids.
     */
    public boolean[] visitedFlags;
    public int[] pendingOpcodes;
    public int[] counters;
    /**
     * A caller can walk every buffer by passing each entry here to bufferForOpcode, which then
     * never returns null as long as the four places agree.
     */
    public short[] allowedOpcodes;
    /**
     * bufferForOpcode returns these arrays themselves, not copies, so writing through its result
     * changes this object.
     */
    public byte[] opcodeBuffer0;
    public byte[] opcodeBuffer35;
    public byte[] opcodeBuffer3;
    public byte[] opcodeBuffer118;
    public byte[] opcodeBuffer119;
    public byte[] opcodeBuffer120;
    public byte[] opcodeBuffer5;
    public byte[] opcodeBuffer55;
    public byte[] opcodeBuffer6;
    public byte[] opcodeBuffer7;
    public byte[] opcodeBuffer8;
    public byte[] opcodeBuffer9;
    public byte[] opcodeBuffer24;
    public byte[] opcodeBuffer115;
    public byte[] opcodeBuffer10;
    public byte[] opcodeBuffer11;
    public byte[] opcodeBuffer12;
    public byte[] opcodeBuffer19;
    public byte[] opcodeBuffer20;
    public byte[] opcodeBuffer21;
    public byte[] opcodeBuffer23;
    public byte[] opcodeBuffer26;
    public byte[] opcodeBuffer27;
    /**
     * 199 and 200 sit between 27 and 29 here and in allowedOpcodes, but come last in
     * bufferForOpcode.
     */
    public byte[] opcodeBuffer199;
    public byte[] opcodeBuffer200;
    public byte[] opcodeBuffer29;
    public byte[] opcodeBuffer126;
    public byte[] opcodeBuffer34;
    public byte[] opcodeBuffer92;
    public byte[] opcodeBuffer127;
    public byte[] opcodeBuffer128;
    public byte[] opcodeBuffer129;
    public byte[] opcodeBuffer130;
    public byte[] opcodeBuffer131;
    public byte[] opcodeBuffer38;
    public byte[] opcodeBuffer132;
    public byte[] opcodeBuffer133;
    public byte[] opcodeBuffer134;
    public byte[] opcodeBuffer135;
    public byte[] opcodeBuffer136;
    public byte[] opcodeBuffer42;
    public byte[] opcodeBuffer46;
    public byte[] opcodeBuffer137;
    public byte[] opcodeBuffer138;
    public byte[] opcodeBuffer49;
    public byte[] opcodeBuffer139;
    public byte[] opcodeBuffer140;
    public byte[] opcodeBuffer141;
    /**
     * From here the order runs 144, 142, 145, 143, 146, and allowedOpcodes repeats it, while
     * bufferForOpcode lists them in ascending order.
     */
    public byte[] opcodeBuffer144;
    public byte[] opcodeBuffer142;
    public byte[] opcodeBuffer145;
    public byte[] opcodeBuffer143;
    public byte[] opcodeBuffer146;
    public byte[] opcodeBuffer50;
    public byte[] opcodeBuffer147;
    public byte[] opcodeBuffer148;
    public byte[] opcodeBuffer51;
    public byte[] opcodeBuffer149;
    public byte[] opcodeBuffer150;
    public byte[] opcodeBuffer151;
    public byte[] opcodeBuffer152;
    public byte[] opcodeBuffer153;
    public byte[] opcodeBuffer154;
    public byte[] opcodeBuffer155;
    public byte[] opcodeBuffer156;
    public byte[] opcodeBuffer54;
    public byte[] opcodeBuffer56;
    public byte[] opcodeBuffer122;
    public byte[] opcodeBuffer123;
    public byte[] opcodeBuffer124;
    public byte[] opcodeBuffer58;
    public byte[] opcodeBuffer61;
    public byte[] opcodeBuffer63;
    public byte[] opcodeBuffer160;
    public byte[] opcodeBuffer162;
    public byte[] opcodeBuffer163;
    public byte[] opcodeBuffer67;
    public byte[] opcodeBuffer157;
    public byte[] opcodeBuffer158;
    public byte[] opcodeBuffer159;
    public byte[] opcodeBuffer93;
    public byte[] opcodeBuffer164;
    public byte[] opcodeBuffer165;
    public byte[] opcodeBuffer166;
    public byte[] opcodeBuffer167;
    public byte[] opcodeBuffer168;
    public byte[] opcodeBuffer169;
    public byte[] opcodeBuffer170;
    public byte[] opcodeBuffer94;
    public byte[] opcodeBuffer171;
    public byte[] opcodeBuffer172;
    public byte[] opcodeBuffer95;
    public byte[] opcodeBuffer96;
    public byte[] opcodeBuffer97;
    public byte[] opcodeBuffer98;
    public byte[] opcodeBuffer99;
    public byte[] opcodeBuffer117;
    public byte[] opcodeBuffer173;
    public byte[] opcodeBuffer174;
    public byte[] opcodeBuffer175;
    public byte[] opcodeBuffer176;
    public byte[] opcodeBuffer177;
    public byte[] opcodeBuffer178;
    public byte[] opcodeBuffer179;
    public byte[] opcodeBuffer180;
    public byte[] opcodeBuffer181;
    public byte[] opcodeBuffer182;
    public byte[] opcodeBuffer183;
    public byte[] opcodeBuffer184;
    public byte[] opcodeBuffer185;
    public byte[] opcodeBuffer186;
    public byte[] opcodeBuffer187;
    /**
     * 189 and 190 come before 188 here, in allowedOpcodes and in the allocations, but not in
     * bufferForOpcode.
     */
    public byte[] opcodeBuffer189;
    public byte[] opcodeBuffer190;
    public byte[] opcodeBuffer188;
    public byte[] opcodeBuffer191;
    public byte[] opcodeBuffer192;
    public byte[] opcodeBuffer193;
    public byte[] opcodeBuffer194;
    public byte[] opcodeBuffer195;
    public byte[] opcodeBuffer197;
    public byte[] opcodeBuffer198;

    /**
     * Allocates every buffer up front, so on a constructed object bufferForOpcode returns non-null
     * for each listed opcode.
     */
    public SaveData() {
        // Starts empty, not null.
        label = "";
        // Every array created below starts filled with zeros or false, as Java initializes new
        // arrays.
        mode = 0;
        // The byte fields below must stay within -128 to 127.
        mapId = 10;
        heroCol = 7;
        heroRow = 9;
        depth = 4;
        shift = 4;
        // Valid indices are 0 to 58.
        visitedFlags = new boolean[59];
        // Starts as an empty array rather than null, so its length is 0 and loops over it run zero
        // times.
        pendingOpcodes = new int[0];
        // Valid indices are 0 to 12.
        counters = new int[13];
        // Listed in field declaration order, not numeric order. Values up to 200 do not fit in a
        // byte, which is why the entries are shorts. Opcodes missing here, such as 1, 2 or 196,
        // have no buffer.
        allowedOpcodes = new short[] {
                0, 35, 3, 118, 119,
                120, 5, 55, 6, 7,
                8, 9, 24, 115,
                10, 11, 12, 19, 20,
                21, 23, 26, 27, 199,
                200, 29, 126, 34, 92,
                127, 128, 129, 130,
                131, 38, 132, 133,
                134, 135, 136, 42,
                46, 137, 138, 49,
                139, 140, 141, 144,
                142, 145, 143, 146,
                50, 147, 148, 51,
                149, 150, 151, 152,
                153, 154, 155, 156,
                54, 56, 122, 123, 124,
                58, 61, 63,
                160, 162, 163, 67,
                157, 158, 159, 93,
                164, 165, 166, 167,
                168, 169, 170,
                94, 171, 172, 95, 96, 97,
                98, 99, 117, 173,
                174, 175, 176, 177,
                178, 179, 180,
                181, 182, 183, 184,
                185, 186, 187, 189,
                190, 188, 191, 192,
                193, 194, 195, 197, 198
        };
        // Most buffers are one byte long. Opcodes 3, 119, 120 and 134 get two bytes; 23, 54 and 96
        // to 99 get three; 55 gets seven and 5 gets eight. Indexing past these lengths throws.
        opcodeBuffer0 = new byte[1];
        opcodeBuffer35 = new byte[1];
        opcodeBuffer3 = new byte[2];
        opcodeBuffer118 = new byte[1];
        opcodeBuffer119 = new byte[2];
        opcodeBuffer120 = new byte[2];
        // The longest buffer: indices 0 to 7 are valid, so bufferForOpcode(5)[8] throws
        // ArrayIndexOutOfBoundsException.
        opcodeBuffer5 = new byte[8];
        opcodeBuffer55 = new byte[7];
        opcodeBuffer6 = new byte[1];
        opcodeBuffer7 = new byte[1];
        opcodeBuffer8 = new byte[1];
        opcodeBuffer9 = new byte[1];
        opcodeBuffer24 = new byte[1];
        opcodeBuffer115 = new byte[1];
        opcodeBuffer10 = new byte[1];
        opcodeBuffer11 = new byte[1];
        opcodeBuffer12 = new byte[1];
        opcodeBuffer19 = new byte[1];
        opcodeBuffer20 = new byte[1];
        opcodeBuffer21 = new byte[1];
        opcodeBuffer23 = new byte[3];
        opcodeBuffer26 = new byte[1];
        opcodeBuffer27 = new byte[1];
        opcodeBuffer199 = new byte[1];
        opcodeBuffer200 = new byte[1];
        opcodeBuffer29 = new byte[1];
        opcodeBuffer126 = new byte[1];
        opcodeBuffer34 = new byte[1];
        opcodeBuffer92 = new byte[1];
        opcodeBuffer127 = new byte[1];
        opcodeBuffer128 = new byte[1];
        opcodeBuffer129 = new byte[1];
        opcodeBuffer130 = new byte[1];
        opcodeBuffer131 = new byte[1];
        opcodeBuffer38 = new byte[1];
        opcodeBuffer132 = new byte[1];
        opcodeBuffer133 = new byte[1];
        opcodeBuffer134 = new byte[2];
        opcodeBuffer135 = new byte[1];
        opcodeBuffer136 = new byte[1];
        opcodeBuffer42 = new byte[1];
        opcodeBuffer46 = new byte[1];
        opcodeBuffer137 = new byte[1];
        opcodeBuffer138 = new byte[1];
        opcodeBuffer49 = new byte[1];
        opcodeBuffer139 = new byte[1];
        opcodeBuffer140 = new byte[1];
        opcodeBuffer141 = new byte[1];
        opcodeBuffer144 = new byte[1];
        opcodeBuffer142 = new byte[1];
        opcodeBuffer145 = new byte[1];
        opcodeBuffer143 = new byte[1];
        opcodeBuffer146 = new byte[1];
        opcodeBuffer50 = new byte[1];
        opcodeBuffer147 = new byte[1];
        opcodeBuffer148 = new byte[1];
        opcodeBuffer51 = new byte[1];
        opcodeBuffer149 = new byte[1];
        opcodeBuffer150 = new byte[1];
        opcodeBuffer151 = new byte[1];
        opcodeBuffer152 = new byte[1];
        opcodeBuffer153 = new byte[1];
        opcodeBuffer154 = new byte[1];
        opcodeBuffer155 = new byte[1];
        opcodeBuffer156 = new byte[1];
        opcodeBuffer54 = new byte[3];
        opcodeBuffer56 = new byte[1];
        opcodeBuffer122 = new byte[1];
        opcodeBuffer123 = new byte[1];
        opcodeBuffer124 = new byte[1];
        opcodeBuffer58 = new byte[1];
        opcodeBuffer61 = new byte[1];
        opcodeBuffer63 = new byte[1];
        opcodeBuffer160 = new byte[1];
        opcodeBuffer162 = new byte[1];
        opcodeBuffer163 = new byte[1];
        opcodeBuffer67 = new byte[1];
        opcodeBuffer157 = new byte[1];
        opcodeBuffer158 = new byte[1];
        opcodeBuffer159 = new byte[1];
        opcodeBuffer93 = new byte[1];
        opcodeBuffer164 = new byte[1];
        opcodeBuffer165 = new byte[1];
        opcodeBuffer166 = new byte[1];
        opcodeBuffer167 = new byte[1];
        opcodeBuffer168 = new byte[1];
        opcodeBuffer169 = new byte[1];
        opcodeBuffer170 = new byte[1];
        opcodeBuffer94 = new byte[1];
        opcodeBuffer171 = new byte[1];
        opcodeBuffer172 = new byte[1];
        opcodeBuffer95 = new byte[1];
        // 96 to 99 each get their own three-byte array; they share no storage.
        opcodeBuffer96 = new byte[3];
        opcodeBuffer97 = new byte[3];
        opcodeBuffer98 = new byte[3];
        opcodeBuffer99 = new byte[3];
        opcodeBuffer117 = new byte[1];
        opcodeBuffer173 = new byte[1];
        opcodeBuffer174 = new byte[1];
        opcodeBuffer175 = new byte[1];
        opcodeBuffer176 = new byte[1];
        opcodeBuffer177 = new byte[1];
        opcodeBuffer178 = new byte[1];
        opcodeBuffer179 = new byte[1];
        opcodeBuffer180 = new byte[1];
        opcodeBuffer181 = new byte[1];
        opcodeBuffer182 = new byte[1];
        opcodeBuffer183 = new byte[1];
        opcodeBuffer184 = new byte[1];
        opcodeBuffer185 = new byte[1];
        opcodeBuffer186 = new byte[1];
        opcodeBuffer187 = new byte[1];
        opcodeBuffer189 = new byte[1];
        opcodeBuffer190 = new byte[1];
        opcodeBuffer188 = new byte[1];
        opcodeBuffer191 = new byte[1];
        opcodeBuffer192 = new byte[1];
        opcodeBuffer193 = new byte[1];
        opcodeBuffer194 = new byte[1];
        opcodeBuffer195 = new byte[1];
        opcodeBuffer197 = new byte[1];
        opcodeBuffer198 = new byte[1];
    }

    /**
     * Only id 1 yields a descriptor; every other id returns null.
     */
    public static ItemData createDescriptor(int id) {
        ItemData descriptor;
        switch(id) {
            case 1:
                // Each call builds a new ItemData with its own new int array, so two calls with id
                // 1 return separate objects that can be changed independently.
                descriptor = new ItemData("push.png", 0, 1, 8, new int[]{50, 50, 70, 70, 100, 100, 100, 100});
                break;
            default:
                // Every id except 1, including 0 and negative ids, ends here.
                descriptor = null;
        }

        return descriptor;
    }

    // Returns the buffer belonging to the given opcode, or null for an unknown opcode.
    public final byte[] bufferForOpcode(int opcode) {
        byte[] buffer;
        // Cases run in ascending opcode order, unlike the field declarations and allowedOpcodes,
        // so a new opcode goes in here by value and in the other places by their own order.
        switch (opcode) {
            case 0:
                // For example, bufferForOpcode(0) returns the one-byte opcodeBuffer0, while
                // bufferForOpcode(1) falls to default and returns null.
                buffer = this.opcodeBuffer0;
                break;
            case 3:
                buffer = this.opcodeBuffer3;
                break;
            case 5:
                buffer = this.opcodeBuffer5;
                break;
            case 6:
                buffer = this.opcodeBuffer6;
                break;
            case 7:
                buffer = this.opcodeBuffer7;
                break;
            case 8:
                buffer = this.opcodeBuffer8;
                break;
            case 9:
                buffer = this.opcodeBuffer9;
                break;
            case 10:
                buffer = this.opcodeBuffer10;
                break;
            case 11:
                buffer = this.opcodeBuffer11;
                break;
            case 12:
                buffer = this.opcodeBuffer12;
                break;
            case 19:
                buffer = this.opcodeBuffer19;
                break;
            case 20:
                buffer = this.opcodeBuffer20;
                break;
            case 21:
                buffer = this.opcodeBuffer21;
                break;
            case 23:
                buffer = this.opcodeBuffer23;
                break;
            case 24:
                buffer = this.opcodeBuffer24;
                break;
            case 26:
                buffer = this.opcodeBuffer26;
                break;
            case 27:
                buffer = this.opcodeBuffer27;
                break;
            case 29:
                buffer = this.opcodeBuffer29;
                break;
            case 34:
                buffer = this.opcodeBuffer34;
                break;
            case 35:
                buffer = this.opcodeBuffer35;
                break;
            case 38:
                buffer = this.opcodeBuffer38;
                break;
            case 42:
                buffer = this.opcodeBuffer42;
                break;
            case 46:
                buffer = this.opcodeBuffer46;
                break;
            case 49:
                buffer = this.opcodeBuffer49;
                break;
            case 50:
                buffer = this.opcodeBuffer50;
                break;
            case 51:
                buffer = this.opcodeBuffer51;
                break;
            case 54:
                buffer = this.opcodeBuffer54;
                break;
            // Returns the seven-byte array, so indices 0 to 6 are valid.
            case 55:
                buffer = this.opcodeBuffer55;
                break;
            case 56:
                buffer = this.opcodeBuffer56;
                break;
            case 58:
                buffer = this.opcodeBuffer58;
                break;
            case 61:
                buffer = this.opcodeBuffer61;
                break;
            case 63:
                buffer = this.opcodeBuffer63;
                break;
            case 67:
                buffer = this.opcodeBuffer67;
                break;
            case 92:
                buffer = this.opcodeBuffer92;
                break;
            case 93:
                buffer = this.opcodeBuffer93;
                break;
            case 94:
                buffer = this.opcodeBuffer94;
                break;
            case 95:
                buffer = this.opcodeBuffer95;
                break;
            case 96:
                buffer = this.opcodeBuffer96;
                break;
            case 97:
                buffer = this.opcodeBuffer97;
                break;
            case 98:
                buffer = this.opcodeBuffer98;
                break;
            case 99:
                buffer = this.opcodeBuffer99;
                break;
            case 115:
                buffer = this.opcodeBuffer115;
                break;
            case 117:
                buffer = this.opcodeBuffer117;
                break;
            case 118:
                buffer = this.opcodeBuffer118;
                break;
            case 119:
                buffer = this.opcodeBuffer119;
                break;
            case 120:
                buffer = this.opcodeBuffer120;
                break;
            case 122:
                buffer = this.opcodeBuffer122;
                break;
            case 123:
                buffer = this.opcodeBuffer123;
                break;
            case 124:
                buffer = this.opcodeBuffer124;
                break;
            case 126:
                buffer = this.opcodeBuffer126;
                break;
            case 127:
                buffer = this.opcodeBuffer127;
                break;
            case 128:
                buffer = this.opcodeBuffer128;
                break;
            case 129:
                buffer = this.opcodeBuffer129;
                break;
            case 130:
                buffer = this.opcodeBuffer130;
                break;
            case 131:
                buffer = this.opcodeBuffer131;
                break;
            case 132:
                buffer = this.opcodeBuffer132;
                break;
            case 133:
                buffer = this.opcodeBuffer133;
                break;
            case 134:
                buffer = this.opcodeBuffer134;
                break;
            case 135:
                buffer = this.opcodeBuffer135;
                break;
            case 136:
                buffer = this.opcodeBuffer136;
                break;
            case 137:
                buffer = this.opcodeBuffer137;
                break;
            case 138:
                buffer = this.opcodeBuffer138;
                break;
            case 139:
                buffer = this.opcodeBuffer139;
                break;
            case 140:
                buffer = this.opcodeBuffer140;
                break;
            case 141:
                buffer = this.opcodeBuffer141;
                break;
            case 142:
                buffer = this.opcodeBuffer142;
                break;
            case 143:
                buffer = this.opcodeBuffer143;
                break;
            case 144:
                buffer = this.opcodeBuffer144;
                break;
            case 145:
                buffer = this.opcodeBuffer145;
                break;
            case 146:
                buffer = this.opcodeBuffer146;
                break;
            case 147:
                buffer = this.opcodeBuffer147;
                break;
            case 148:
                buffer = this.opcodeBuffer148;
                break;
            case 149:
                buffer = this.opcodeBuffer149;
                break;
            case 150:
                buffer = this.opcodeBuffer150;
                break;
            case 151:
                buffer = this.opcodeBuffer151;
                break;
            case 152:
                buffer = this.opcodeBuffer152;
                break;
            case 153:
                buffer = this.opcodeBuffer153;
                break;
            case 154:
                buffer = this.opcodeBuffer154;
                break;
            case 155:
                buffer = this.opcodeBuffer155;
                break;
            case 156:
                buffer = this.opcodeBuffer156;
                break;
            case 157:
                buffer = this.opcodeBuffer157;
                break;
            case 158:
                buffer = this.opcodeBuffer158;
                break;
            case 159:
                buffer = this.opcodeBuffer159;
                break;
            case 160:
                buffer = this.opcodeBuffer160;
                break;
            // There is no case 161, matching its absence from allowedOpcodes and from the fields.
            case 162:
                buffer = this.opcodeBuffer162;
                break;
            case 163:
                buffer = this.opcodeBuffer163;
                break;
            case 164:
                buffer = this.opcodeBuffer164;
                break;
            case 165:
                buffer = this.opcodeBuffer165;
                break;
            case 166:
                buffer = this.opcodeBuffer166;
                break;
            case 167:
                buffer = this.opcodeBuffer167;
                break;
            case 168:
                buffer = this.opcodeBuffer168;
                break;
            case 169:
                buffer = this.opcodeBuffer169;
                break;
            case 170:
                buffer = this.opcodeBuffer170;
                break;
            case 171:
                buffer = this.opcodeBuffer171;
                break;
            case 172:
                buffer = this.opcodeBuffer172;
                break;
            case 173:
                buffer = this.opcodeBuffer173;
                break;
            case 174:
                buffer = this.opcodeBuffer174;
                break;
            case 175:
                buffer = this.opcodeBuffer175;
                break;
            case 176:
                buffer = this.opcodeBuffer176;
                break;
            case 177:
                buffer = this.opcodeBuffer177;
                break;
            case 178:
                buffer = this.opcodeBuffer178;
                break;
            case 179:
                buffer = this.opcodeBuffer179;
                break;
            case 180:
                buffer = this.opcodeBuffer180;
                break;
            case 181:
                buffer = this.opcodeBuffer181;
                break;
            case 182:
                buffer = this.opcodeBuffer182;
                break;
            case 183:
                buffer = this.opcodeBuffer183;
                break;
            case 184:
                buffer = this.opcodeBuffer184;
                break;
            case 185:
                buffer = this.opcodeBuffer185;
                break;
            case 186:
                buffer = this.opcodeBuffer186;
                break;
            case 187:
                buffer = this.opcodeBuffer187;
                break;
            case 188:
                buffer = this.opcodeBuffer188;
                break;
            case 189:
                buffer = this.opcodeBuffer189;
                break;
            case 190:
                buffer = this.opcodeBuffer190;
                break;
            case 191:
                buffer = this.opcodeBuffer191;
                break;
            case 192:
                buffer = this.opcodeBuffer192;
                break;
            case 193:
                buffer = this.opcodeBuffer193;
                break;
            case 194:
                buffer = this.opcodeBuffer194;
                break;
            case 195:
                buffer = this.opcodeBuffer195;
                break;
            // Likewise there is no case 196.
            case 197:
                buffer = this.opcodeBuffer197;
                break;
            case 198:
                buffer = this.opcodeBuffer198;
                break;
            // These come last here, though 199 and 200 follow 27 in allowedOpcodes.
            case 199:
                buffer = this.opcodeBuffer199;
                break;
            case 200:
                buffer = this.opcodeBuffer200;
                break;
            default:
                // Reached for every opcode not in allowedOpcodes, such as 1, 2, 4, 13 to 18, 125
                // or any value above 200, so callers must test for null before indexing.
                buffer = null;
        }

        return buffer;
    }
}
