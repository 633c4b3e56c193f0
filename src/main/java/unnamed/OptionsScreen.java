/*
 * Runs a blocking options menu on a GameCanvas: the constructor loads sprites and text, then
 * runLoop polls keys, redraws and flushes each frame until finished is set. Both handleKeys and
 * render branch on mode. Mode 0 is a cursor list where FIRE toggles sound, opens a text view, or
 * quits or exits the current scene, and LEFT/RIGHT on row 1 change the music volume. Modes 1 and 2
 * scroll text between 0 and maxScroll, and mode 3 shows credits. selectedIndex, scrollOffset and
 * maxScroll are shared between the two, so render relies on handleKeys keeping them in range;
 * positions come from inherited layout arrays.
 */
package unnamed;

import current.AVGMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class OptionsScreen extends DisplayConfig {

    /**
     * Grows maxChars from its current value until maxChars * charWidth exceeds 166, then steps
     * back one, leaving the largest count that fits in 166 pixels; e.g. charWidth 12 from 0 stops
     * at 14 (168) and leaves 13 (156). charWidth must be positive or the loop does not end. The
     * return is 1 when charWidth * 4 passes 73 (19 gives 76) and 2 otherwise (18 gives 72); the
     * constructor ignores it.
     */
    private int computeLayout() {
        while (maxChars * charWidth <= 166) {
            maxChars++;
        }
        maxChars--;
        return charWidth * 4 > 73 ? 1 : 2;
    }

    // Loads the sprite only when not loaded yet; on failure returns null.
    private static Sprite loadSprite(Sprite sprite, String folder, String fileName, int frameWidth, int frameHeight) {
        // A sprite that is already loaded passes through unchanged, so the callers can assign the
        // result back to the same field without reloading. The path is "/images/" + folder +
        // fileName, so folder must end with a slash, as "info/" does.
        if (sprite == null) {
            try {
                // Zero for both frame sizes makes a single-frame sprite from the whole image;
                // otherwise the image is cut into frameWidth x frameHeight frames, such as the 7x7
                // digits that drawNumber selects by frame index.
                sprite = frameWidth == 0 && frameHeight == 0
                        ? new Sprite(Image.createImage(new StringBuffer().append("/images/").append(folder).append(fileName).toString()))
                        : new Sprite(Image.createImage(new StringBuffer().append("/images/").append(folder).append(fileName).toString()), frameWidth, frameHeight);
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("path = ").append(folder).append(" err!!").toString());
                System.err.println(new StringBuffer().append("image's name = ").append(fileName).append(" err!!").toString());
                ex.printStackTrace();
                sprite = null;
            }
        }
        return sprite;
    }

    /**
     * Loads the background only on first use, places it at the inherited origin, puts the cursor
     * back on the first row and stores the page value; garbage collection is requested after the
     * loading.
     */
    private void setMode(byte page) {
        backgroundSprite = loadSprite(backgroundSprite, "info/", "info_cmd_systembg.png", 0, 0);
        backgroundSprite.setPosition(originX, originY);
        selectedIndex = 0;
        collectGarbage();
        this.page = page;
    }

    /**
     * keys is the raw getKeyStates bitmask, and each case matches one exact key value, so two keys
     * held together match no case and the frame does nothing.
     */
    private void handleKeys(int keys) {
        boolean on = true;
        switch (keys) {
            case GameCanvas.UP_PRESSED: {
                switch (mode) {
                    case 0: {
                        // UP wraps from the first row to the last; with 7 labels, UP on row 0
                        // lands on row 6.
                        if (--selectedIndex < 0) {
                            selectedIndex = menuLabels.length - 1;
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        // In the text views UP clamps at the top instead of wrapping.
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        break;
                    }
                }
                break;
            }
            case GameCanvas.LEFT_PRESSED: {
                switch (mode) {
                    case 0: {
                        switch (selectedIndex) {
                            case 1: {
                                // On the volume row each consecutive LEFT increases pendingValue
                                // and resets pendingStep, so successive presses ask for the
                                // current volume minus 1, then minus 2, then minus 3; a RIGHT in
                                // between restarts the count.
                                pendingStep = 0;
                                pendingValue++;
                                AudioConfig.setVolume(GameMap.bgmPlayer, AudioConfig.getVolume() - pendingValue);
                            }
                        }
                    }
                }
                break;
            }
            case GameCanvas.RIGHT_PRESSED: {
                switch (mode) {
                    case 0: {
                        switch (selectedIndex) {
                            case 1: {
                                // Mirror of LEFT: consecutive RIGHT presses ask for plus 1, plus
                                // 2, plus 3, and pendingValue is reset so the next LEFT starts
                                // again at 1.
                                pendingStep++;
                                pendingValue = 0;
                                AudioConfig.setVolume(GameMap.bgmPlayer, AudioConfig.getVolume() + pendingStep);
                            }
                        }
                    }
                }
                break;
            }
            case GameCanvas.DOWN_PRESSED: {
                switch (mode) {
                    case 0: {
                        // DOWN wraps from the last row back to row 0.
                        if (++selectedIndex > menuLabels.length - 1) {
                            selectedIndex = 0;
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        // Clamped at the maxScroll that FIRE computed when the view was opened.
                        if (++scrollOffset > maxScroll) {
                            scrollOffset = maxScroll;
                        }
                        break;
                    }
                }
                break;
            }
            case GameCanvas.FIRE_PRESSED: {
                switch (mode) {
                    case 0: {
                        switch (selectedIndex) {
                            case 0: {
                                // on is always true, so this flips the flag; AudioConfig gets the
                                // new state and render shows ON or OFF from the local copy.
                                soundEnabled = soundEnabled ? false : on;
                                AudioConfig.setSoundEnabled(soundEnabled);
                                break;
                            }
                            case 2: {
                                mode = 1;
                                scrollOffset = 0;
                                // controlsLines needs at least visibleRows entries, since render reads
                                // rows scrollOffset..scrollOffset+visibleRows-1; 10 labels with 6
                                // rows give a maxScroll of 4.
                                maxScroll = controlsLines.length - visibleRows;
                                break;
                            }
                            case 3: {
                                scrollOffset = 0;
                                // storyLines needs at least visibleRows entries for the same
                                // reason as the controls list.
                                maxScroll = storyLines.length - visibleRows;
                                mode = 2;
                                break;
                            }
                            case 4: {
                                // The credits view does not scroll, so scrollOffset and maxScroll
                                // are left as they are.
                                mode = 3;
                                break;
                            }
                            case 5: {
                                // finished is set before handing control to the current GameScene,
                                // so runLoop stops after this frame.
                                finished = true;
                                GameScene.current.quit();
                                break;
                            }
                            case 6: {
                                finished = true;
                                GameScene.current.exitTo(false);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case GameCanvas.GAME_C_PRESSED: {
                switch (mode) {
                    case 0: {
                        requestExit();
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        mode = 0;
                        break;
                    }
                }
                break;
            }
        }
    }

    // Draws a number digit by digit from a digit sprite; anchor uses Graphics anchor values.
    private static void drawNumber(Graphics graphics, Sprite sprite, int value, int x, int y, int spacing, int anchor) {
        // Counts decimal digits with a do-while so that zero still counts as one; 305 gives 3. The
        // sign is dropped and no minus is drawn.
        int digits = 0;
        int absValue = Math.abs(value);
        int dx;
        int dy;
        if (value < 0) {
            value *= -1;
        }
        do {
            digits++;
            absValue /= 10;
        } while (absValue != 0);
        // Anchors are sums of the Graphics flags: 3 is HCENTER|VCENTER, 6 VCENTER|LEFT, 10
        // VCENTER|RIGHT, 17 TOP|HCENTER, 24 TOP|RIGHT, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT, 40
        // BOTTOM|RIGHT; any other value leaves x and y as the top-left corner. Each digit takes
        // width + spacing, so three 7-pixel digits with spacing 1 right-anchored move x left by
        // 24.
        switch (anchor) {
            case 3: {
                dx = (sprite.getWidth() + spacing) * digits / 2;
                x -= dx;
                dy = sprite.getHeight() / 2;
                y -= dy;
                break;
            }
            case 6: {
                dy = sprite.getHeight() / 2;
                y -= dy;
                break;
            }
            case 10: {
                dx = (sprite.getWidth() + spacing) * digits;
                x -= dx;
                dy = sprite.getHeight() / 2;
                y -= dy;
                break;
            }
            case 17: {
                x -= (sprite.getWidth() + spacing) * digits / 2;
                break;
            }
            case 24: {
                x -= (sprite.getWidth() + spacing) * digits;
                break;
            }
            case 33: {
                x -= (sprite.getWidth() + spacing) * digits / 2;
                dy = sprite.getHeight();
                y -= dy;
                break;
            }
            case 36: {
                dy = sprite.getHeight();
                y -= dy;
                break;
            }
            case 40: {
                x -= (sprite.getWidth() + spacing) * digits;
                dy = sprite.getHeight();
                y -= dy;
            }
        }
        // Draws the most significant digit first: place p divides by 10^(p-1) and % 10 keeps one
        // digit. For 305, place 3 gives 3, place 2 gives 30 % 10 = 0, place 1 gives 5. Digit n
        // uses frame n, so the sheet needs frames 0 to 9 in order.
        for (int place = digits; place > 0; place--) {
            int digit;
            if (place == 1) {
                digit = value;
            } else {
                int divisor = 1;
                for (int k = place; k > 1; k--) {
                    divisor *= 10;
                }
                digit = value / divisor;
            }
            sprite.setFrame(digit % 10);
            sprite.setPosition(x + (digits - place) * (sprite.getWidth() + spacing), y);
            sprite.paint(graphics);
        }
    }

    /**
     * Returns a width * height pixel array filled with one ARGB value; render draws it with
     * drawRGB and alpha processing as the bar under the cursor.
     */
    private static int[] createPixels(int width, int height, int fill) {
        int[] pixels = new int[width * height];
        for (int k = 0; k < pixels.length; k++) {
            pixels[k] = fill;
        }
        return pixels;
    }

    private void requestExit() {
        finished = true;
    }

    /**
     * The buffer is created after the constructor set bufferWidth and bufferHeight (168 x 18). The
     * arrow sheet is cut into 15 x 12 frames, which render uses as frame 0 up and frame 1 down.
     * setMode runs last to load the background and reset the cursor.
     */
    private void loadAssets() {
        inventory = AVGMidlet.midlet.inventory;
        buffer = createPixels(bufferWidth, bufferHeight, -2007556337);
        numberSprite = loadSprite(numberSprite, "current/", "white_number_s.png", 7, 7);
        cursorSprite = loadSprite(cursorSprite, "info/", "info_cursor.png", 0, 0);
        moneySprite = loadSprite(moneySprite, "info/", "info_moneybar.png", 0, 0);
        arrowSprite = loadSprite(arrowSprite, "info/", "info_updown.png", 15, 12);
        leftRightSprite = loadSprite(leftRightSprite, "info/", "info_leftright.png", 0, 0);
        loadText();
        setMode((byte) 5);
    }

    private void loadText() {
        storyLines = Strings.loadStoryLines();
        controlsLines = Strings.loadControlsLines();
        controlsColors = Strings.loadControlsColors();
        creditsLines = Strings.loadCreditsLines();
        menuLabels = Strings.loadMenuLabels();
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Key states are read every frame but handled only once inputTicks passes 3. A non-zero state
     * resets the counter, so a held key repeats every fourth frame, while idle frames let it keep
     * growing so a new press is handled at once.
     */
    private void pollKeys() {
        int keyStates = canvas.getKeyStates();
        if (++inputTicks > 3) {
            handleKeys(keyStates);
            if (keyStates != 0) {
                inputTicks = 0;
            }
        }
    }

    private void updateFrame() {
        render();
    }

    private void render() {
        int row;
        int index = 0;
        // The background is painted first each frame so every layer for the current mode draws
        // over it.
        backgroundSprite.paint(graphics);
        if (mode == 0) {
            moneySprite.setPosition(sizes[0], sizes[1]);
            moneySprite.paint(graphics);
            // Gold is right-anchored (24, TOP|RIGHT) at sizes[2], sizes[3], so it grows to the
            // left as digits are added.
            drawNumber(graphics, numberSprite, inventory.gold, sizes[2], sizes[3], offsets[0], 24);
            // The highlight bar and the cursor share one position that moves rowHeight pixels per
            // selectedIndex.
            graphics.drawRGB(buffer, 0, bufferWidth, coordinates[6], coordinates[7] + selectedIndex * rowHeight, bufferWidth, bufferHeight, true);
            cursorSprite.setPosition(coordinates[6], coordinates[7] + selectedIndex * rowHeight);
            cursorSprite.paint(graphics);
            graphics.setColor(textColor);
            for (row = 0; row < menuLabels.length; row++) {
                graphics.drawString(menuLabels[row], coordinates[0], coordinates[1] + row * rowHeight, 20);
            }
            graphics.drawString(soundEnabled ? "ON" : "OFF", coordinates[2], coordinates[3], 20);
            // Volume bar: outline, background fill, then a fill 50 pixels wide at 100; volume 60
            // gives 60 * 50 / 100 = 30 pixels.
            graphics.setColor(4733454);
            graphics.drawRect(coordinates[20], coordinates[21], 50, 7);
            graphics.setColor(5639951);
            graphics.fillRect(coordinates[20], coordinates[21], 50, 7);
            graphics.setColor(15256174);
            graphics.fillRect(coordinates[20], coordinates[21], AudioConfig.getVolume() * 50 / 100, 7);
        } else if (mode == 1) {
            for (row = 0; row < visibleRows; row++) {
                // controlsColors gives each controlsLines row its own colour and must be at least as long as
                // controlsLines.
                graphics.setColor(controlsColors[scrollOffset + row]);
                graphics.drawString(controlsLines[scrollOffset + row], coordinates[10], coordinates[11] + row * rowHeight, 20);
            }
            // The up arrow (frame 0) shows only when rows exist above the view; the down arrow
            // (frame 1) shows only while scrollOffset is below maxScroll.
            if (scrollOffset > 0) {
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(coordinates[16], coordinates[17]);
                arrowSprite.paint(graphics);
            }
            if (scrollOffset < maxScroll) {
                arrowSprite.setFrame(1);
                arrowSprite.setPosition(coordinates[18], coordinates[19]);
                arrowSprite.paint(graphics);
            }
        } else if (mode == 2) {
            graphics.setColor(textColor);
            for (row = 0; row < visibleRows; row++) {
                // Anchor 17 (TOP|HCENTER) centres story lines on coordinates[12], while the
                // controls lines use 20 (TOP|LEFT).
                graphics.drawString(storyLines[scrollOffset + row], coordinates[12], coordinates[13] + row * rowHeight, 17);
            }
            if (scrollOffset > 0) {
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(coordinates[16], coordinates[17]);
                arrowSprite.paint(graphics);
            }
            if (scrollOffset < maxScroll) {
                arrowSprite.setFrame(1);
                arrowSprite.setPosition(coordinates[18], coordinates[19]);
                arrowSprite.paint(graphics);
            }
        } else if (mode == 3) {
            graphics.setColor(textColor);
            // All credit lines are drawn at once with no scrolling, one rowHeight apart.
            while (index < creditsLines.length) {
                graphics.drawString(creditsLines[index], coordinates[14], coordinates[15] + rowHeight * index, 17);
                index++;
            }
        }
    }

    public OptionsScreen(GameCanvas canvas, Graphics graphics) {
        super();
        this.inputTicks = 0;
        // The fixed sizes are set before loadAssets because createPixels reads bufferWidth and
        // bufferHeight.
        this.bufferWidth = 168;
        this.bufferHeight = 18;
        this.visibleRows = 6;
        this.canvas = canvas;
        this.graphics = graphics;
        // A load failure is printed and construction continues, leaving any sprite that failed as
        // null.
        try {
            loadAssets();
        } catch (Exception ex) {
            System.err.println("init err!!");
            ex.printStackTrace();
        }
        finished = false;
        soundEnabled = AudioConfig.soundEnabled;
        // charWidth is the pixel width of Strings.sampleText() in the current font; computeLayout
        // reads it, so it must be set first.
        this.charWidth = graphics.getFont().stringWidth(Strings.sampleText());
        graphics.getFont().getHeight();
        computeLayout();
    }

    /**
     * Blocks the caller until finished. An exception in one frame is printed and the loop goes on,
     * and flushGraphics runs on every pass either way.
     */
    public final void runLoop() {
        while (!finished) {
            try {
                pollKeys();
                updateFrame();
            } catch (Exception ex) {
                System.err.println("run err!!");
                ex.printStackTrace();
            }
            canvas.flushGraphics();
            try {
                // Pauses frameDelay milliseconds between frames.
                Thread.sleep(frameDelay);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final int charWidth;
    public byte page;
    public GameCanvas canvas;
    public Graphics graphics;
    public boolean finished;
    public int inputTicks;
    public Inventory inventory;
    public MenuData menuData;
    public Sprite cursorSprite;
    public Sprite arrowSprite;
    public Sprite moneySprite;
    public Sprite leftRightSprite;
    public Sprite numberSprite;
    public Sprite backgroundSprite;
    private int[] buffer;
    private int bufferWidth;
    private int bufferHeight;
    public int maxChars;
    public int selectedIndex;
    /**
     * 0 main list, 1 controlsLines list, 2 storyLines list, 3 creditsLines list; GAME_C returns from 1–3 to 0 and
     * requests exit from 0.
     */
    public byte mode;
    /**
     * First visible row in modes 1 and 2; handleKeys keeps it within 0..maxScroll.
     */
    public int scrollOffset;
    public int maxScroll;
    public int visibleRows;
    public boolean soundEnabled;
    /**
     * pendingValue and pendingStep are the growing LEFT and RIGHT volume steps; only the opposite
     * direction resets each, so other keys between presses do not restart the count.
     */
    public int pendingValue;
    public int pendingStep;
}
