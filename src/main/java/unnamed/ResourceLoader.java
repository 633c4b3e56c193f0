/*
 * Builds a UnitData from two bundled binary resources: the hero record under /text/Hero/<id> and a
 * per-level stat table under /text/Lv/<id>. loadHero reads the record in a fixed field order, then
 * takes base stats for the hero's level from loadLevelStats. A failure in either step yields null
 * rather than a partly filled hero.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;

public final class ResourceLoader
{
    /**
     * Holds the stream only while loadHero reads and is set to null after a successful read.
     */
    public DataInputStream reader;

    public static ResourceLoader create()
    {
        return new ResourceLoader();
    }
    
    public final UnitData loadHero(int heroId)
	{
		Vector    skills = new Vector();
        UnitData hero   = new UnitData();
        
        try
        {
            // If the resource is missing, the first read fails and the catch returns null. Strings
            // read without being assigned skip fields this class does not keep, which keeps the
            // stream aligned.
            reader = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), String.valueOf(new StringBuffer().append("/text/Hero/").append(heroId))));
            hero.displayName	= reader.readUTF();
            reader.readUTF();
            hero.imageName	= reader.readUTF();
            hero.effectImage	= reader.readUTF();
            hero.animImage	= reader.readUTF();
            hero.skillEffectImage	= reader.readUTF();
            hero.bodyImage	= reader.readUTF();
            reader.readUTF();
            reader.readUTF();
            
            reader.readUTF();
            
            hero.id	   	        = heroId;
            reader.readUTF();
            hero.exp   	= reader.readInt();
            hero.level   		= reader.readInt();
            hero.maxLevel   	= reader.readInt();
            hero.unitClass   	= reader.readInt();
            hero.defaultSkillId   	= reader.readInt();
            hero.accuracy   	= reader.readInt();
            hero.luck   	= reader.readInt();
            hero.agility   	= reader.readInt();
            // Equipment slots are indexed by their position in the record. A value of 0 or less
            // leaves that slot unset.
            byte slotCount   	    = reader.readByte();
            int val;
            for (int i = 0; i < slotCount; i++)
            {
            	val = reader.readInt();
            	if (val > 0)
            	{
            		hero.setEquippedId(i, val);
            	}
            }
            byte count  	    = reader.readByte();
            for (int i = 0; i < count; i++)
            {
            	skills.addElement(String.valueOf(reader.readUTF()));
            }
            hero.skills    	= skills;
           	// count is read again, now as the number of event entries. Each entry is three ints.
           	hero.events = new int[count = reader.readByte()][3];
            for (int i = 0; i < count; ++i)
            {
                hero.events[i][0] = reader.readInt();
                hero.events[i][1] = reader.readInt();
                hero.events[i][2] = reader.readInt();
            }
            // Exactly six ints follow the events and end the record.
            hero.spriteData = new int[6];
            for (int i = 0; i < hero.spriteData.length; ++i)
            {
                hero.spriteData[i] = reader.readInt();
            }
            reader.close();
            reader = null;
        }
        catch (Exception ex)
        {
            hero		= null;
            return hero;
        }
        
        // Stats come from the level just read, so the table needs a row for it. A missing row
        // makes the whole hero null.
        int[] levelStats = this.loadLevelStats(heroId, hero.level);

        if (levelStats == null)
        {
            hero	= null;
        }
        else
        {
            // Row layout: 0 is exp to the next level, 1 HP, 2 MP, then attack, defense, speed,
            // magic, resistance, evasion and critical. hp and mp start equal to their maxima.
            hero.expToNext       	= levelStats[0];
            hero.maxHp       = levelStats[1];
            hero.hp       	= levelStats[1];

            hero.maxMp       = levelStats[2];
            hero.mp       	= levelStats[2];

            hero.attack       	= levelStats[3];
            hero.defense       	= levelStats[4];
            hero.speed       	= levelStats[5];
            hero.magic       	= levelStats[6];
            
            hero.resistance       	= levelStats[7];
            hero.evasion       	= levelStats[8];
            hero.critical       	= levelStats[9];
        }
        return hero;
	}
    
    // Each level occupies ten ints (40 bytes) in the level table.
    public final int[] loadLevelStats(int heroId, int level)
    {
        try (DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), String.valueOf(new StringBuffer().append("/text/Lv/").append(heroId)))))
        {
            // Level 1 starts at offset 0. Level 3 skips 80 bytes. If the table is missing or too
            // short, the read throws and null is returned; the stream is closed either way.
            stream.skipBytes((level - 1) * 40);
            final int[] arr = new int[10];

            for (int j = 0; j < 10; j++)
            {
                arr[j] = stream.readInt();
            }

            return arr;
        }
        catch (Exception ex)
        {
        }
        return null;
    }
	
}
