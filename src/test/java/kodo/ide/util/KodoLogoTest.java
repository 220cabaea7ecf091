package kodo.ide.util;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.junit.Assume.*;

/**
 * Opens the logo demo and paints the logo.
 */
public class KodoLogoTest
{
    @Test
    public void testDemoOpensAndLogoPaints ()
        throws Exception
    {
        assumeFalse (GraphicsEnvironment.isHeadless ());
        // Frames open before the demo are left out, so the count covers only windows the demo
        // itself opens. Each one found is disposed so it does not outlive the test.
        List before = Arrays.asList (Frame.getFrames ());
        KodoLogo.main (new String[0]);
        Frame[] frames = Frame.getFrames ();
        int shown = 0;
        for (int i = 0; i < frames.length; i++)
        {
            if (!before.contains (frames[i]) && frames[i].isShowing ())
            {
                frames[i].dispose ();
                shown++;
            }
        }
        assertEquals (1, shown);

        JPanel panel = new KodoLogo ().createPanel ();
        // The panel is never shown, so it is given the image's size by hand before painting.
        panel.setSize (100, 100);
        BufferedImage img = new BufferedImage (100, 100,
            BufferedImage.TYPE_INT_ARGB);
        panel.paint (img.getGraphics ());
        // An ARGB image starts with every pixel 0, so any nonzero pixel was painted by the panel.
        int[] pixels = img.getRGB (0, 0, 100, 100, null, 0, 100);
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++)
            if (pixels[i] != 0)
                drawn++;
        assertTrue (drawn > 0);
    }
}
