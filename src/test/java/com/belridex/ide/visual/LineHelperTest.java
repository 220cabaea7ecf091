package com.belridex.ide.visual;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

public class LineHelperTest
{
    /**
     * Draws a connector from (10, 50) going east to (90, 50) coming from
     * the west onto a white image.
     */
    private static BufferedImage draw (int style, boolean highlight,
        boolean arrow)
    {
        BufferedImage img = new BufferedImage (100, 100,
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics ();
        g.setColor (Color.white);
        g.fillRect (0, 0, 100, 100);
        g.setColor (Color.black);
        // Both end points carry DirectedPoint.SOUTH.
        LineHelper.draw (g, new DirectedPoint (10, 50, DirectedPoint.SOUTH),
            new DirectedPoint (90, 50, DirectedPoint.SOUTH), style,
            highlight, arrow);
        g.dispose ();
        return img;
    }

    private static boolean black (BufferedImage img, int x, int y)
    {
        // getRGB returns the alpha byte too (opaque black reads 0xFF000000), so only the low 24
        // bits are compared.
        return (img.getRGB (x, y) & 0xFFFFFF) == 0;
    }

    @Test
    public void testStyles ()
    {
        // a line runs straight; curves bulge out to the south first
        BufferedImage line = draw (1, false, false);
        // (50, 50) lies midway on the straight path; (50, 70) is 20 pixels below it.
        assertTrue (black (line, 50, 50));
        assertFalse (black (line, 50, 70));
        assertFalse (black (draw (3, false, false), 50, 50));
        assertFalse (black (draw (2, false, false), 30, 50));
        // an unknown style draws a straight line
        assertTrue (black (draw (99, false, false), 50, 50));
    }

    @Test
    public void testHighlightAndArrow ()
    {
        assertFalse (black (draw (1, false, false), 50, 49));
        // Highlighting widens the line enough to cover the pixel just above it.
        assertTrue (black (draw (1, true, false), 50, 49));
        // the arrowhead's base lies south of the end point
        assertFalse (black (draw (1, false, false), 90, 54));
        // The arrowhead reaches (90, 54); the plain line does not.
        assertTrue (black (draw (1, false, true), 90, 54));
    }

    @Test
    public void testGraphComponentDemoOpens ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        // the demo ends with System.exit, so it runs in its own JVM
        Process p = new ProcessBuilder (new String[] {
            System.getProperty ("java.home") + File.separator + "bin"
            + File.separator + "java", "-cp",
            System.getProperty ("java.class.path"),
            GraphComponent.class.getName (), "12" })
            .redirectErrorStream (true).start ();
        // The demo must still be running after five seconds; waitFor returns false on timeout, and
        // an early exit means it did not open.
        boolean exited = p.waitFor (5, TimeUnit.SECONDS);
        // available() reads only what is already buffered, without blocking on the live process.
        byte[] out = new byte[p.getInputStream ().available ()];
        p.getInputStream ().read (out);
        // The process is killed before the assertions so a failure does not leave it running.
        p.destroy ();
        assertFalse (new String (out), exited);
        // Standard output and error are merged, so any printed text fails the test.
        assertEquals ("", new String (out).trim ());
    }
}
