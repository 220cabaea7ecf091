package bugs.bug1266;

import javax.jdo.InstanceCallbacks;

public class Bug1266Prop implements InstanceCallbacks
{
    private int val;
    /**
     * Transient, so it is never stored; a loaded instance reads 0 until jdoPreStore runs again.
     */
    private transient byte criticalIngredient;

    private Bug1266Prop(){}

    public Bug1266Prop(int val)
    {
	this.val = val;
    }

    public int getVal()
    {
	return val;
    }

    public byte getCriticalIngredient()
    {
        return criticalIngredient;
    }

    public void jdoPreStore()
    {
        // Set before each store, so any instance stored in this session reads 1.
        criticalIngredient = 1;
    }

    public void jdoPostLoad()
    {}

    public void jdoPreClear()
    {}

    public void jdoPreDelete()
    {}
}
