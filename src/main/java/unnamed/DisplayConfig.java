/*
 * Fixes the title-menu layout: a frame delay, text lines and colours, and screen points. Each
 * point is measured from TitleScreen.offsetX and offsetY as they stand when the object is built.
 */
package unnamed;

import java.util.Random;

public class DisplayConfig
{
    public int[] controlsColors;
    public String[] creditsLines;
    public String[] menuLabels;
    public String[] controlsLines;
    public String[] storyLines;
    public long frameDelay;
    public int baseX;
    public int baseY;
    public int originX;
    public int originY;
    public int[] offsets;
    public int[] sizes;
    public int rowHeight;
    public int textColor;
    public int[] coordinates;

    public DisplayConfig() {
        // 33 ms per frame is about 30 frames per second.
        frameDelay = 33L;
        new Random(System.currentTimeMillis());
        baseX = TitleScreen.offsetX;
        baseY = TitleScreen.offsetY;
        originX = baseX + 0;
        originY = baseY + 0;
        // Three steps around zero: -1, 0 and 1.
        offsets = new int[]{
                -1, 0, 1
        };
        // Two x,y pairs: even indices build on baseX and odd indices on baseY.
        sizes =  new int[]{
                baseX + 115, baseY + 178,
                baseX + 166, baseY + 181
        };
        // Vertical spacing in pixels between list rows.
        rowHeight = 18;
        // The list text is white.
        textColor = 0xffffff;
        // Eleven x,y pairs. Pair k sits at indices 2k and 2k+1, so coordinates[18] is baseX + 83
        // and coordinates[19] is baseY + 176.
        coordinates =  new int[]{
                baseX + 41, baseY + 51,
                baseX + 115, baseY + 51,
                baseX + 100, baseY + 54,
                baseX + 4, baseY + 52,
                baseX + 4, baseY + 40,
                baseX + 24, baseY + 60,
                baseX + 88, baseY + 60,
                baseX + 88, baseY + 20,
                baseX + 83, baseY + 46,
                baseX + 83, baseY + 176,
                baseX + 121, baseY + 76
        };
    }
}
