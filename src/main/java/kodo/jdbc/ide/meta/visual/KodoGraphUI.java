/*
 * Draws the actors and edges of a metadata graph. getRenderer makes one Renderer per ActorInfo
 * (class, table or field mapping) and caches it on the info, and the actor and size calls go
 * through it. drawEdge gets anchor points from both ends' renderers, draws the line with
 * LineHelper, then adds either relation adornments or an arrowhead. Inheritance edges skip the
 * anchor set adjustment, always use style 1 and get an outlined arrowhead. Colors come from
 * localized resources keyed by constant plus "-color" and are cached per constant, and the
 * class-layout flag picks the layout newLayout builds.
 */
package kodo.jdbc.ide.meta.visual;

import org.apache.commons.lang.ObjectUtils;
import com.belridex.graph.Edge;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.AnchorPoint;
import com.belridex.ide.visual.AnchorSet;
import com.belridex.ide.visual.DirectedPoint;
import com.belridex.ide.visual.Drawing;
import com.belridex.ide.visual.GraphLayout;
import com.belridex.ide.visual.GraphSelection;
import com.belridex.ide.visual.GraphUI;
import com.belridex.ide.visual.GridGraphLayout;
import com.belridex.ide.visual.LineHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import kodo.jdbc.meta.FieldMappingInfo;

import serp.util.Localizer;

/**
 * Implementation of <code>GraphUI</code> which is responsible for
 * rendering the meta data graphs.
 */
public class KodoGraphUI implements GraphUI {
    /**
     * Holds one color per constant string, filled by getColor; a null lookup result is stored, but
     * get returns null either way, so that constant is looked up again next time.
     */
    private Map _colors = new HashMap();
    private final GraphManager _manager;
    private static final Localizer _loc = Localizer.forPackage
        (KodoGraphUI.class);
    private boolean _classLayout;

    /**
     * Line style handed to LineHelper for ordinary edges and for in-progress drawings; inheritance
     * edges override it with 1.
     */
    private int lineStyle = 1;

    private static final Stroke PLAIN_STROKE = new BasicStroke(1f);
    /**
     * Round-capped dashes with 1 unit drawn and 0.5 units skipped.
     */
    private static final Stroke DASHED_STROKE = new BasicStroke(1f,
        BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 1f,
        new float[] {1f, 0.5f}, 0f);
        
    /**
     * Serves both as the inheritance arrowhead size and as the y shift that moves the parent end
     * of an inheritance line.
     */
    private static final int INHERITANCE_ARROW_HEIGHT = 10;

    public KodoGraphUI(GraphManager manager, boolean classLayout) {
        _manager = manager;
        _classLayout = classLayout;
    }

    public Dimension getUnscaledSize(ActorInfo info) {
        return getRenderer(info).getSize();
    }

    public void drawActor(ActorInfo info, JComponent parent, AnchorSet set,
        GraphSelection selection, Graphics graphics) {
        // Only the selected actor receives the selection offset, so only it can highlight the
        // selected part; every other actor gets null.
        if (selection != null && selection.getSelection() == info)
            getRenderer(info).draw(_manager, graphics, parent,
                selection.getOffset());
        else
            getRenderer(info).draw(_manager, graphics, parent, null);
    }

    public void drawEdge(Edge theEdge, ActorInfo info1, ActorInfo info2,
        AnchorSet set, GraphSelection selection, Graphics graphics) {
        // The cast is needed to read and set the stroke, so the graphics must be a Graphics2D.
        Graphics2D g = (Graphics2D) graphics;

        Renderer r1 = getRenderer(info1);
        Renderer r2 = getRenderer(info2);
        ConstantEdge edge = (ConstantEdge) theEdge;

        // True when the selected actor's selection points at the edge's second-from or second-to
        // node; such an edge is drawn even when hidden and is passed to LineHelper as highlighted.
        boolean point = isPointing(info1, edge.getSecondFrom(), r1, selection)
            || isPointing(info2, edge.getSecondTo(), r2, selection);
        if (!edge.isVisible() && !point)
            return;
        g.setColor(getColor(edge));
        // Saved so the edge's stroke does not leak into later drawing; it is restored after the
        // adornments or arrow are drawn.
        Stroke oldStroke = g.getStroke();

        boolean isInherit = "inherit".equals(edge.getConstant());
        // Inheritance edges keep whatever stroke the graphics already has.
        if (!isInherit) {
            g.setStroke(getStroke(edge));
        }

//
// THIS FORCES INHERITANCE TO BE DRAWN STRAIGHT
//

        int style = lineStyle;
        DirectedPoint p1, p2;
        if (isInherit) {
            // Inheritance anchors are taken raw, without the anchor set adjustment, so the line
            // runs straight between the two nodes.
            p1 = getRenderer(info1).getAnchor(edge, info2);
            p2 = getRenderer(info2).getAnchor(edge, info1);
            style = 1;
            // Do get a straight line, need to adjust the y-coord of the parent
            // point because the anchor point is on the outside, and we want to
            // start/end the line in the middle.
            if (isInherit)
                p2.y += INHERITANCE_ARROW_HEIGHT;
        } else {
            // Ordinary edges route their anchors through the anchor set, which can shift shared
            // endpoints.
            p1 = set.adjust(getRenderer(info1).getAnchor(edge, info2));
            p2 = set.adjust(getRenderer(info2).getAnchor(edge, info1));
        }

        LineHelper.draw(graphics, p1, p2, style, point, false);

//
// Draw composition info if this is a relation edge.
//

        if ("relation-type".equals(edge.getConstant()))
            drawRelationAdornments(graphics, p1, p2, (RelationEdge) edge);
        else {
            // Moves the end back by the same amount before drawing the arrow, so the arrow tip
            // sits on the real anchor; for example, an anchor at y 100 draws the line to 110 and
            // the arrow tip at 100.
            if (isInherit)
                p2.y -= INHERITANCE_ARROW_HEIGHT;
            // The arrowhead always goes on the p2 end, which belongs to info2.
            drawArrow(graphics, p2, isInherit);
        }
        g.setStroke(oldStroke);
    }

    private void drawRelationAdornments(Graphics g, DirectedPoint fromPoint,
        DirectedPoint toPoint, RelationEdge edge) {
        // The casts require the renderers' anchors to be AnchorPoint instances, because the label
        // offsets need the direction and length.
        AnchorPoint from = (AnchorPoint) fromPoint;
        AnchorPoint to = (AnchorPoint) toPoint;

        // A filled diamond marks each side whose related object is dependent.
        if (edge.isFromDependent())
            drawCompositionDiamond(g, fromPoint);
        if (edge.isToDependent())
            drawCompositionDiamond(g, toPoint);

        int fromXOffset = getXOffset(from);
        int fromYOffset = getYOffset(from);
        int toXOffset = getXOffset(to);
        int toYOffset = getYOffset(to);

        Font f = g.getFont();
        // Arity labels are drawn at 8 points, and the original font is put back afterwards.
        g.setFont(f.deriveFont(8f));

        String fromAdornment = edge.getRelationFromArity();
        // The from-side arity label is placed at the to anchor, and the to-side label at the from
        // anchor.
        if (fromAdornment != null)
            g.drawString(fromAdornment, to.x + toXOffset, to.y - toYOffset);

        String toAdornment = edge.getRelationToArity();
        if (toAdornment != null)
            g.drawString(toAdornment, from.x + fromXOffset, from.y - fromYOffset);

        g.setFont(f);
    }

    private void drawCompositionDiamond(Graphics g, DirectedPoint point) {
        // The diamond starts 3 pixels right of the point; for (10, 20) the corners are (13, 20),
        // (16, 17), (19, 20) and (16, 23).
        int x = point.x + 3;
        g.fillPolygon(new int[] {
            x, x + 3, x + 6, x + 3
        }, new int[] {
            point.y, point.y - 3, point.y, point.y + 3
        }, 4);
    }

    private int getXOffset(AnchorPoint point) {
        // EAST gives 5; WEST gives the anchor length minus 5, negated, so a length of 40 gives
        // -35; any other direction gives -20.
        int hPad = 5;
        if (point.getDirection() == DirectedPoint.EAST)
            return hPad;
        else if (point.getDirection() == DirectedPoint.WEST)
            return -1 * (point.getLength() - hPad);
        else
            return -1 * (hPad + 15);
    }

    private int getYOffset(AnchorPoint point) {
        // The result is subtracted from y, so a label sits 2 pixels above EAST and WEST anchors
        // and 5 pixels above the others.
        int vPad = 2;
        if (point.getDirection() == DirectedPoint.EAST)
            return vPad;
        else if (point.getDirection() == DirectedPoint.WEST)
            return vPad;
        else
            return vPad + 3;
    }

    /**
     * Draw a triangular arrowhead on the specified end of this line.
     */
    private static void drawArrow(Graphics g, DirectedPoint p1,
        boolean inheritance) {
        // Integer halves give a 10-wide base for inheritance (half 5) and a 6-wide base otherwise
        // (half 3).
        int size = inheritance ? INHERITANCE_ARROW_HEIGHT : 6;
        Point2D p2, p3;
        // Both base corners lie size pixels from the tip along the direction; for NORTH, a tip at
        // (50, 100) with size 6 gives (47, 94) and (53, 94).
        switch (p1.direction) {
            case DirectedPoint.NORTH:
                p2 = new Point2D.Double(p1.x - size / 2, p1.y - size);
                p3 = new Point2D.Double(p1.x + size / 2, p1.y - size);
                break;

            case DirectedPoint.SOUTH:
                p2 = new Point2D.Double(p1.x - size / 2, p1.y + size);
                p3 = new Point2D.Double(p1.x + size / 2, p1.y + size);
                break;

            case DirectedPoint.EAST:
                p2 = new Point2D.Double(p1.x + size, p1.y + size / 2);
                p3 = new Point2D.Double(p1.x + size, p1.y - size / 2);
                break;

            case DirectedPoint.WEST:
                p2 = new Point2D.Double(p1.x - size, p1.y + size / 2);
                p3 = new Point2D.Double(p1.x - size, p1.y - size / 2);
                break;

            default:
                // For any other direction no arrowhead is drawn.
                p3 = p2 = null;
        }
        if (p2 != null && p3 != null) {
            Polygon p = new Polygon(new int[] {
                p1.x, (int) p2.getX(), (int) p3.getX()
            }, new int[] {
                p1.y, (int) p2.getY(), (int) p3.getY()
            }, 3);
            // Inheritance arrows are outlined, and all others are filled.
            if (inheritance)
                g.drawPolygon(p);
            else
                g.fillPolygon(p);
        }
    }

    public void drawing(Drawing drawing, GraphSelection selection,
        AnchorSet set, Point to, Graphics graphics) {
        // Needs a non-null selection that has a selected actor.
        Renderer r = getRenderer(selection.getSelection());
        DirectedPoint p = set.adjust(r.getSelectionAnchor(selection.getOffset(),
            to));
        graphics.setColor(getColor(
            ((ConstantDrawing) drawing).getConstant()));
        // The free end faces WEST unless the target lies left of the selected actor's x, in which
        // case it faces EAST.
        int direction = DirectedPoint.WEST;
        if (to.x < selection.getSelection().x)
            direction = DirectedPoint.EAST;
        LineHelper.draw(graphics, p, new DirectedPoint(to, direction),
            lineStyle, false, true);
    }

    public Color getColor(String constant) {
        Color c = (Color) _colors.get(constant);
        if (c == null) {
            // For example, the constant "inherit" reads the resource "inherit-color".
            c = IdeUtils.getColor(_loc, constant + "-color");
            _colors.put(constant, c);
        }
        return c;
    }

    private Color getColor(Edge e) {
        // Edges that are not ConstantEdge fall back to the "edge-default" color.
        String constant = "edge-default";
        if (e instanceof ConstantEdge)
            constant = ((ConstantEdge) e).getConstant();
        return getColor(constant);
    }

    private Stroke getStroke(Edge e) {
        String constant = "edge-default";
        if (e instanceof ConstantEdge)
            constant = ((ConstantEdge) e).getConstant();
        if ("inherit".equals(constant))
            return DASHED_STROKE;
        return PLAIN_STROKE;
    }

    public Renderer getRenderer(ActorInfo info) {
        // The renderer is stored as the info's user object, so each actor builds its renderer only
        // once.
        Renderer r = (Renderer) info.getUserObject();
        if (r == null) {
            Object node = info.getActor();
            if (node instanceof ClassNode)
                r = new ClassRenderer(info);
            else if (node instanceof TableNode)
                r = new TableRenderer(_manager.getWorkbench(), info);
            else if (node instanceof FieldMappingInfo)
                r = new FieldRenderer(info);
            else
                throw new IllegalArgumentException(
                    "can't render:" + info.getActor().getClass().toString());
            info.setUserObject(r);
        }
        return r;
    }

    private boolean isPointing(ActorInfo info, Object secondCompare,
        Renderer r, GraphSelection selection) {
        if (selection != null && selection.getSelection() == info) {
            // The selected actor's renderer turns the selection offset into the model object under
            // it.
            Object second = r.getSecondNode(selection.getOffset());

            // this is a nasty hack, because for class nodes we represent
            // FieldMappingInfo arrows by pointing to the class, but in the
            // UI we highlight the field rectangle
            if (r instanceof ClassRenderer
                && second instanceof FieldMappingInfo)
                return ((ClassRenderer) r).compareField(secondCompare,
                    (FieldMappingInfo) second);
            // ObjectUtils.equals treats two nulls as equal.
            return ObjectUtils.equals(secondCompare, second);
        }
        return false;
    }

    public void setUseClassLayout(boolean layout) {
        _classLayout = layout;
    }

    /**
     * Builds a new layout on each call from the current flag.
     */
    public GraphLayout newLayout() {
        if (_classLayout)
            return new ClassGraphLayout();
        else
            return new GridGraphLayout();
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    public int getLineStyle() {
        return lineStyle;
    }
}
