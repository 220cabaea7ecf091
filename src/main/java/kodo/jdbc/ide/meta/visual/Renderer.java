package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Edge;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.DirectedPoint;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;

/**
 * Rendering for all actors in the current graph.
 */
public interface Renderer {

    /**
     * Return the size of this actor at 100% scale.
     */
    public Dimension getSize();

    /**
     * Render this actor. <code>selectionOffset</code> specifies the
     * point that the user has selected, or <code>null</code> for not
     * selected, relative to the upper-left of the actor. In this case,
     * it may be a good idea to highlight something.
     */
    public void draw(GraphManager manager, Graphics g, JComponent parent,
        Point selectionOffset);

    /**
     * Return an anchor point for the given edge.
     */
    public DirectedPoint getAnchor(Edge e, ActorInfo a);

    /**
     * Return an anchor point for the given selection.
     */
    public DirectedPoint getSelectionAnchor(Point selectionOffset, Point to);

    /**
     * For the given selection offset, return the model object that is
     * refered to by the selection location.
     */
    public Object getSecondNode(Point selectionOffset);
}
