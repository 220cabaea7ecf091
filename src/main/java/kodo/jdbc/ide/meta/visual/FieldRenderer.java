/*
 * Renders a field mapping node as a label showing its mapping type on an orange-filled box, and
 * works out where edges and selection lines attach to that box. The label is created lazily and
 * re-synced with the field's current mapping type by checkInit before each size, draw or anchor
 * call, so the box follows the latest mapping type. Anchors sit at the vertical middle of the left
 * or right edge, picked by which side the other point lies on.
 */
package kodo.jdbc.ide.meta.visual;

import org.apache.commons.lang.ObjectUtils;
import com.belridex.graph.Edge;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.DirectedPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLabel;

import kodo.jdbc.meta.FieldMappingInfo;

/**
 * Renderer for a field mapping node.
 */
public class FieldRenderer
    implements Renderer
{
    private ActorInfo _info;
    private FieldMappingInfo _field;
    private JLabel _component;

    /**
     * Constructor; supply node.
     */
    public FieldRenderer(ActorInfo info)
    {
        _info = info;
        // The actor is cast without a check, so the node must hold a FieldMappingInfo or
        // construction throws ClassCastException.
        _field = (FieldMappingInfo) info.getActor();
    }

    private void checkInit()
    {
        if (_component == null)
            _component = Utilities.label(_field.getMappingType());

        // ObjectUtils.equals treats two nulls as equal, so the text is reset only when the mapping
        // type has actually changed.
        if (!ObjectUtils.equals(_component.getText(), _field.getMappingType()))
            _component.setText(_field.getMappingType());
    }

    public Dimension getSize()
    {
        checkInit();
        return _component.getPreferredSize();
    }

    public void draw(GraphManager manager, Graphics g, JComponent parent,
        Point selOffset)
    {
        checkInit();
        Dimension d = getSize();
        g.setColor(Color.orange.brighter().brighter().brighter());
        g.fillRect(_info.x, _info.y, d.width, d.height);
        Utilities.drawOffset(0, _info, _component, g, parent, false);

        if (selOffset == null)
            g.setColor(Color.orange.darker());
        else
            g.setColor(Utilities.SELECTED);
        g.drawRect(_info.x, _info.y, d.width, d.height);
    }

    public DirectedPoint getAnchor(Edge e, ActorInfo other)
    {
        checkInit();
        Dimension d = getSize();
        // Ties go east: when other.x equals _info.x the right edge is used, e.g. a box at (10,20)
        // sized 80x16 anchors at (90,28).
        if (other.x >= _info.x)
            return new DirectedPoint
                (_info.x + d.width, _info.y + d.height / 2, DirectedPoint.EAST);
        return new DirectedPoint(_info.x, _info.y + d.height / 2, DirectedPoint.WEST);
    }

    public Object getSecondNode(Point offset)
    {
        return null;
    }

    public DirectedPoint getSelectionAnchor(Point point, Point to)
    {
        checkInit();
        Dimension d = getSize();
		if (to.x >= _info.x)
			return new DirectedPoint
				(_info.x + d.width, _info.y + d.height / 2, DirectedPoint.EAST);
		return new DirectedPoint(_info.x, _info.y + d.height / 2, DirectedPoint.WEST);
    }
}
