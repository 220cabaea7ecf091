package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Edge;
import com.belridex.ide.ui.JLine;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.AnchorPoint;
import com.belridex.ide.visual.DirectedPoint;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLabel;

import kodo.jdbc.ide.Icons;
import kodo.jdbc.ide.meta.KodoWorkbench;

import serp.util.Localizer;

/**
 * Renders a table: its name, then one row per referenced column.
 */
public class TableRenderer
    extends AbstractRenderer
{
    private static final Localizer _loc = Localizer.forPackage
        (TableRenderer.class);

    private final KodoWorkbench _workbench;
    private final TableNode _node;
    private JLabel _tableComponent;
    private JLabel _colComponent;
    private JLine _spacer;

    public TableRenderer (KodoWorkbench workbench, ActorInfo info)
    {
        super (IdeUtils.getColor (_loc, "table-color"), info);
        _workbench = workbench;
        _node = (TableNode) info.getActor ();
    }

    protected void initialize ()
    {
        // The components are built once. Later calls only refresh the table name.
        if (_tableComponent == null)
        {
            _tableComponent = Utilities.label (null,
                Icons.getSchema ().getIcon ("table.gif"), true, false);
            // One label is reused for every column row. Every loop must set its text before
            // measuring or drawing it.
            _colComponent = Utilities.label ("");
            _spacer = new JLine ();
            _spacer.setThickness (1);
            _spacer.setColor (_color);
        }
        String name = getTableName ();
        // Only sets the text when it changed, since setting a label's text fires property changes
        // and revalidation.
        if (!name.equals (_tableComponent.getText ()))
            _tableComponent.setText (name);
    }

    /**
     * The table name, without its schema unless schemas are shown.
     */
    private String getTableName ()
    {
        String name = _node.getName ();
        if (!_workbench.getWorkbenchConfiguration ().getShowSchemas ())
            name = name.substring (name.lastIndexOf ('.') + 1);
        return name;
    }

    protected JComponent getInternalComponent ()
    {
        return _tableComponent;
    }

    private DrawTracker addBase ()
    {
        initialize ();
        DrawTracker track = new DrawTracker ();
        track.add (_tableComponent);
        track.add (_spacer);
        return track;
    }

    public Dimension getSize ()
    {
        // Measures the same rows, in the same order, as drawInternal draws, so the size fits the
        // drawing.
        DrawTracker track = addBase ();
        String[] cols = _node.getColumns ().getNames ();
        for (int i = 0; i < cols.length; i++)
        {
            _colComponent.setText (cols[i]);
            track.add (_colComponent);
        }
        return Utilities.getPaddedSize (track.getMaxX (), track.getSumY ());
    }

    protected boolean drawInternal (GraphManager manager, Graphics g,
        JComponent parent, Point selOffset)
    {
        Dimension dim = getSize ();
        // The line spans the full measured width of the node.
        _spacer.setWidth (dim.width);

        DrawTracker track = new DrawTracker (_info, g, parent);
        track.draw (_tableComponent, true);
        track.draw (_spacer, false);
        // An offset inside the header selects the table as a whole, and no row box is drawn.
        boolean selected = selOffset != null && selOffset.y < track.getSumY ();

        String[] cols = _node.getColumns ().getNames ();
        for (int i = 0; i < cols.length; i++)
        {
            _colComponent.setText (cols[i]);
            track.draw (_colComponent, true);
            // Only the first row whose bottom lies below the offset gets the box; after that,
            // selected stays true.
            if (!selected && selOffset != null
                && selOffset.y < track.getSumY ())
            {
                selected = true;
                drawSelectionBox (g, track, dim);
            }
        }
        return selected;
    }

    /**
     * The tracker after the row of the given column, or null if the
     * column is not shown.
     */
    private DrawTracker trackTo (Object column)
    {
        DrawTracker track = addBase ();
        String[] cols = _node.getColumns ().getNames ();
        for (int i = 0; i < cols.length; i++)
        {
            _colComponent.setText (cols[i]);
            track.add (_colComponent);
            // Matches by String.equals on the column name, so a column object that is not a String
            // never matches.
            if (cols[i].equals (column))
                return track;
        }
        return null;
    }

    public Object getSecondNode (Point offset)
    {
        DrawTracker track = addBase ();
        // A point in the header means the table itself rather than a column.
        if (offset.y < track.getSumY ())
            return null;

        String[] cols = _node.getColumns ().getNames ();
        for (int i = 0; i < cols.length; i++)
        {
            _colComponent.setText (cols[i]);
            track.add (_colComponent);
            if (offset.y < track.getSumY ())
                return cols[i];
        }
        // Also null for a point below the last row.
        return null;
    }

    public DirectedPoint getAnchor (Edge e, ActorInfo other)
    {
        Object column = null;
        // Takes the column at this node's end of the edge: secondTo when this node is the target,
        // otherwise secondFrom.
        if (e instanceof DoubleEdge)
            column = (e.getTo () == _node) ? ((DoubleEdge) e).getSecondTo ()
                : ((DoubleEdge) e).getSecondFrom ();
        DrawTracker track = (column == null) ? null : trackTo (column);
        // Without a matching row, the anchor is the top middle of the node, pointing north.
        if (track == null)
            return new DirectedPoint (_info.x + getSize ().width / 2,
                _info.y, DirectedPoint.NORTH);
        return rowAnchor (track, other);
    }

    public DirectedPoint getSelectionAnchor (Point offset, Point to)
    {
        Object column = getSecondNode (offset);
        DrawTracker track = (column == null) ? null : trackTo (column);
        if (track == null)
            return new DirectedPoint (_info.x + getSize ().width / 2,
                _info.y, DirectedPoint.NORTH);
        return rowAnchor (track, to);
    }

    /**
     * An anchor at the middle of the last tracked row, on the side facing
     * the other point.
     */
    private AnchorPoint rowAnchor (DrawTracker track, Point other)
    {
        // If the other point is level with or right of the node's left edge, the anchor goes on
        // the east side; otherwise it goes on the west side.
        if (other.x >= _info.x)
            return new AnchorPoint (_info.x + getSize ().width,
                _info.y + track.getLastMid () - 2, DirectedPoint.EAST, 0);
        return new AnchorPoint (_info.x, _info.y + track.getLastMid () - 2,
            DirectedPoint.WEST, 0);
    }
}
