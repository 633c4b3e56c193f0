/*
 * Holds a fighter's battle state around its UnitData: sprite, positions, chosen action and
 * effects. refreshStatus makes the sprite on first use and clamps HP and MP to the UnitData
 * maxima. It also resets the state to 0 or 2, so a state of 1 or 3 lasts only until the next call.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * One fighter on the battle field, an ally (side 0) or a monster (side 1), around its stats record.
 */
public final class BattleUnit {
    public UnitData data;
    public Sprite sprite;
    // Ally portrait in the status panel.
    public Sprite bodySprite;
    // 0 normal, 1 body frame 2, 2 fallen, 3 acting.
    public int state;
    public boolean ready;
    public boolean done;
    public int side;
    // 0 attack, 1 skill, 2 item, 3 flee, 5 skip.
    public byte actionType;
    // Skill id (types 0 and 1) or item id (type 2).
    public int actionId;
    public int targetIndex;
    // StatBuff entries.
    public Vector effects = new Vector();
    // Absolute top-left of the sprite.
    public int posX;
    public int posY;
    // Two target points {x1, y1, x2, y2}, each plus the base offsets.
    public int[] hitBox = new int[4];
    // Ally frame width and height.
    public int frameWidth;
    public int frameHeight;
    // Which hit box pair an effect aims at, 0 or 1.
    public int hitBoxPair;
    // Cached ARGB pixels of the monster image.
    public int[] pixels;
    /**
     * Set through setEffectAnchor and read with anchor(0) for x and anchor(1) for y.
     */
    private int anchorX;
    private int anchorY;

    public final void setEffectAnchor(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    public final int anchor(int i) {
        // Any index other than 0 gives the y value.
        return i == 0 ? this.anchorX : this.anchorY;
    }

    public final int coord(int i) {
        // Indices 0..3 follow hitBox's {x1, y1, x2, y2} order.
        return this.hitBox[i];
    }

    public final int getMaxHp() {
        return this.data.computeHp(0);
    }

    public final int getMaxMp() {
        return this.data.computeMp();
    }

    public final int getSpeed() {
        return this.data.getSpd();
    }

    /**
     * The ally's panel is redrawn from its state; the sprite keeps its own frame.
     */
    public final void resetAnim() {
    }

    /**
     * Builds the sprite when there is none, keeps HP and MP in range and sets the fallen state. A
     * fallen monster is hidden, which is how the battle tells that it is gone; a living hidden one
     * stays hidden.
     */
    public final void refreshStatus() {
        if (this.sprite == null) {
            if (this.side == 0) {
                // Allies are cut from effect sheets with the given frame size; monsters load from
                // battle/monster/ with zero passed for both sizes.
                this.sprite = BattleScreen.loadSprite(null, "battle/effect/", this.data.effectImage, this.frameWidth, this.frameHeight);
            } else {
                this.sprite = BattleScreen.loadSprite(null, "battle/monster/", this.data.imageName, 0, 0);
            }
            // The position is applied only when the sprite is first made; a later posX or posY
            // change is not copied here.
            this.sprite.setPosition(this.posX, this.posY);
        }
        // Clamps into range: 120 HP against a maximum of 100 gives 100, and -5 gives 0.
        this.data.hp = Math.max(0, Math.min(this.data.hp, getMaxHp()));
        this.data.mp = Math.max(0, Math.min(this.data.mp, getMaxMp()));
        // Any state other than fallen, such as 1 or 3, is reset to 0 here.
        this.state = this.data.hp == 0 ? 2 : 0;
        // A fallen ally stays visible; only monsters are hidden.
        if (this.side == 1 && this.state == 2) {
            this.sprite.setVisible(false);
        }
    }
}
