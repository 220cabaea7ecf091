/*
 * Lays out a bold title above indented content in an HTML label, with an optional component docked
 * to the east, and paints a diagonal gradient behind them. The gradient runs from white at the
 * top-left corner to gradientColor at the bottom-right. It fills the whole panel before Swing
 * paints the children, so the label text stays on top.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.Dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * <p>A JPanel that draws a gradient background behind a titled bit of
 * information.</p>
 */
 
public class InfoLabel
	extends XPanel
{
	/**
	 * End colour of the gradient; setGradientColor replaces it but does not repaint, so a change
	 * shows on the next paint.
	 */
	private Color gradientColor = new Color(0xe2eeff).darker();

	public InfoLabel (String title, String content)
	{
		this (title, content, null);
	}

	public InfoLabel (String title, String content, JComponent comp)
	{
		super (new BorderLayout ());
		JLabel label = new XLabel
			("<html><strong>" + title + "</strong><br>" +
			 "&nbsp;&nbsp;&nbsp;" + content + "</html>");
		label.setBorder (new EmptyBorder (10, 10, 10, 10));
		add (label, BorderLayout.CENTER);
		if (comp != null) {
			// Replaces any border comp already had with 5 pixels of padding on each side.
			comp.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));
			add (comp, BorderLayout.EAST);
		}
	}

	public void paintComponent (Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		super.paintComponent (g2d);

		Paint oldPaint = g2d.getPaint ();
		Dimension size = getSize ();
		g2d.setPaint (new GradientPaint
			(0, 0, Color.white, size.width, size.height, gradientColor));
		g2d.fillRect (0, 0, size.width, size.height);
		// Restores the previous paint so later drawing with the same Graphics is not tinted by the
		// gradient.
		g2d.setPaint (oldPaint);
	}

	public void setGradientColor (Color c)
	{
		gradientColor = c;
	}

	public Color getGradientColor ()
	{
		return gradientColor;
	}

	public static void main (String[] args)
	{
		Dialogs.showMessageDialog
			(null, new InfoLabel ("Information Label",
								  "This is an informational " +
								  "label. It is meant to be " +
								  "pleasing to the eye and " +
								  "have a pretty background"));
	}
}
