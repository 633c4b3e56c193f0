package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.microemu.MIDletBridge;

/**
 * Each create() returns a new instance. reader holds the open stream only while loadHero runs.
 */
public final class ResourceLoader
{
    public DataInputStream reader;

    public static ResourceLoader create()
    {
        return new ResourceLoader();
    }
    
    /**
     * Reads /text/Hero/<id> field by field in a fixed order. Any exception while reading makes the
     * result null.
     */
    public final Combatant loadHero(int heroId)
	{
		Vector    skills = new Vector();
        Combatant hero   = new Combatant();
        
        try
        {
            reader = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), String.valueOf(new StringBuffer().append("/text/Hero/").append(heroId))));
            hero.name	= reader.readUTF();
            // Read and discarded to keep the stream aligned with the next field.
            reader.readUTF();
            hero.text1	= reader.readUTF();
            hero.text2	= reader.readUTF();
            hero.text3	= reader.readUTF();
            hero.text4	= reader.readUTF();
            hero.text5	= reader.readUTF();
            hero.text6	= reader.readUTF();
            hero.text7	= reader.readUTF();
            
            // Also discarded, for the same reason.
            reader.readUTF();
            
            // Stores the full resource id, so it matches what PartyManager searches for.
            hero.id	   	        = heroId;
            hero.label   	 	= reader.readUTF();
            hero.experience   	= reader.readInt();
            hero.level   		= reader.readInt();
            hero.attribute1   	= reader.readInt();
            hero.attribute2   	= reader.readInt();
            hero.attribute3   	= reader.readInt();
            hero.attribute4   	= reader.readInt();
            hero.attribute5   	= reader.readInt();
            hero.attribute6   	= reader.readInt();
            byte byte00   	    = reader.readByte();
            int val;
            // Only positive values are set, so zero or negative entries leave that slot untouched.
            for (int i = 0; i < byte00; i++)
            {
            	val = reader.readInt();
            	if (val > 0)
            	{
            		hero.setSlotValue(i, val);
            	}
            }
            byte flag  	    = reader.readByte();
            for (int i = 0; i < flag; i++)
            {
            	skills.addElement(String.valueOf(reader.readUTF()));
            }
            hero.skills    	= skills;
           	// flag is reused as the entry count. Each entry is three ints.
           	hero.entries = new int[flag = reader.readByte()][3];
            for (int i = 0; i < flag; ++i)
            {
                hero.entries[i][0] = reader.readInt();
                hero.entries[i][1] = reader.readInt();
                hero.entries[i][2] = reader.readInt();
            }
            hero.extraValues = new int[6];
            for (int i = 0; i < hero.extraValues.length; ++i)
            {
                hero.extraValues[i] = reader.readInt();
            }
            reader.close();
            reader = null;
        }
        catch (Exception ex)
        {
            hero		= null;
            return hero;
        }
        
        // If the level table cannot be read, the whole hero becomes null.
        int[] levelStats = this.loadLevelStats(heroId, hero.level);

        if (levelStats == null)
        {
            hero	= null;
        }
        else
        {
            hero.stat0       	= levelStats[0];
            // The current value starts equal to its maximum.
            hero.maxStat1       = levelStats[1];
            hero.stat1       	= levelStats[1];

            hero.maxStat2       = levelStats[2];
            hero.stat2       	= levelStats[2];

            hero.stat3       	= levelStats[3];
            hero.stat4       	= levelStats[4];
            hero.stat5       	= levelStats[5];
            hero.stat6       	= levelStats[6];
            
            hero.stat7       	= levelStats[7];
            hero.stat8       	= levelStats[8];
            hero.stat9       	= levelStats[9];
        }
        return hero;
	}
    
    // Each level occupies ten ints (40 bytes) in the level table.
    public final int[] loadLevelStats(int heroId, int level)
    {
        try
        {
            DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), String.valueOf(new StringBuffer().append("/text/Lv/").append(heroId))));
            // Level 1 starts at offset 0. Level 3 skips 80 bytes. If the table is too short,
            // readInt throws EOFException and null is returned.
            stream.skipBytes((level - 1) * 40);
            final int[] arr = new int[10];

            for (int j = 0; j < 10; j++)
            {
                arr[j] = stream.readInt();
            }

            stream.close();
            return arr;
        }
        catch (IOException ex)
        {
        }
        return null;
    }
	
}
