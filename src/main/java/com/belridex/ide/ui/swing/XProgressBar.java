/*
 * Progress bar that forwards its five constructors to AliasComponents.ProgressBar and adds
 * setAnimated, which turns indeterminate mode on or off through reflection and reports whether
 * that worked. The JProgressBar class object is looked up once and kept in a static field for
 * later calls.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.lang.reflect.Method;

import javax.swing.BoundedRangeModel;

public class XProgressBar extends AliasComponents.ProgressBar
{
    public XProgressBar ()
    {
	super ();
    }

    public XProgressBar (int orientation)
    {
	super (orientation);
    }

    public XProgressBar (int min, int max)
    {
	super (min, max);
    }

    public XProgressBar (int orientation, int min, int max)
    {
	super (orientation, min, max);
    }
    
    public XProgressBar (BoundedRangeModel model)
    {
        super (model);
    }

    static Class progressBarClass;

    /**
     * Returns false instead of throwing when the lookup or call fails, for example when no
     * setIndeterminate(boolean) method exists, because every Throwable is caught here, including
     * the NoClassDefFoundError that loadClass raises.
     */
    public boolean setAnimated (boolean a)
    {
        try 
        {
            if (progressBarClass == null)
                progressBarClass = loadClass ("javax.swing.JProgressBar");

            Method setter = progressBarClass.getMethod 
                ("setIndeterminate", new Class [] { Boolean.TYPE });

            setter.invoke (this, new Object []{ new Boolean (a) });
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError, which setAnimated then catches
     * as a Throwable.
     */
    static Class loadClass (String className)
    {
        try
        {
            return Class.forName (className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }
}
