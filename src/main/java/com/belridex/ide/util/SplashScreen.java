/*
 * Shows a borderless window centered on the default screen with the splash image, an optional
 * message and a progress bar, then advances that bar as callers report loading steps. show must
 * run before update or close, because both use the window and bar it builds. The localizer and
 * number format are shared by every instance and load once with the class.
 */
package com.belridex.ide.util;

import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XProgressBar;
import com.belridex.ide.ui.swing.XWindow;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

import serp.util.Localizer;

/**
 * SplashScreen using Swing for loading IDE.
 */
public class SplashScreen 
{
    private static Localizer _loc = Localizer.forPackage(SplashScreen.
        splashScreenClass == null ? (SplashScreen.splashScreenClass =
        classForName("com.belridex.ide.util.SplashScreen")) : SplashScreen.
        splashScreenClass);

    /**
     * The trimmed "splash-format" pattern is applied in update to the bar's completed fraction,
     * which runs from 0.0 to 1.0, not to the raw value.
     */
    private static NumberFormat FORMAT =
        new DecimalFormat(_loc.get("splash-format").trim());

    private JWindow 			 _window         = null;
    private JProgressBar         _progress       = null;        
    private String				 _msg			 = null;
    private ImageIcon            _splash         = null;

    public SplashScreen (ImageIcon splash)
    {
        this (splash, null);
    }

    public SplashScreen (ImageIcon splash, String msg)
    {
        _splash = splash;
        _msg = msg;
    }

    public void show ()
    {
        _window = new XWindow ();

        Rectangle bounds = IdeUtils.getScreenBounds ();
        // Offsets that center the image, for example a 1280-wide screen at x 0 with a 400-wide
        // icon gives dimx (1280 - 0 - 400) / 2 = 440.
        int dimx = (bounds.width - bounds.x - _splash.getIconWidth()) / 2;
        int dimy = (bounds.height - bounds.y - _splash.getIconHeight()) / 2;

        JPanel p = new XPanel ();
        _window.getContentPane ().add (p);
        p.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));

        p.setLayout (new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(new XLabel (_splash));
        p.add(Box.createHorizontalStrut (2));

		if (_msg != null)
		{
			p.add(new XLabel(_msg));
    		p.add(Box.createHorizontalStrut (2));
		}

        _progress = new XProgressBar (0, 0, 100);
        _progress.setStringPainted (true);
		_progress.setString (_loc.get("splash-start"));
        p.add (_progress);
        p.add (Box.createHorizontalStrut (2));

        _window.setLocation (bounds.x + dimx, bounds.y + dimy);
        // Adds 40 pixels each way around the icon, plus the bar's minimum height, to leave room
        // for the 5-pixel border.
        _window.setSize (new Dimension (_splash.getIconWidth() + 40,
            _splash.getIconHeight() +
            (int) _progress.getMinimumSize ().getHeight () + 40));

        _window.show();
    }

    public int update (String message, int percent)
    {
        // percent is a step added to the current value, not a new total; JProgressBar keeps the
        // value within 0 to 100, so steps of 30 then 50 give 80.
        _progress.setValue (_progress.getValue() + percent);
        _progress.setString (new StringBuffer()
			.append (message)
			.append (" ")
			.append (FORMAT.format(_progress.getPercentComplete()))
			.toString ());
        return _progress.getValue();
    }

    public void close ()
    {
        _window.dispose();

        // After close, update or close needs a new show first.
        _window = null;
        _progress = null;
    }

    static Class splashScreenClass;
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
