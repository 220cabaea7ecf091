/*
 * Draws 16x16 icons with one white letter on a colored circle and caches them per Class.
 * getIconForClass picks the letter from the class name, picks the color, and checks whether the
 * type is an array, Collection or Map; makeIcon then paints one oval or three stacked ones. main
 * shows the icons for class names given on the command line.
 */
package com.belridex.ide.util;

import com.belridex.ide.ui.swing.XButton;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JToolBar;

/**
 * Builds small lettered icons for classes.
 */
public class ClassIconBuilder
{
    //	remember icons for each builds so we don't have to rebuild them all
    //	the time 
    private static final Map icons = Collections.synchronizedMap
	(new WeakHashMap ());
    private static final Color CLASS_COLOR = new Color(0x3D9A3D);
    private static final Color FIELD_COLOR = new Color(0x3F4AD9);

    public static Icon getIconForClass (Class forClass)
    {
	//	handle null classes
	if (forClass == null)
	    return null;

	// The map holds its Class keys weakly, so a cached entry can drop out once its class is no
	// longer referenced.
	Icon icon = (Icon) icons.get (forClass);
	if (icon != null)
	    return icon;

	String name = forClass.getName ();

	//	Determine name for icon...e.g. the class name
	name = name.substring (name.lastIndexOf ('.') + 1);
	char first = name.charAt (0);
	//	if we're a collection or array then say so somehow
	boolean hasMultiple = forClass.isArray ()
	    || (collectionClass == null ? 
		(collectionClass = loadClass ("java.util.Collection")) : 
		collectionClass).isAssignableFrom (forClass)
	    || (mapClass == null ? 
		(mapClass = loadClass ("java.util.Map")) : 
		    mapClass).isAssignableFrom (forClass);
	    
	// Array names start with '[', so String[] fails the java. test and is drawn in CLASS_COLOR,
	// while String itself gets FIELD_COLOR.
	if (forClass.isPrimitive () || forClass.getName ().startsWith ("java."))
	    icon = makeIcon (first, FIELD_COLOR, hasMultiple);
	else icon = makeIcon (first, CLASS_COLOR, hasMultiple);
	icons.put (forClass, icon);
	return icon;
    }

    public static Icon makeIcon (char firstChar, Color color, 
	boolean hasMultiple)
    {
	BufferedImage image = new BufferedImage (16, 16, BufferedImage.TYPE_INT_ARGB);
	Graphics2D g2 = image.createGraphics ();
	g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING,
	    RenderingHints.VALUE_ANTIALIAS_ON);
	//	fill in with a fully transparent background
	g2.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
	g2.setColor(null);
	g2.fillRect (0, 0, image.getWidth (), image.getHeight ());
	//	normal composite
	g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
						   1.0f));
	int fontSize;
	Point2D loc = null;
	if (hasMultiple)
	{
	    fontSize = 9;
	    //	draw three stacked ovals, each offset further down and right;
	    //	the text is centered on the last one
	    for (int i = 0; i < 6; i += 2)
	    {
		//	later ovals are drawn more opaque
		g2.setComposite(AlphaComposite.getInstance (AlphaComposite.SRC, 
					Math.min (1.0f, (i + 5) * 10 / 100.0f)));
		// With i = 0, 2, 4 the alpha is 0.5, 0.7 and 0.9, and SRC makes each 10x10 oval replace
		// the pixels beneath it instead of blending with them; the last oval spans 4 to 14, so loc
		// ends at (9, 9).
		g2.setColor (color);
		g2.fillOval (i, i, image.getWidth () - 6, image.getHeight () - 6);
		g2.setColor (color.darker ().darker ());
		g2.drawOval (i, i, image.getWidth () - 6, image.getHeight () - 6);
		loc = new Point2D.Double 
		    (i + (image.getWidth () - 6) / 2.0, 
		     i + (image.getHeight () - 6) / 2.0);
	    }
	}
	else
	{
	    fontSize = 10;
	    // One 14x14 oval inset by one pixel, with the letter centred at (8, 8).
	    g2.setColor (color);
	    g2.fillOval (1, 1, image.getWidth () - 2, image.getHeight () - 2);
	    g2.setColor (color.darker ().darker ());
	    g2.drawOval (1, 1, image.getWidth () - 2, image.getHeight () - 2);
	    loc = new Point2D.Double (image.getWidth () / 2.0, 
		image.getHeight () / 2.0);
	}

	// Back to SRC_OVER so the white letter is drawn over the ovals at full opacity.
	g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
						   1.0f));
	g2.setColor (new Color (0xFFFFFF));
	Font font = new Font ("SanSerif", Font.BOLD, fontSize);
	g2.setFont (font);

	//	center the text in the circle	
	GlyphVector v = font.createGlyphVector 
	    (g2.getFontRenderContext (), new char [] { firstChar });
	GlyphMetrics m = v.getGlyphMetrics (0);
	Rectangle2D bounds = m.getBounds2D ();
	double width = bounds.getWidth ();
	double height = bounds.getHeight ();
	// drawString places the baseline at y, so subtracting half the glyph's width and adding half
	// its height puts the glyph's box roughly on loc.
	g2.drawString (firstChar + "", (float) (loc.getX () - width / 2), 
	    (float) (loc.getY () + height / 2));
	g2.dispose ();
	return new ImageIcon (image);
    }

    /**
     * Each argument naming a loadable class adds one button showing that class's icon; any other
     * argument adds one CLASS_COLOR button per character.
     */
    public static void main (String [] args) throws ClassNotFoundException
    {
	final JFrame frame = new JFrame ();
	JToolBar bar = new JToolBar ();
	frame.getContentPane ().add (bar);
	for (int i = 0; i < args.length; i++)
	{
	    try
	    {
		bar.add (new XButton 
		    (ClassIconBuilder.getIconForClass 
			(Class.forName (args [i]))));
	    }
	    catch (ClassNotFoundException e)
	    {
		//	just build an icon using the letter
		for (int j = 0; j < args [i].length (); j++)
		    bar.add (new XButton (makeIcon 
			(args [i].charAt (j), CLASS_COLOR, false)));
	    }
	}
	frame.setSize (800, 100);
	frame.show ();
    }

    static Class collectionClass;
    static Class mapClass;

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError, so the lazy lookups in
     * getIconForClass need no catch.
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
