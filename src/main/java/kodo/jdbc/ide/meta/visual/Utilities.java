package kodo.jdbc.ide.meta.visual;

import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.visual.ActorInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Drawing helpers shared by the renderers: rows of a node are components
 * painted one below the other.
 */
class Utilities
{
    /**
     * Whether schema edges are directed.
     */
    static final boolean DIRECTED = true;

    /**
     * Outline color of a selected node.
     */
    static final Color SELECTED = Color.blue;

    /**
     * Horizontal padding of a padded row.
     */
    private static final int PAD = 3;

    /**
     * Shared by all renderers. Stamping through this pane lets one label paint many rows.
     */
    private static final CellRendererPane _pane = new CellRendererPane ();

    static JLabel label (String text)
    {
        return label (text, null, false, false);
    }

    static JLabel label (String text, Icon icon, boolean bold,
        boolean italic)
    {
        JLabel label = new XLabel (text, icon, JLabel.LEFT);
        // The flags are OR-ed together; with both false the style is PLAIN.
        int style = (bold ? Font.BOLD : Font.PLAIN)
            | (italic ? Font.ITALIC : Font.PLAIN);
        label.setFont (label.getFont ().deriveFont (style));
        return label;
    }

    /**
     * Paint <code>c</code> at its preferred size, <code>y</code> pixels
     * below the top of the node, and return the height it took.
     */
    static int drawOffset (int y, ActorInfo info, JComponent c, Graphics g,
        JComponent parent, boolean pad)
    {
        Dimension d = c.getPreferredSize ();
        // Padding only shifts the row horizontally; the vertical place comes from y alone.
        int x = info.x + (pad ? PAD : 0);
        _pane.paintComponent (g, c, parent, x, info.y + y, d.width, d.height,
            true);
        return d.height;
    }

    /**
     * The size of a node whose widest row is <code>maxx</code> and whose
     * rows reach down to <code>sumy</code>.
     */
    static Dimension getPaddedSize (int maxx, int sumy)
    {
        // Pads both sides but only the bottom: maxx 100 and sumy 40 give 106 by 43.
        return new Dimension (maxx + PAD * 2, sumy + PAD);
    }
}
