/*
 * Hands out cached Font objects whose family names and point sizes come from localized resource
 * strings. The many shortcut methods each fix a style (plain, italic, bold, or bold and italic)
 * and a size tier, then pass through getFont. getFont builds a string key from name, style and
 * size and reuses the stored Font when one is present. The two input-label methods skip the cache
 * and take the look-and-feel's option-pane font instead.
 */
package com.belridex.ide.util;

import java.awt.Font;
import java.util.Map;

import javax.swing.UIManager;

import serp.util.Localizer;
import serp.util.ReferenceMap;

/**
 * A factory for fonts; provides convenience methods for a user-friendly
 * way to obtain cached font objects.
 */
public class FontFactory
{
    /**
     * Must be declared before the constants below, since Java runs static initializers in order
     * and they all read from it.
     */
    private static final Localizer _loc = Localizer.forPackage(FontFactory.class);
    /**
     * Keyed by the string getFont builds, so equal name, style and size share one Font instance.
     */
    private static final Map _cache = new ReferenceMap(0, 2);
    public static final String DEFAULT = _loc.get("font-default").trim();
    public static final String DIALOG = _loc.get("font-dialog").trim();
    public static final String DIALOG_INPUT = _loc.get("font-dialoginput").trim();
    public static final String MONO = _loc.get("font-mono").trim();
    public static final String SERIF = _loc.get("font-serif").trim();
    public static final String SANS = _loc.get("font-sans").trim();
    /**
     * If a size string is not an integer, parseInt throws during class initialization and the
     * class cannot be used.
     */
    public static final int SMALL = Integer.parseInt(_loc.get("font-small"));
    public static final int NORMAL = Integer.parseInt(_loc.get("font-normal"));
    public static final int BIG = Integer.parseInt(_loc.get("font-big"));
    public static final int HUGE = Integer.parseInt(_loc.get("font-huge"));

    public static final Font plain()
    {
        return get(DEFAULT);
    }

    public static final Font plainSmall()
    {
        return getSmall(DEFAULT);
    }

    public static final Font plainBig()
    {
        return getBig(DEFAULT);
    }

    public static final Font italic()
    {
        return getItalic(DEFAULT);
    }

    public static final Font italicSmall()
    {
        return getItalicSmall(DEFAULT);
    }

    public static final Font italicBig()
    {
        return getItalicBig(DEFAULT);
    }

    public static final Font bold()
    {
        return getBold(DEFAULT);
    }

    public static final Font boldSmall()
    {
        return getBoldSmall(DEFAULT);
    }

    public static final Font boldBig()
    {
        return getBoldBig(DEFAULT);
    }

    public static final Font boldItalic()
    {
        return getBoldItalic(DEFAULT);
    }

    public static final Font boldItalicSmall()
    {
        return getBoldItalicSmall(DEFAULT);
    }

    public static final Font boldItalicBig()
    {
        return getBoldItalicBig(DEFAULT);
    }

    public static final Font get(String name)
    {
        return getFont(name, Font.PLAIN, NORMAL);
    }

    public static final Font getSmall(String name)
    {
        return getFont(name, Font.PLAIN, SMALL);
    }

    public static final Font getBig(String name)
    {
        return getFont(name, Font.PLAIN, BIG);
    }

    public static final Font getItalic(String name)
    {
        return getFont(name, Font.ITALIC, NORMAL);
    }

    public static final Font getItalicSmall(String name)
    {
        return getFont(name, Font.ITALIC, SMALL);
    }

    public static final Font getItalicBig(String name)
    {
        return getFont(name, Font.ITALIC, BIG);
    }

    public static final Font getBold(String name)
    {
        return getFont(name, Font.BOLD, NORMAL);
    }

    public static final Font getBoldSmall(String name)
    {
        return getFont(name, Font.BOLD, SMALL);
    }

    public static final Font getBoldBig(String name)
    {
        return getFont(name, Font.BOLD, BIG);
    }

    public static final Font getBoldItalic(String name)
    {
        return getFont(name, Font.BOLD | Font.ITALIC, NORMAL);
    }

    public static final Font getBoldItalicSmall(String name)
    {
        return getFont(name, Font.BOLD | Font.ITALIC, SMALL);
    }

    public static final Font getBoldItalicBig(String name)
    {
        return getFont(name, Font.BOLD | Font.ITALIC, BIG);
    }

    /**
     * Delegates to the plain variant, so both label methods return the same font.
     */
    public static final Font inputLabelBold()
    {
        return inputLabelPlain();
    }

    public static final Font inputLabelPlain()
    {
		// Depends on the installed look and feel; when it supplies no font, the fallback is a bold
		// 12-point SansSerif that is created anew on each call.
		java.awt.Font f = UIManager.getFont("OptionPane.messageFont");
		if (f == null) {
			f = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 12);
		}
		return f;

    }

    /**
     * Returns a font with the given name, style, and size.
     */
    public static final Font getFont(String name, int style, int size)
    {
        // A null name falls back to the localized default family instead of failing.
        if (name == null) {
            name = DEFAULT;
        }

        // For example, name "Dialog" with Font.BOLD | Font.ITALIC (3) at size 12 gives the key
        // "Dialog-3-12".
        String key = name + "-" + style + "-" + size;
        Font f = (Font) _cache.get(key);
        if (f == null) {
            f = new Font(name, style, size);
            _cache.put(key, f);
        }
        return f;
    }
}
