/*
 * Holder for a name, an id, a minimum and maximum value, and an int array that the constructor
 * stores without copying.
 */
package unnamed;

public final class ItemData
{
    public String name;
    public int    id;
    public int     minValue;
	public int     maxValue;  
	public int[]  values;
	
	public ItemData(String name, int id, int minValue, int maxValue, int[] values)
    {
        this.name        = name;
        this.id          = id;
        this.minValue    = minValue;
        this.maxValue    = maxValue;
        this.values      = values;
    }
}
