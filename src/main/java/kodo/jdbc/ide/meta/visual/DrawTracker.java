package kodo.jdbc.ide.meta.visual;

import com.belridex.ide.ui.JLine;
import com.belridex.ide.visual.ActorInfo;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Accumulates layout extents while components are stacked vertically: the widest non-line width
 * seen and the running height, starting from a top margin of 3.
 */
public class DrawTracker
{
    private int _maxx = 0;
    private int _sumy = 3;
    private Dimension _last;
    private Graphics _graphics;
    private JComponent _parent;
    private ActorInfo _info;

    public DrawTracker()
    {

    }

    public DrawTracker(ActorInfo info, Graphics g, JComponent parent)
    {
        _info = info;
        _graphics = g;
        _parent = parent;
    }

    public int getMaxX()
    {
        return _maxx;
    }

    public int getSumY()
    {
        return _sumy;
    }

    public Dimension getLast()
    {
        return _last;
    }

    public int getLastMid()
    {
        // Vertical centre of the most recent component, for example sumy 43 and last height 20
        // gives 33; throws if nothing has been added or drawn yet, since last is still null.
        return _sumy - _last.height/2;
    }

    /**
     * Adds the passed component, but does not draw.
     */
    public boolean add(JComponent c)
    {
        return add(c, 1);
    }

    /**
     * Adds the passed component, but does not draw.
     */
    public boolean add(JComponent c, int multiple)
    {
        if (c == null)
            return false;

        _last = c.getPreferredSize();
        // not an actor
        if (!(c instanceof JLine) && _last.width > _maxx)
            _maxx = _last.width;
        // A multiple of 3 with height 16 advances the total by 48, reserving room for several rows
        // at once.
        _sumy += _last.height * multiple;

        return true;
    }

    /**
     * Draws the passed component and adjusts the maxx and a sumy
     * values accrodingly.
     */
    public boolean draw(JComponent c, boolean pad)
    {
        if (c == null)
            return false;

        _last = c.getPreferredSize();
        // not an actor
        if (!(c instanceof JLine) && _last.width > _maxx)
            _maxx = _last.width;

        // The running height is advanced by whatever the draw call reports, so the next component
        // is placed below this one.
        _sumy += Utilities.drawOffset(_sumy, _info, c, _graphics, _parent, pad);

        return true;
    }
}
