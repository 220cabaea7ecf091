package com.belridex.ide.util;

import com.belridex.ide.ui.swing.XLabel;

import javax.swing.JLabel;

import serp.util.Localizer;

/**
 * This class represents a nicely formatted label that can be used
 * as a label on a form. Since most labels require a localized title
 * and description, this class allows developers to manage the two
 * explicitly rather than through tag conventions.
 */
public class SLabel
{
    public final String label;
    public final String desc;
    public final String longDescription;

    /**
     * Create a label with the given text and description.
     */
    public SLabel (String label, String desc)
    {
        this (label, desc, null);
    }

    public SLabel (String label, String description, String longDescription)
    {
        this.label = label;
        this.desc = description;
        this.longDescription = longDescription;
    }

    /**
     * Return this label.
     */
    public String getLabel ()
    {
        return label;
    }

    /**
     * Returns the short, one-line description of this label.
     */
    public String getDesc ()
    {
        return desc;
    }

    /**
     * Returns the long description of this label. The long description may
     * be null, in which case the short description should be used in its place.
     */
    public String getLongDescription ()
    {
        // Falls back to the short description, which is itself the label when no -desc key exists.
        return longDescription == null ? desc : longDescription;
    }

    /**
     * Return the label.
     */
    public String toString ()
    {
        return getLabel();
    }

    /**
     * Return a label for the given property key. The string's
     * per-locale values should be defined as:
     *
     * <pre>
     *
     * key = The menu label
     * key-desc = The menu item description
     *
     * </pre>
     */
    public static SLabel get (Localizer loc, String key)
    {
        // The label key is required; -desc defaults to the label and -long may be absent.
        String label = loc.get(key);
        String desc = IdeUtils.getSafe(loc,
            new StringBuffer().append(key).append("-desc")
                .toString(), label);
        return new SLabel(label, desc,
            IdeUtils.getSafe(loc, new StringBuffer().append(key).append("-long")
                .toString()));
    }

    public static JLabel getJLabel (Localizer loc, String key)
    {
        SLabel label = get(loc, key);
        JLabel jl = new XLabel(label.getLabel());
        // No tooltip is set when the description is just the label repeated.
        if (label.desc != null && !label.label.equals(label.desc))
            jl.setToolTipText(IdeUtils.wrapToolTip(label.desc));

        return jl;
    }
}
