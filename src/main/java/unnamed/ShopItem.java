/*
 * Holds the fixed definition of one item as public fields that the single constructor fills.
 * Nothing in the class changes them afterwards, so every reader sees the values as they were
 * loaded.
 */
package unnamed;

/**
 * One item definition, read by Inventory.loadDefinition from /text/&lt;id&gt;. The shop lists it, the
 * wallet stacks it, the battle uses it (kind 5) and heroes wear it (kinds 0 to 4).
 */
public final class ShopItem
{
    public int     id;
    public String  name;
    public int     price;
    public String  description;
    // 0 weapon, 1 armour, 2 helmet, 3 shield, 4 accessory, 5 usable item; also the icon frame.
    public byte    kind;
    public int     maxCount;
    public byte    minCount;
    public int     hpRestore;
    public int     mpRestore;
    public int     scale;
    public short   attack;
    public short   defense;
    public int     hitRate;
    public boolean sellable;
    public boolean sellLocked;
    // 1 one living ally, 2 all living, 3 one fallen, 4 all fallen.
    public int     targetType;
    public int     effectId;
    public int     battleUsable;
    public int[]   removeIds;
    public int[]   addIds;
    // Unit classes that may equip the item.
    public int[]   usableBy;

    /**
     * The short and byte arguments widen into int fields. hpRestore, mpRestore and scale therefore
     * only ever hold -32768 to 32767, and hitRate, targetType and battleUsable only -128 to 127.
     */
    public ShopItem(int id, String name, int price, String description, byte kind, int maxCount, byte minCount,
                    short hpRestore, short mpRestore, short attack, short defense, short scale,
                    short modifier6, short modifier7, short modifier8, short modifier9, short modifier10,
                    short modifier11, short modifier12, short modifier13, byte hitRate, boolean sellable,
                    byte targetType, int effectId, byte battleUsable, boolean sellLocked, byte sortOrder,
                    int[] removeIds, int[] addIds, int[] usableBy)
    {
        this.id           = id;
        this.name         = name;
        this.price        = price;
        this.description  = description;
        this.kind         = kind;
        this.maxCount     = maxCount;
        this.minCount     = minCount;
        this.hpRestore    = hpRestore;
        this.mpRestore    = mpRestore;
        this.attack       = attack;
        this.defense      = defense;
        this.scale        = scale;
        this.hitRate      = hitRate;
        this.sellable     = sellable;
        this.sellLocked   = sellLocked;
        this.targetType   = targetType;
        this.effectId     = effectId;
        this.battleUsable = battleUsable;
        // The id arrays are kept by reference, not copied, so a later change to the caller's array
        // shows through this item. A null list stays null.
        this.removeIds    = removeIds;
        this.addIds       = addIds;
        this.usableBy     = usableBy;
    }
}
