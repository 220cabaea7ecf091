package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Edge;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.DirectedPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Convenience renderer for rendering regular sized boxes with contents.
 */
abstract class AbstractRenderer
    implements Renderer {

    protected final Border _selectedBorder;
    protected final Border _unselectedBorder;
    protected final Color _color;
    protected final ActorInfo _info;
    /**
     * Always 0 here, so selected and unselected borders occupy the same area.
     */
    private final int _selectedExtraPadding;

    protected AbstractRenderer(Color color, ActorInfo info) {
        _info = info;
        _color = color;

        // This width must equal the literal 3 used in draw, which places the border just outside
        // the box.
        int pad = 3;
        _selectedBorder =
            BorderFactory.createLineBorder(getSelectionColor(), pad);
        _selectedExtraPadding = 0;

        _unselectedBorder =
            BorderFactory.createLineBorder(_color, pad);
    }

    protected Color getSelectionColor() {
        return _color.darker();
    }

    protected void drawSelectionBox(Graphics g, DrawTracker track,
        Dimension dim) {
        g.setColor(getSelectionColor());
        // Outlines the row last recorded by the tracker. Its top is at the running sum minus that
        // row's height, moved up one pixel.
        g.drawRect(_info.x, _info.y + track.getSumY() 
            - track.getLast().height - 1, dim.width - 1, track.getLast().height);
    }

    /**
     * Draw this rect in the given {@link Graphics}.
     * Note that this renderer draws its border outside of the bounds
     * specified by {@link #getSize}.
     *
     * @param g the graphics to draw in
     * @param selOffset the selection offset
     * @nojavadoc
     */
    public void draw(GraphManager manager, Graphics g,
        JComponent parent, Point selOffset) {
        // Must run before getSize, because the size depends on what initialize prepares.
        initialize();

        Dimension dim = getSize();

        // Boxes entirely outside the clip are skipped without painting.
        if (!g.hitClip(_info.x, _info.y, dim.width, dim.height))
            return;

        // The white fill goes first so that drawInternal paints over it.
        g.setColor(Color.white);
        g.fillRect(_info.x, _info.y, dim.width, dim.height);

        boolean selected = drawInternal(manager, g, parent, selOffset);

        Border border = selected ? _selectedBorder : _unselectedBorder;
        int extra = selected ? _selectedExtraPadding : 0;
        // The border surrounds the box on the outside. For a box at (100,50) of size 80x40, the
        // border rectangle is (97,47) of size 86x46.
        border.paintBorder(getInternalComponent(), g, _info.x - 3 - extra,
            _info.y - 3 - extra, dim.width + (3 + extra) * 2,
            dim.height + (3 + extra) * 2);
    }

    protected abstract JComponent getInternalComponent();

    /**
     * Draws the internal structures in the graph. Returns whether or not the
     * renderer is currently selected.
     *
     * @nojavadoc
     */
    protected abstract boolean drawInternal(GraphManager manager,
        Graphics g, JComponent parent, Point selOffset);

    /**
     * Called before {@link #getSize} or {@link #draw} is called.
     */
    protected abstract void initialize();

    // from the interface
    public abstract Object getSecondNode(Point p);

    // from the interface
    public abstract DirectedPoint getSelectionAnchor(Point e,
        Point relativeTo);

    // from the interface
    public abstract DirectedPoint getAnchor(Edge e, ActorInfo ai);

    // from the interface
    public abstract Dimension getSize();
}
