/*
 * Keeps the roster of recruited heroes and the active party drawn from it. addMember loads a hero
 * through ResourceLoader and appends it, up to eight members. select and deselect move members in
 * and out of selected, up to three, and set each hero's inParty flag to match. refreshSelected
 * rebuilds selected from those flags.
 */
package unnamed;

import java.util.Vector;

public final class PartyManager
{
    // Hero resource ids are offset from this base.
    private int baseId  = 1001000;
    public Vector members  = new Vector();
    public Vector selected = new Vector();
    
    private static boolean containsId(Vector vec, int id)
    {
        boolean flag = false;

        for (int i = 0; i < vec.size(); i++)
        {
            if (((UnitData) vec.elementAt(i)).id == id)
            {
                flag = true;
                break;
            }
        }

        return flag;
    }

    public final UnitData findById(int heroId)
    {
        if (this.members.size() > 0)
        {
            for (int i = 0; i < this.members.size(); ++i)
            {
                UnitData hero = (UnitData) this.members.elementAt(i);
                if (hero.id == heroId)
                {
                    return hero;
                }
            }
            return null;
        }
        return null;
    }

    public final void refreshSelected()
    {
        this.selected.removeAllElements();

        for (int i = 0; i < this.members.size(); i++)
        {
            UnitData hero = (UnitData) this.members.elementAt(i);

            if (hero.inParty)
            {
                this.selected.addElement(hero);
            }
        }
    }

    /**
     * Does nothing once three heroes are selected. Ids here are full ids that include baseId, as
     * stored on UnitData. An id that is not a member, or is already selected, adds nothing.
     */
    public final void select(int selectId)
    {
        if (this.selected.size() != 3)
        {
            for (int i = 0; i < this.members.size(); i++)
            {
                UnitData hero = (UnitData) this.members.elementAt(i);

                if (hero.id == selectId && !containsId(this.selected, selectId))
                {
                    hero.inParty = true;
                    this.selected.addElement(hero);
                }
            }
        }
    }

    public final void deselect(int selectId)
    {
        if (this.selected.size() != 0)
        {
            // Walks backwards so that removing an element does not shift an unvisited one onto an
            // index already passed.
            for (int i = this.selected.size() - 1; i >= 0; i--)
            {
                UnitData hero = (UnitData) this.selected.elementAt(i);

                if (hero.id == selectId)
                {
                    hero.inParty = false;
                    this.selected.removeElementAt(i);
                }
            }
        }
    }
    
    public final void addMember(int heroId)
    {   	
    	// Example: addMember(5) loads and stores hero 1001005. An id already present, a roster of
    	// eight, or a failed load leaves members unchanged.
    	heroId += baseId;
        if (!containsId(this.members, heroId) && this.members.size() != 8)
        {
            UnitData hero = ResourceLoader.create().loadHero(heroId);
            if (hero != null)
            {
                this.members.addElement(hero);
            }
        }
    }

}
