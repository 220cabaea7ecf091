package com.belridex.ide.visual;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * Draws connectors between two directed points in one of the styles
 * line (1), spline (2) or bezier (3). Curved styles leave and enter each
 * point in the point's direction.
 */
public class LineHelper
{
    /**
     * STYLES[0] is the fallback for unknown style numbers, so the straight line must stay first.
     */
    private static final ConnectorStyle[] STYLES = new ConnectorStyle[] {
        new LineStyle (), new SplineStyle (), new BezierStyle () };

    /**
     * Size of the arrowhead drawn at the end point.
     */
    private static final int ARROW = 6;

    public static void draw (Graphics g, DirectedPoint p1, DirectedPoint p2,
        int style)
    {
        draw (g, p1, p2, style, false, false);
    }

    /**
     * Draws the connector in the given style; an unknown style draws a
     * straight line. A highlighted connector is drawn twice as thick; with
     * arrow set, an arrowhead points at p2.
     */
    public static void draw (Graphics g, DirectedPoint p1, DirectedPoint p2,
        int style, boolean highlight, boolean arrow)
    {
        Graphics2D g2 = (Graphics2D) g;
        Stroke old = g2.getStroke ();
        // Only a BasicStroke can be widened, keeping its caps, joins and dashes. Other strokes are
        // drawn unchanged even when highlighted.
        if (highlight && old instanceof BasicStroke)
        {
            BasicStroke s = (BasicStroke) old;
            g2.setStroke (new BasicStroke (s.getLineWidth () * 2,
                s.getEndCap (), s.getLineJoin (), s.getMiterLimit (),
                s.getDashArray (), s.getDashPhase ()));
        }
        // Falls back to a line when no id matches. If ids repeated, the last match would win.
        ConnectorStyle connector = STYLES[0];
        for (int i = 0; i < STYLES.length; i++)
            if (STYLES[i].getConnectorId () == style)
                connector = STYLES[i];
        g2.draw (connector.getShape (p1, p2));
        // Restored before the arrowhead is filled, so the caller's stroke survives this call.
        g2.setStroke (old);

        if (arrow)
        {
            // With p2 at (100,50) facing EAST, d is (6,0), giving the triangle (100,50), (106,53),
            // (106,47). The tip is at p2, and the base is ARROW wide and ARROW out.
            Point d = offset (p2, ARROW);
            // the base of the arrowhead lies out from p2 in its direction
            g2.fillPolygon (new int[] { p2.x, p2.x + d.x - d.y / 2,
                p2.x + d.x + d.y / 2 }, new int[] { p2.y,
                p2.y + d.y + d.x / 2, p2.y + d.y - d.x / 2 }, 3);
        }
    }

    /**
     * The vector of the given length pointing out of p in its direction.
     */
    static Point offset (DirectedPoint p, int length)
    {
        // Screen y grows downward, so NORTH is negative y. Diagonals use length on both axes, so
        // they reach about 1.4 times as far.
        switch (p.direction)
        {
            case DirectedPoint.NORTH:
                return new Point (0, -length);
            case DirectedPoint.NORTH_EAST:
                return new Point (length, -length);
            case DirectedPoint.EAST:
                return new Point (length, 0);
            case DirectedPoint.SOUTH_EAST:
                return new Point (length, length);
            case DirectedPoint.SOUTH:
                return new Point (0, length);
            case DirectedPoint.SOUTH_WEST:
                return new Point (-length, length);
            case DirectedPoint.WEST:
                return new Point (-length, 0);
            default:
                // Every direction value not listed above gets up and left.
                return new Point (-length, -length);
        }
    }

    /**
     * How far curves run out of their end points: a third of the distance
     * between them, at least 20.
     */
    static int reach (Point p1, Point p2)
    {
        // Points 300 apart give 100. Points 30 apart give 10, which is raised to 20 so that short
        // connectors still bend visibly.
        return Math.max (20, (int) p1.distance (p2) / 3);
    }

    /**
     * A way of connecting two points.
     */
    public static abstract class ConnectorStyle
    {
        /**
         * The style number passed to draw.
         */
        public abstract int getConnectorId ();

        public abstract Shape getShape (DirectedPoint p1, DirectedPoint p2);
    }

    /**
     * A straight line.
     */
    public static class LineStyle
        extends ConnectorStyle
    {
        public int getConnectorId ()
        {
            return 1;
        }

        public Shape getShape (DirectedPoint p1, DirectedPoint p2)
        {
            // Ignores the directions of both points.
            return new Line2D.Float (p1, p2);
        }
    }

    /**
     * Two quadratic curves through the midpoint, turning out of each end.
     */
    public static class SplineStyle
        extends ConnectorStyle
    {
        public int getConnectorId ()
        {
            return 2;
        }

        public Shape getShape (DirectedPoint p1, DirectedPoint p2)
        {
            int reach = reach (p1, p2);
            Point c1 = offset (p1, reach);
            Point c2 = offset (p2, reach);
            GeneralPath path = new GeneralPath ();
            path.moveTo (p1.x, p1.y);
            // The first curve leaves p1 in its direction and ends at the midpoint. Float division
            // keeps the midpoint exact for odd sums.
            path.quadTo (p1.x + c1.x, p1.y + c1.y, (p1.x + p2.x) / 2f,
                (p1.y + p2.y) / 2f);
            // Its control point lies out from p2, so the curve enters p2 along p2's direction.
            path.quadTo (p2.x + c2.x, p2.y + c2.y, p2.x, p2.y);
            return path;
        }
    }

    /**
     * A cubic curve whose control points lie out from each end.
     */
    public static class BezierStyle
        extends ConnectorStyle
    {
        public int getConnectorId ()
        {
            return 3;
        }

        public Shape getShape (DirectedPoint p1, DirectedPoint p2)
        {
            int reach = reach (p1, p2);
            Point c1 = offset (p1, reach);
            Point c2 = offset (p2, reach);
            // Each control point lies reach pixels out from its end point in that point's
            // direction.
            return new CubicCurve2D.Float (p1.x, p1.y, p1.x + c1.x,
                p1.y + c1.y, p2.x + c2.x, p2.y + c2.y, p2.x, p2.y);
        }
    }
}
