/*
 * Turns the id into its decimal string, 12 becoming "12", and returns the midlet inventory's
 * definition for that key.
 */
package unnamed;

import current.AVGMidlet;

/**
 * The item lookup: the definition for an item id, read and cached by the game's Inventory, or null
 * for id 0 (an empty equipment slot) or an id with no record.
 */
public final class ItemLookup
{
    public static ShopItem lookupItem(int id)
    {
        return AVGMidlet.midlet.inventory.loadDefinition(String.valueOf(id));
    }
}
