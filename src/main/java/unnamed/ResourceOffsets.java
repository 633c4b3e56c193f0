/*
 * Holds screen positions for the battle view, shared through one interface. Every value is
 * computed once, when the interface is initialized, from TitleScreen.offsetX and offsetY. The
 * single Random, seeded with the start-up time, is shared by everything that reads it.
 */
package unnamed;

import java.util.Random;

public interface ResourceOffsets
{
    public static final int baseA = TitleScreen.offsetX;
    public static final int baseB = TitleScreen.offsetY;
    public static final Random random = new Random(System.currentTimeMillis());
    /**
     * Each array holds x,y pairs. Even indices are offsets from baseA and odd ones from baseB, so
     * commandBarCoords[2] is baseA + 15 and commandBarCoords[3] is baseB + 146.
     */
    public static final int[] commandBarCoords =  {
            baseA + 0, baseB + 143,
            baseA + 15, baseB + 146,
            baseA + 0, baseB + 143
    };
    /**
     * Eight x,y pairs; index 2k is the x of pair k.
     */
    public static final int[] allyStatusCoords =  {
            baseA + 5, baseB + 162,
            baseA + 24, baseB + 181,
            baseA + 23, baseB + 181,
            baseA + 54, baseB + 192,
            baseA + 25, baseB + 183,
            baseA + 23, baseB + 189,
            baseA + 54, baseB + 205,
            baseA + 25, baseB + 191
    };
    /**
     * Five x,y pairs, laid out like the arrays above.
     */
    public static final int[] listCoords =  {
            baseA + 16, baseB + 163,
            baseA + 2, baseB + 164,
            baseA + 15, baseB + 163,
            baseA + 160, baseB + 185,
            baseA + 87, baseB + 168
    };
    /**
     * Two points with the same x, 25 pixels apart vertically.
     */
    public static final int[] listArrowCoords =  {
            baseA + 82, baseB + 162,
            baseA + 82, baseB + 187
    };
    /**
     * A single point, stored as two scalars rather than a pair array.
     */
    public static final int mpCostX = baseA + 126;
    public static final int mpCostY = baseB + 178;
    public static final int statePanelX = baseA + 0;
    public static final int statePanelY = baseB + 161;
    /**
     * Five x,y pairs; the first is exactly the base offset.
     */
    public static final int[] messageCoords =  {
            baseA + 0, baseB + 0,
            baseA + 88, baseB + 2,
            baseA + 12, baseB + 2,
            baseA + 160, baseB + 10,
            baseA + 160, baseB + 12
    };
    /**
     * Together with backgroundY, the background is drawn at the base offset itself.
     */
    public static final int backgroundX = baseA + 0;
    public static final int backgroundY = baseB + 0;
}
