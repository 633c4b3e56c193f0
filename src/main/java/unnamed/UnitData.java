/*
 * Keeps one unit's stats in public fields and adds small helpers for its skills and equipment.
 * Heroes and monsters share the class. For a hero itemIds holds worn items, for a monster it holds
 * drops, and slotValue tells the two apart by whether dropRates is set. getAtk and getDef look up
 * each worn item through ItemLookup on every call, so they follow equipment changes at once. The
 * skill Vectors are handed out live, so a caller that changes them changes this unit.
 */
package unnamed;

import java.util.Vector;

/**
 * The stats record of one unit: a hero (ResourceLoader.loadHero, /text/Hero/<id>) or a monster
 * (BattleScreen.loadUnitData, /text/<id>). BattleUnit.data holds it during a battle, so damage
 * written here is what every screen reads.
 */
public final class UnitData {
    /**
     * Drop triples (item id, rate per thousand, requirement) in a monster record.
     */
    public static final int DROP_SLOTS = 3;
    /**
     * Equipment slots of a hero: weapon, armour, helmet, shield, accessory.
     */
    private static final int EQUIP_SLOTS = 5;

    // Hero: full resource id (1001000 + n); monster: record id.
    public int id;
    public String displayName;
    // Monster image in /images/battle/monster/; hero walking sheet in /images/man/.
    public String imageName;
    // Hero battle images: standing sprite, hurt pose, item-use effect (battle/effect/), status
    // panel portrait (battle/).
    public String effectImage;
    public String animImage;
    public String skillEffectImage;
    public String bodyImage;
    public int level;
    public int maxLevel;
    public int exp;
    public int expToNext;
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    public int attack;
    public int defense;
    public int speed;
    public int magic;
    public int resistance;
    public int accuracy;
    public int evasion;
    public int luck;
    public int critical;
    // Monster: percent chance to flee instead of acting.
    public int agility;
    public int goldReward;
    public int expReward;
    public int unitClass;
    public int defaultSkillId;
    public boolean inParty;
    // Hero: equipment item ids by slot; monster: DROP_SLOTS drop item ids.
    public int[] itemIds;
    public int[] dropRates;
    public int[] dropRequirements;
    // Status ids this unit is immune to.
    public int[] immuneStatusIds;
    // Hero: frame width, frame height, hit box x1, y1, x2, y2.
    public int[] spriteData;
    // Hero: rows of {level, skill id learned, skill id forgotten}.
    public int[][] events;
    // Skill ids as decimal strings.
    public Vector skills = new Vector();
    public Vector skillWeights = new Vector();

    public final Vector getSkillIds() {
        return this.skills;
    }

    public final Vector getSkillWeights() {
        return this.skillWeights;
    }

    /**
     * Vector.contains compares with equals, so the same id in a different String object still
     * counts as present. Ids spelt differently, such as "7" and "07", count as two skills.
     */
    public final void addSkill(String skillId) {
        if (!this.skills.contains(skillId)) {
            this.skills.addElement(skillId);
        }
    }

    /**
     * Removes only the first equal entry, and does nothing when the id is absent.
     */
    public final void removeSkill(String skillId) {
        this.skills.removeElement(skillId);
    }

    public final void setEquippedId(int slot, int itemId) {
        // The array is made on first use with five slots, all 0, which means empty. A slot outside
        // 0 to 4 throws ArrayIndexOutOfBoundsException.
        if (this.itemIds == null) {
            this.itemIds = new int[EQUIP_SLOTS];
        }
        this.itemIds[slot] = itemId;
    }

    private int slotValue(int slot) {
        // Returns 0 when there is no array, for any unit with dropRates set, and for a slot past
        // the array's end, so a monster's drop id is never read as equipment.
        return (this.itemIds == null || this.dropRates != null || slot >= this.itemIds.length) ? 0 : this.itemIds[slot];
    }

    public final int getWeaponId() {
        return slotValue(0);
    }

    public final int getArmorId() {
        return slotValue(1);
    }

    public final int getHelmetId() {
        return slotValue(2);
    }

    public final int getShieldId() {
        return slotValue(3);
    }

    public final int getAccessoryId() {
        return slotValue(4);
    }

    /**
     * The item worn in a slot, or null for an empty slot and for monsters, whose itemIds are drops.
     */
    public final ShopItem getEquippedItem(int slot) {
        int itemId = slotValue(slot);
        // Id 0 marks an empty slot and skips the lookup.
        return itemId == 0 ? null : ItemLookup.lookupItem(itemId);
    }

    public final int computeHp(int bonus) {
        // The bonus is added with no cap. For example, maxHp 120 with bonus 30 gives 150, and a
        // negative bonus lowers the result.
        return this.maxHp + bonus;
    }

    public final int computeMp() {
        return this.maxMp;
    }

    /**
     * Attack of the worn equipment.
     */
    public final int getAtk() {
        // Example: a weapon with attack 12 and a shield with attack 3 give 15. A monster always
        // gets 0, because every slot reads as empty for it. Each item.attack is a short, widened
        // into the int sum.
        int sum = 0;
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            ShopItem item = getEquippedItem(i);
            if (item != null) {
                sum += item.attack;
            }
        }
        return sum;
    }

    /**
     * Defence of the worn equipment.
     */
    public final int getDef() {
        // Walks the same slots as getAtk, but over defense. For example, armour 8 and helmet 4
        // give 12.
        int sum = 0;
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            ShopItem item = getEquippedItem(i);
            if (item != null) {
                sum += item.defense;
            }
        }
        return sum;
    }

    /**
     * Base attack, the part scaled by attack buffs.
     */
    public final int getBaseAttack() {
        return this.attack;
    }

    public final int getMagic() {
        return this.magic;
    }

    public final int getRes() {
        return this.resistance;
    }

    public final int getCrit() {
        return this.critical;
    }

    public final int getHit() {
        return this.accuracy;
    }

    public final int getEva() {
        return this.evasion;
    }

    public final int getSpd() {
        return this.speed;
    }
}
