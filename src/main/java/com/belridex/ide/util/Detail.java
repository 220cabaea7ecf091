package com.belridex.ide.util;

/**
 * An abstraction for "how much" information is desired in a class
 * hierarchy. Each call to {@link #loseDetail} yields a Detail one level
 * lower, until the level drops below {@link #WEAK}.
 */
public class Detail implements Comparable
{
    //  the field detail constants are first in ascending order
    /** Display as many dependencies as needed. */
    public static final int HIGH = 3;
    /** 
     * Display the most important dependencies -- e.g. 
     * main properties/metadata for each class, but not superclass, subClasses,
     * interfaces, etc.. */
    public static final int MEDIUM = 2;
    /**
     * Display only the most crucial dependencies in order to show the
     * graph. */
    public static final int LOW = 1;
    /** Display just the main classes with no relationships */
    public static final int HIDDEN = 0;
    /**
     * Display if explicitly asked (e.g. parents that have children) */
    public static final int WEAK = -1;
    //  shared instances for the predefined levels
    public static Detail HIGH_DETAIL = new Detail (HIGH);
    public static Detail MEDIUM_DETAIL = new Detail (MEDIUM);
    public static Detail LOW_DETAIL = new Detail (LOW);
    public static Detail HIDDEN_DETAIL = new Detail (HIDDEN);
    public static Detail WEAK_DETAIL = new Detail (WEAK);

    private int _level = HIGH;

    /**
     * Constructs a Detail starting out at {@link #HIGH} detail. */
    public Detail ()
    {
	this (HIGH);
    }

    /**
     * Constructs a Detail having the desired beginning detail. */
    public Detail (int beginDepth)
    {
	_level = beginDepth;
    }

    /**
     * Levels WEAK to HIGH map to the shared instances. Levels below WEAK give null, and levels
     * above HIGH give a new Detail each time.
     */
    private Detail getDetail (int detail)
    {
	switch (detail)
	{
	    case WEAK: return WEAK_DETAIL;
	    case HIDDEN: return HIDDEN_DETAIL;
	    case LOW: return LOW_DETAIL;
	    case MEDIUM: return MEDIUM_DETAIL;
	    case HIGH: return HIGH_DETAIL;
	    default: 
		if (detail < WEAK)
		    return null;
		return new Detail (detail);
	}
    }

    /** 
     * Returns a Detail one step down from the current */
    public Detail loseDetail ()
    {
	int newLevel = _level - 1;
	return getDetail (newLevel);
    }
    
    /**
     * Any object of another class, including a subclass, compares as less (-1). Otherwise the
     * result is this level minus the other level, e.g. HIGH vs LOW gives 2.
     */
    public int compareTo (Object o)
    {
	if (o.getClass () != getClass ())
	    return -1;

	return _level - ((Detail)o)._level;
    }
}
