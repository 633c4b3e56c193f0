package unnamed;

/**
 * One item definition, read by Inventory.loadDefinition from /text/&lt;id&gt;. The shop lists it, the
 * wallet stacks it, the battle uses it (kind 5) and heroes wear it (kinds 0 to 4).
 * Record fields map as: param = maxCount, subKind = minCount, modifier1 = hp change, modifier2 = mp
 * change, modifier3 = attack, modifier4 = defense, modifier5 = scale, range = hitRate, usable =
 * sellable, consumable = sellLocked, target = targetType, effectValue = effectId, effectType =
 * battleUsable, the three arrays = removeIds, addIds, usableBy.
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

    public ShopItem(int id, String name, int price, String description, byte kind, int param, byte subKind,
                    short modifier1, short modifier2, short modifier3, short modifier4, short modifier5,
                    short modifier6, short modifier7, short modifier8, short modifier9, short modifier10,
                    short modifier11, short modifier12, short modifier13, byte range, boolean usable,
                    byte target, int effectValue, byte effectType, boolean consumable, byte sortOrder,
                    int[] conditions, int[] statusEffects, int[] items)
    {
        this.id           = id;
        this.name         = name;
        this.price        = price;
        this.description  = description;
        this.kind         = kind;
        this.maxCount     = param;
        this.minCount     = subKind;
        this.hpRestore    = modifier1;
        this.mpRestore    = modifier2;
        this.attack       = modifier3;
        this.defense      = modifier4;
        this.scale        = modifier5;
        this.hitRate      = range;
        this.sellable     = usable;
        this.sellLocked   = consumable;
        this.targetType   = target;
        this.effectId     = effectValue;
        this.battleUsable = effectType;
        this.removeIds    = conditions;
        this.addIds       = statusEffects;
        this.usableBy     = items;
    }
}
