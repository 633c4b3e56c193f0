/*
 * Tracks item stacks and gold. findSlot scans the slots in insertion order and returns the stored
 * int[2] itself, so each add or remove changes counts in place. Item limits (maxCount, minCount)
 * come from ShopItem records that loadDefinition reads from bundled resources once and then serves
 * from cache. addItem and removeItem load the definition themselves, while addToSlot is handed a
 * ShopItem. addGold and spendGold ignore negative amounts and clamp the total.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.MIDletBridge;

/**
 * Each slot is an int[2] holding {id, count}. Slots are kept in insertion order with at most one
 * per id. gold stays within 0 to SaveData.maxSize.
 */
public final class Inventory
{
    /**
     * Maps a decimal id string to its ShopItem. An entry is added only after a full successful
     * read, so a failed load is tried again on the next call.
     */
    public Hashtable cache       = new Hashtable();
    /**
     * Callers get these stored arrays from findSlot, so writing slot[1] changes the kept count
     * directly.
     */
    public Vector    slots       = new Vector();
    public int       gold        = 0;

    /**
     * Vector.removeElement matches with equals, which for arrays is identity, so only the exact
     * slot findSlot returned is dropped. Returns false when no slot has the id.
     */
    private boolean removeSlot(int itemId)
    {
        boolean   flag = false;
        final int [] arr  = findSlot(itemId);
        if (arr != null)
        {
            slots.removeElement(arr);
            return true;
        }
        return flag;
    }

    public final int getSize()
    {
    	return slots.size();
    }

    /**
     * Adds up to item.maxCount and returns how many were actually added. Returns 0 when count is
     * zero or less. Example: maxCount 99, slot holds 95, count 10: the slot becomes 99 and the
     * call returns 4.
     */
    public final int addToSlot(ShopItem item, int count)
    {
        int amount;
        if (count > 0)
        {
            // A missing slot is appended at count 0 before the cap is applied, then filled the
            // same way as an existing one.
            int[] slot = this.findSlot(item.id);
            if (slot == null)
            {
                slot      = new int[2];
                slot[0]   = item.id;
                slot[1]   = 0;

                slots.addElement(slot);

                if (slot[1] + count > item.maxCount)
                {
                    count   = item.maxCount - slot[1];
                    slot[1] = slot[1] + count;
                }
                else
                {
                    slot[1] = slot[1] + count;
                }
            }
            else if (slot[1] + count > item.maxCount)
            {
                count   = item.maxCount - slot[1];
                slot[1] = slot[1] + count;
            }
            else
            {
                slot[1] = slot[1] + count;
            }
        	amount = count;
        }
        else
        {
        	amount = 0;
        }
        return amount;
    }

    public final ShopItem loadDefinition(String key)
    {
    	ShopItem item = null;
    	if(cache.containsKey(key))
    	{
    		item = (ShopItem) cache.get(key);
    	}
        else if(Integer.parseInt(key) != 0)
        {
	        InputStream       is        = MIDletBridge.getResourceAsStream(this.getClass(), "/text/" + key);
	
	        // A missing resource returns null and caches nothing.
	        if (is == null)
	        {
	            return null;
	        }
	
	        DataInputStream   dataInput = new DataInputStream(is);
	
	        // Fields must be read in exactly this order, because reading one out of place shifts
	        // every later field.
	        try
	        {
	        	String    idStr              = String.valueOf(dataInput.readInt());
	            String    name               = dataInput.readUTF();
	            int       price              = dataInput.readInt();
	            String    description        = dataInput.readUTF();
	            byte      kind               = dataInput.readByte();
	            int       maxCount           = dataInput.readInt();
	            byte      minCount           = dataInput.readByte();
	            short     hpRestore          = dataInput.readShort();
	            short     mpRestore          = dataInput.readShort();
	            short     attack             = dataInput.readShort();
	            short     defense            = dataInput.readShort();
	            short     scale              = dataInput.readShort();
	            short     modifier6          = dataInput.readShort();
	            short     modifier7          = dataInput.readShort();
	            short     modifier8          = dataInput.readShort();
	            short     modifier9          = dataInput.readShort();
	            short     modifier10         = dataInput.readShort();
	            short     modifier11         = dataInput.readShort();
	            short     modifier12         = dataInput.readShort();
	            short     modifier13         = dataInput.readShort();
	            byte      hitRate            = dataInput.readByte();
	            boolean   sellable           = dataInput.readBoolean();
	            byte      targetType         = dataInput.readByte();
	            int       effectId           = dataInput.readInt();
	            byte      battleUsable       = dataInput.readByte();
	            boolean   sellLocked         = dataInput.readBoolean();
	            byte      sortOrder          = dataInput.readByte();
	
	            // Each of the three id lists is a signed byte count followed by that many ints. A
	            // count of zero or less leaves the array null, so ShopItem can receive null lists.
	            byte      removeCount        = dataInput.readByte();
	            int[]     removeIds          = null;
	            if (removeCount > 0)
	            {
	                removeIds = new int[removeCount];
	                for (int index = 0; index < removeIds.length; ++index)
	                {
	                    removeIds[index] = dataInput.readInt();
	                }
	            }
	
	            byte      addCount           = dataInput.readByte();
	            int[]     addIds            = null;

	            if (addCount > 0)
	            {
	                addIds = new int[addCount];
	                for (int index = 0; index < addIds.length; ++index)
	                {
	                    addIds[index] = dataInput.readInt();
	                }
	            }
	
	            byte      usableByCount      = dataInput.readByte();
	            int[]     usableBy          = null;
	            if (usableByCount > 0)
	            {
	                usableBy = new int[usableByCount];
	                for (int index = 0; index < usableBy.length; ++index)
	                {
	                    usableBy[index] = dataInput.readInt();
	                }
	            }
	
	            // The item is assigned only after every field is read, so on any read failure null
	            // is returned and the cache is untouched.
	            item = new ShopItem(Integer.parseInt(idStr), name, price, description, kind, maxCount, minCount, hpRestore, mpRestore, attack, defense, scale, modifier6, modifier7, modifier8, modifier9, modifier10, modifier11, modifier12, modifier13, hitRate, sellable, targetType, effectId, battleUsable, sellLocked, sortOrder, removeIds, addIds, usableBy);
	            cache.put(key, item);
	        }
	        catch (Exception ex)
	        {
	        }
	        finally
	        {
	            try
	            {
	                dataInput.close();
	            }

	            catch (IOException ex)
	            {
	            }
	        }
        }
        return item;
    }

    /**
     * Negative values are ignored. The total is capped at SaveData.maxSize.
     */
    public final void addGold(int amount)
    {
        if (amount >= 0)
        {
            this.gold += amount;
            if (this.gold > SaveData.maxSize)
            {
                this.gold = SaveData.maxSize;
            }
        }
    }

    /**
     * itemId is the item id used for both slot lookup and loadDefinition. Returns false when count is
     * zero or less, or when the stack hits maxCount. Example: maxCount 99, holding 90, adding 20
     * sets 99 and returns false.
     */
    public final boolean addItem(int itemId, int count)
    {
    	if(count > 0)
    	{
	        int[]  slot = findSlot(itemId);
	        ShopItem def = loadDefinition(String.valueOf(itemId));
	
	        if (slot == null)
	        {
	            slot    = new int[2];
	            slot[0] = itemId;
	            slot[1] = count;
	            slots.addElement(slot);
	            return true;
	        }
	
	        if (slot != null)
	        {
	            // Example: maxCount 99, holding 50, adding 30 gives 80 and returns true.
	            if (slot[1] + count > def.maxCount)
	            {
	                slot[1] = def.maxCount;
	                return false;
	            }
	
	            slot[1] = slot[1] + count;
	        }
	        return true;
    	}
    	return false;
    }

    public final int[] findSlot(int itemId)
    {
    	int[] slot;
        // Returns the first match, which is the only one while slots hold at most one per id.
        // Returns null when none match.
        for (int i = 0; i < slots.size(); ++i)
        {
            slot = (int[]) slots.elementAt(i);
            if (slot[0] == itemId)
            {
                return slot;
            }
        }
        slot = null;
        return slot;
    }

    public final void spendGold(int amount)
    {
        // Example: gold 30, spending 50 sets gold to 0 rather than -20.
        if (amount >= 0)
        {
            gold = gold - amount;
            if (gold < 0)
            {
            	gold = 0;
            }
        }
    }

    // Returns true only when the slot was emptied and removed.
    public final boolean removeItem(int itemID, int count)
    {
    	// An id with no slot returns false without loading any definition.
    	final int[] slot = findSlot(itemID);
       	if (slot != null)
        {
            // minCount is a floor the stack cannot drop below. With a minCount above 0 the slot
            // never reaches 0, so it is kept and false is returned.
            byte minCount = loadDefinition(String.valueOf(slot[0])).minCount;
            slot[1] = slot[1] - count;
            if (slot[1] < minCount)
            {
            	slot[1] = minCount;
            }

            // Example: minCount 0, holding 5, removing 7 gives -2, which is clamped to 0, so the
            // slot is removed and true is returned. With minCount 1 the count stays at 1.
            if (slot[1] <= 0)
            {
                removeSlot(itemID);
                return true;
            }
        }
    	return false;
    }
}
