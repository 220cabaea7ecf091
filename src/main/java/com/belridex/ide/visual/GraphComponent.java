/*
 * Swing panel that lays out a Graph through a GraphUI, paints its edges and actors at a zoom
 * factor, and lets the user select, drag, nudge and connect actors. Construction runs a layout
 * that fills a node-to-ActorInfo map and a draw-ordered list, then sizes the panel from the layout
 * extent; rebuildLayout repeats this whenever a node has no info. Actor positions are kept in
 * internal units while mouse coordinates arrive in external pixels, and scale/unscale convert
 * between the two by the zoom factor. Mouse and key handlers change the shared selection, drag
 * flags and drawing state, notify GraphSelectionListeners and request repaints, and a main method
 * runs a demo on a random graph.
 */
package com.belridex.ide.visual;

import com.belridex.graph.Edge;
import com.belridex.graph.Graph;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XRadioButton;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.util.IdeUtils;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import serp.util.Strings;

/**
 * A reusable graph component.
 *
 */
public class GraphComponent
    extends XPanel
    implements Scrollable
{
    // 70% opaque for the translucent drawing mode, when dragging
    private final AlphaComposite TRANSPARENCY =
        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .7f);

    /**
     * Graph whose nodes and edges are painted; removeActor also removes nodes from it.
     */
    private Graph _graph;
    /**
     * Supplies the layout, actor sizes and all edge, actor and drawing rendering.
     */
    private GraphUI _ui;
    /**
     * Context-menu handler called on popup-trigger presses and releases; when null, popup clicks
     * only change the selection.
     */
    private ContextProvider _provider;

    /**
     * ActorInfos in paint order: later entries are painted over earlier ones, and hit testing
     * walks from the end, so the last entry counts as topmost.
     */
    private List _objects = new ArrayList();
    /**
     * Maps each graph node to its ActorInfo; it is replaced on every layout, and _objects is
     * refilled from its values.
     */
    private Map _infoMap;
    /**
     * Content width in internal (unscaled) units; rebuildLayout and moveSelection only ever raise
     * it, while init sets it from the layout.
     */
    private int _maxx;
    private int _maxy;

    // for now, scale is not exported
    double scale = 1.0f;
    
    /**
     * Active Drawing, set only while a selection exists; the next click on an actor ends it
     * through fireDrawingEvent.
     */
    private Drawing drawing = null;
    /**
     * Mouse position in internal units while drawing, or null when the pointer is outside the
     * bounds or drawing has stopped.
     */
    private Point cursor = null;
    /**
     * True from a left press on an unfrozen graph until the release; it allows mouseDragged to
     * move the selection.
     */
    private boolean dragging = false;
    /**
     * Set on the first drag event after a press, so the selected actor is painted translucent only
     * once it has actually moved.
     */
    private boolean dragged = false;
    /**
     * Current selection, or null; it is replaced on each actor hit and cleared on a miss or a
     * removal.
     */
    private GraphSelection selection = null;
    /**
     * GraphSelectionListeners, held in a set so adding one twice registers it once.
     */
    private Set _listeners = new HashSet();

    /**
     * When true, a press leaves dragging false, so the mouse cannot move actors; keyboard moves
     * still work.
     */
    private boolean _frozen = false;

    public GraphComponent(Graph graph)
    {
        // Uses DefaultGraphUI, which main relies on when it casts _ui to that class.
        this(graph,new DefaultGraphUI());
    }

    public GraphComponent(Graph graph, GraphUI ui)
    {
        // Both fields must be set before init, since the layout comes from _ui and is run over
        // _graph.
        _graph = graph;
        _ui = ui;

        addMouseListener(new Click(this));
        addMouseMotionListener(new Motion(this));

        // Lays out the graph and sizes the panel before the key bindings are installed.
        init();
        installActions();
    }

    /**
     * Returns the graph being drawn by this component.
     */
    public Graph getGraph()
    {
        return _graph;
    }

    /**
     * Returns the UI being used to display the graph.
     */
    public GraphUI getGraphUI()
    {
        return _ui;
    }

    /**
     * Sets the optional context sensitive menu provider. If this is not set,
     * no context sensitive menus will be available.
     */
    public void setContextProvider(ContextProvider provider)
    {
        _provider = provider;
    }

    /**
     * Returns the context provider.
     */
    public ContextProvider getContextProvider()
    {
        return _provider;
    }

    /**
     * Disallow dragging.
     */
    public boolean isFrozen()
    {
        return _frozen;
    }

    /**
     * Disallow dragging.
     */
    public void setFrozen(boolean frozen)
    {
        _frozen = frozen;
    }

    /**
     * Return the current selection.
     */
    public GraphSelection getSelection()
    {
        return selection;
    }

    /**
     * Scrolls the view enough to show the given node.
     *
     * @return true if scrolling happened, false if no scrolling was necessary
     * or if not in a scroll pane
     */
    public boolean scrollTo(Object node)
    {
        // The panel may sit directly in a viewport or one container below one, so both parents are
        // checked.
        JViewport viewport = null;
        if (getParent() instanceof JViewport)
            viewport = (JViewport) getParent();
        else if(getParent() != null
            && getParent().getParent() instanceof JViewport)
            viewport = (JViewport) getParent().getParent();

        if (viewport != null)
        {
            Rectangle viewRect = viewport.getViewRect();
            ActorInfo info = getInfo(node);
            // The size is unscaled, matching the internal units of the actor's position.
            Dimension dim = _ui.getUnscaledSize(info);

            // account for the current scaling
            Rectangle scaledRect = new Rectangle(viewRect);
            // Converts the visible rectangle from external pixels to internal units so it can be
            // tested against the actor's rectangle; at scale 2 a view at x 400 becomes 200.
            scaledRect.x = scale(scaledRect.x);
            scaledRect.y = scale(scaledRect.y);
            scaledRect.width = scale(scaledRect.width);
            scaledRect.height = scale(scaledRect.height);

            if (!scaledRect.contains(new Rectangle(info, dim)))
            {
                // move the view position to the object's position
                Point pos = new Point();
                // Converts the actor position back to pixels for the viewport; at scale 2 an actor
                // at x 100 gives a view x of 200.
                pos.x = unscale(info.x);
                pos.y = unscale(info.y);

                // make sure we can see the entire view
                if (pos.x + viewRect.width > unscale(_maxx))
                    pos.x = unscale(_maxx) - viewRect.width;
                if (pos.y + viewRect.height > unscale(_maxy))
                    pos.y = unscale(_maxy) - viewRect.height;
                // A view narrower than the content would make the last step negative, so it is
                // clamped to the origin.
                if (pos.x < 0)
                    pos.x = 0;
                if (pos.y < 0)
                    pos.y = 0;

                viewport.setViewPosition(pos);
                return true;
            }
        }
        return false;
    }

    private void init()
    {
        // The true argument marks this as the first layout, unlike rebuildLayout, which passes
        // false.
        GraphLayout layout = _ui.newLayout();
        layout.doLayout(_graph, this, true);
        _infoMap = layout.getInfoMap();
        _objects.clear();
        _objects.addAll(_infoMap.values());
        // Unlike rebuildLayout, this takes the layout extent as it is rather than the larger of
        // the old and new values.
        _maxx = layout.getPreferredSize()
            .width;
        _maxy = layout.getPreferredSize()
            .height;
        setSizes();
    }

    final void setSizes()
    {
        // Preferred, maximum and current size all equal the zoomed content extent, so an enclosing
        // scroll pane scrolls over exactly that area.
        setPreferredSize(scaleDimension(new Dimension(_maxx, _maxy)));
        setMaximumSize(getPreferredSize());
        setSize(getPreferredSize());
    }

    /**
     * Removes the given actor, freeing up its position in the graph.
     */
    public ActorInfo removeActor(Object o)
    {
        // The selection is cancelled unconditionally, even when the removed node was not the
        // selected one, so listeners always hear selectionCancelled if something was selected.
        _graph.removeNode(o);
        ActorInfo info = (ActorInfo) _infoMap.remove(o);
        if (info != null)
            _objects.remove(info);
        cancelSelection();
        return info;
    }

    /**
     * Returns all the actor infos currently displayed on this graph.
     */
    public ActorInfo[] getActorInfos()
    {
        return (ActorInfo[]) _objects.toArray(new ActorInfo[_objects.size()]);
    }

    /**
     * Returns an actor's position and size info.
     */
    public ActorInfo getInfo(Object o)
    {
        // A node with no info triggers a full relayout; if the new layout still lacks it, null is
        // returned.
        ActorInfo info = (ActorInfo) _infoMap.get(o);
        if (info == null)
        {
            rebuildLayout();
            info = (ActorInfo) _infoMap.get(o);
        }
        return info;
    }

    /**
     * Rebuilds the layout to account for any changes.
     */
    public void rebuildLayout()
    {
        // Recomputes every actor position and replaces both the map and the list, so any draw
        // order from earlier selections is lost.
        GraphLayout layout = _ui.newLayout();
        layout.doLayout(_graph, this, false);
        _infoMap = layout.getInfoMap();
        _objects.clear();
        _objects.addAll(_infoMap.values());
        // Keeping the larger extent means the panel never shrinks on relayout; this preserves room
        // made by earlier drags.
        _maxx = Math.max(_maxx, layout.getPreferredSize()
            .width);
        _maxy = Math.max(_maxy, layout.getPreferredSize()
            .height);
        setSizes();
        // Revalidates so an enclosing scroll pane picks up the new preferred size.
        doRepaint();
    }

    public void paintComponent(Graphics graphics)
    {
        super.paintComponent(graphics);

        Graphics2D g = (Graphics2D) graphics;
        // One anchor set is shared by every edge, actor and drawing call in this paint pass.
        AnchorSet anchors = new AnchorSet(3);

        // Everything below is painted in internal units; the transform maps them to pixels by the
        // zoom factor.
        AffineTransform tx = g.getTransform();
        tx.scale(scale, scale);
        g.setTransform(tx);

        // unselected edges are drawn below the actors; selected edges
        // are drawn last so that they go on top
        Composite previousComposite = null;
        Collection edges = _graph.getEdges();
        Collection selected = new HashSet();
        for (Iterator itr = edges.iterator(); itr.hasNext();)
        {
            Edge edge = (Edge) itr.next();
            // Selected edges are held back so they can be painted after the actors and appear on
            // top of them.
            if (edge instanceof Selectable 
                && ((Selectable) edge).isSelected())
            {
                selected.add(edge);
            } else
            {
                _ui.drawEdge(edge, getInfo(edge.getFrom()), getInfo(edge.
                    getTo()), anchors, selection, g);
            }
        }

        // give the layout one last try to get itself together
        if (_infoMap.size() != _graph.getNodes().size())
        {
            for (Iterator i = _graph.getNodes().iterator(); i.hasNext();)
                getInfo(i.next());
        }

        for (Iterator i = _objects.iterator(); i.hasNext();)
        {
            ActorInfo info = (ActorInfo) i.next();

            // if the selected actor is being dragged, draw it translucent
            if (dragging && dragged
                && selection != null && selection.getSelection() == info)
            {
                previousComposite = g.getComposite();
                g.setComposite(TRANSPARENCY);
            }

            _ui.drawActor(info, this, anchors, selection, g);

            // The previous composite is restored right after that actor so the remaining actors
            // paint opaque.
            if (previousComposite != null)
            {
                g.setComposite(previousComposite);
                previousComposite = null;
            }
        }

        // finally, draw the selected items
        for (Iterator itr = selected.iterator(); itr.hasNext();)
        {
            Edge edge = (Edge) itr.next();
            _ui.drawEdge(edge, getInfo(edge.getFrom()), getInfo(edge.getTo()),
                anchors, selection, g);
        }

        // The drawing overlay needs a cursor position, so nothing is painted until the mouse has
        // moved inside the panel.
        if (drawing != null && cursor != null && selection != null)
            _ui.drawing(drawing, selection, anchors, cursor, g);
    }

    private void installActions()
    {
        // These bindings use the component's focused input map, which is why a mouse press
        // requests focus.
        String actionName = "reset";
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Space resets the zoom to 1, resizes the panel and relays it out.
                    GraphComponent.this.scale = 1.0f;
                    setSizes();
                    doRepaint();
                }
            });

        actionName = "zoomOut";
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Minus lowers the zoom by 0.1 and equals raises it by 0.1, within the bounds
                    // checked in scaleViewport.
                    GraphComponent.this.scaleViewport(-1);
                }
            });

        actionName = "zoomIn";
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    GraphComponent.this.scaleViewport(1);
                }
            });

        // Shift+arrow moves the selection 5 steps; Shift+Ctrl+arrow moves it 1 step.
        actionName = "moveSelectionDown5";
        getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    GraphComponent.this.keyboardMove(0, 1, 5);
                }
            });

        actionName = "moveSelectionDown";
        getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK
                | InputEvent.CTRL_MASK),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    GraphComponent.this.keyboardMove(0, 1, 1);
                }
            });

        actionName = "moveSelectionUp5";
        getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    GraphComponent.this.keyboardMove(0, -1, 5);
                }
            });

        actionName = "moveSelectionUp";
        getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK
                | InputEvent.CTRL_MASK),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    GraphComponent.this.keyboardMove(0, -1, 1);
                }
            });

        actionName = "moveSelectionLeft5";
        getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    GraphComponent.this.keyboardMove(-1, 0, 5);
                }
            });

        actionName = "moveSelectionLeft";
        getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK
                | InputEvent.CTRL_MASK),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    GraphComponent.this.keyboardMove(-1, 0, 1);
                }
            });

        actionName = "moveSelectionRight5";
        getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    GraphComponent.this.keyboardMove(1, 0, 5);
                }
            });

        actionName = "moveSelectionRight";
        getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK
                | InputEvent.CTRL_MASK),
            actionName);
        getActionMap().put(actionName, new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    GraphComponent.this.keyboardMove(1, 0, 1);
                }
            });
    }

    final void keyboardMove(double mx, double my, double keyboardMoveScale)
    {
        // Passing null makes moveSelection start from the actor's current location, so repeated
        // key presses add up.
        moveSelection(mx * keyboardMoveScale, my * keyboardMoveScale, null);
    }

    /**
     * Moves the selected actor to originalLocation plus the delta converted to internal units,
     * growing the content extent if the actor would pass it; at scale 0.5 a delta of 10 pixels
     * becomes 20 units.
     */
    private void moveSelection(double mx, double my, Point originalLocation)
    {
        if (selection == null)
            return;

        ActorInfo info = selection.getSelection();
        if (info == null)
            return;
        // Keyboard moves pass no start point; drags pass the position recorded when the selection
        // was made, so each drag event is measured from the press.
        if (originalLocation == null)
            originalLocation = info.getLocation();
        Dimension size = _ui.getUnscaledSize(info);

        // if anything gets too large, update the view sizes
        double upperX = info.x + size.width + scale(mx);
        double upperY = info.y + size.height + scale(my);
        // The content grows to fit the actor's far edge; for example, an actor at x 950 and 80
        // wide, moved 10 at scale 1, sets _maxx to 1040.
        if (upperX > _maxx)
        {
            _maxx = (int) upperX;
            setSizes();
        }
        if (upperY > _maxy)
        {
            _maxy = (int) upperY;
            setSizes();
        }

        // move the object
        info.x = originalLocation.x + scale(mx);
        info.y = originalLocation.y + scale(my);
        doRepaint();
    }

    /**
     * Each call changes the zoom by 0.1 times x and keeps it between 0.1 and 3; a change that
     * would leave this range is ignored.
     */
    final void scaleViewport(double x)
    {
        // For example, scale 1.0 with x -1 gives 0.9, and the panel is then resized and relaid
        // out.
        double factor = .1 * x;
        if (scale + factor >= .1 && scale + factor <= 3)
        {
            scale += factor;
            setSizes();
            doRepaint();
        }
    }

    /**
     * Scale a point in the external world to the internal units (zoom out).
     */
    private int scale(double external)
    {
        // Divides by the zoom and truncates; at scale 2, pixel 250 is unit 125.
        return (int) (external / scale);
    }

    /**
     * Scale a point from the internal units back to external world units.
     */
    private int unscale(double internal)
    {
        // Multiplies by the zoom and truncates; at scale 0.5, unit 125 is pixel 62.
        return (int) (internal * scale);
    }

    public void printComponent(Graphics g)
    {
        // Printing is done on a white background; the finally block restores the old color even if
        // printing throws.
        Color oldbk = getBackground();
        setBackground(Color.white);

        try
        {
            super.printComponent(g);
        }
        finally
        {
            setBackground(oldbk);
        }
    }

    /*
     * * Implementation of the Scrollable interface.
     */
    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    /**
     * Arrow scrolling moves one tenth of the visible extent; a 400-pixel-high view scrolls 40.
     */
    public int getScrollableUnitIncrement(Rectangle visible,
        int orientation,
        int direction)
    {
        if (SwingConstants.VERTICAL == orientation)
            return visible.height / 10;
        else
            return visible.width / 10;
    }

    /**
     * Page scrolling moves two thirds of the visible extent; a 400-pixel view scrolls 266.
     */
    public int getScrollableBlockIncrement(Rectangle visible,
        int orientation,
        int direction)
    {
        if (SwingConstants.VERTICAL == orientation)
            return visible.height * 2 / 3;
        else
            return visible.width * 2 / 3;
    }

    /**
     * Returning false keeps the panel at its preferred size, so the scroll pane shows scrollbars
     * instead of stretching or squeezing it.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        return false;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    /*
     * * (Re)layout and repaint the graph.
     */
    final void doRepaint()
    {
        // Invalidating the parent as well lets an enclosing viewport re-read the new preferred
        // size before repainting.
        Component parent = getParent();
        this.revalidate();
        if (parent != null)
            parent.invalidate();
        this.repaint();
    }

    public void addSelectionListener(GraphSelectionListener l)
    {
        _listeners.add(l);
    }

    public void removeSelectionListener(GraphSelectionListener l)
    {
        _listeners.remove(l);
    }

    /**
     * Returns the current drawing element being manipulated by this graph,
     * or null if there is none.
     */
    public Drawing isDrawing()
    {
        return drawing;
    }

    /**
     * Begin the process of drawing.
     */
    public void startDrawing(Drawing draw)
    {
        // Drawing needs a source, so the call is ignored when nothing is selected.
        if (selection == null)
            return;
        drawing = draw;
    }

    /**
     * Stop drawing.
     */
    public Drawing stopDrawing()
    {
        // Returns the drawing that was active, or null, and clears the cursor so no overlay
        // remains.
        Drawing draw = drawing;
        drawing = null;
        cursor = null;
        if (draw != null)
            repaint(10);
        return draw;
    }

    // location in external coordinates of the last click on an actor
    private Point2D.Double click;

    /**
     * Returns the last click's position relative to the actor, in internal units; at scale 2 a
     * click at (250,130) on an actor at (100,50) gives (25,15). The click field must already be
     * set.
     */
    private Point getSelectionOffset(ActorInfo offsetInfo)
    {
        // get where the last click was with respect to the given actor
        Point offset =
            new Point(scale(click.getX()), scale(click.getY()));
        offset.translate(offsetInfo.x * -1, offsetInfo.y * -1);
        return offset;
    }

    private void fireDrawingEvent(ActorInfo info)
    {
        // Listeners hear about a drawing only when it ends on an actor with a selection present;
        // in every case the drawing is stopped afterwards.
        if (info != null && selection != null)
        {
            Point newOffset = getSelectionOffset(info);
            GraphDrawingEvent gde =
                new GraphDrawingEvent(this, selection, info, newOffset);
            for (Iterator i = _listeners.iterator(); i.hasNext();)
                ((GraphSelectionListener) i.next()).drewSelection(gde);
        }
        stopDrawing();
    }

    /**
     * Replaces the current selection with a new one of the given type, carrying the click offset
     * inside the actor, tells every listener, then repaints.
     */
    private void fireSelectionEvent(ActorInfo info, int type)
    {
        if (info == null)
            return;

        Point newOffset = getSelectionOffset(info);
        selection = new GraphSelection(info, newOffset, type);

        GraphSelectionEvent gse = new GraphSelectionEvent(this, selection);
        for (Iterator i = _listeners.iterator(); i.hasNext();)
            ((GraphSelectionListener) i.next()).nodeSelected(gse);
        repaint(10);
    }

    /**
     * Does nothing without a selection; otherwise it clears it, notifies listeners, ends any
     * drawing and repaints.
     */
    private void cancelSelection()
    {
        if (selection == null)
            return;
        selection = null;
        for (Iterator i = _listeners.iterator(); i.hasNext();)
            ((GraphSelectionListener) i.next()).selectionCancelled();
        stopDrawing();
        repaint(10);
    }

    /**
     * Hit-tests the mouse point against actor rectangles and either ends a drawing, selects the
     * hit actor, or cancels the selection on a miss. It returns the selected actor, or null.
     */
    private ActorInfo handleSelection(MouseEvent me)
    {
        // if there's a click, check if the click is selected on an actor.
        // in addition, check for double click.
        ActorInfo info = null;
        boolean found = false;
        // Walks from the end of the paint list so that where actors overlap, the one painted on
        // top wins.
        for (int i = _objects.size() - 1; !found && i >= 0; i--)
        {
            info = (ActorInfo) _objects.get(i);
            Dimension dim = _ui.getUnscaledSize(info);
            // The mouse point is converted to internal units because actor rectangles are stored
            // unscaled.
            if (new Rectangle(info, dim).contains(scale(me.getX()),
                scale(me.getY())))
                found = true;
        }

        if (found)
        {
            // Recorded in pixels; getSelectionOffset and mouseDragged both measure from this
            // point.
            this.click = new Point2D.Double(me.getX(),me.getY());

            // With a drawing in progress, the click on an actor completes it instead of changing
            // the selection.
            if (drawing != null && selection != null)
                fireDrawingEvent(info);
            else
            {
                // move the selection to the top of the actor stack for draw
                // order
                _objects.remove(info);
                // Moving the actor to the end puts it on top of the paint order and first in later
                // hit tests.
                _objects.add(info);

                fireSelectionEvent(info, getSelectionType(me));
            }
        } else
            cancelSelection();

        return (selection == null) ? null : selection.getSelection();
    }

    // is this mouse usable?
    private boolean handleMouse(MouseEvent me)
    {
        // Accepts only left-button events with at most one click, so double clicks fall through to
        // mouseClicked.
        return (me.getClickCount() <= 1) 
            && ((me.getModifiers() & InputEvent.BUTTON1_MASK) != 0);
    }

    /**
     * A popup trigger takes priority over the click count; a two-click event is DOUBLE, and
     * anything else is SINGLE.
     */
    private int getSelectionType(MouseEvent me)
    {
        if (me.isPopupTrigger())
            return GraphSelection.POPUP;
        if (me.getClickCount() == 2)
            return GraphSelection.DOUBLE;
        return GraphSelection.SINGLE;
    }

    // scale a dimension up, not down
    private Dimension scaleDimension(Dimension d)
    {
        Dimension ret = new Dimension(d);
        // Rounds up so the scaled size never cuts off content; 333 at scale 0.9 is 299.7 and
        // becomes 300.
        ret.width = (int) Math.ceil(ret.width * scale);
        ret.height = (int) Math.ceil(ret.height * scale);
        return ret;
    }

    /**
     * Handles presses, releases and clicks on the owner: selection, popup menus, double clicks and
     * the start and end of drags.
     */
    private static class Click
        extends MouseAdapter
    {
        private final GraphComponent owner;
        
        private Click(GraphComponent owner)
        {
            this.owner = owner;
        }

        public void mousePressed(MouseEvent me)
        {
            // The focus needs to move to the graph when it is clicked on, so
            // that it can respond to keystrokes.
            owner.requestFocus();

            // context menu handling
            if (me.isPopupTrigger())
            {
                owner.handleSelection(me);
                if (owner._provider != null)
                    owner._provider.handleContextClick(me, me.getX(), me.getY(), owner.selection);
                return;
            }

            if (!owner.handleMouse(me))
                return;

            owner.handleSelection(me);

            // The drag is armed even when the press missed every actor; mouseDragged still needs a
            // selection before it moves anything.
            owner.dragging = !owner._frozen;
            owner.dragged = false;
        }

        public void mouseClicked(MouseEvent me)
        {
            // handle double-click
            if (me.getClickCount() == 2 && (me.getModifiers() & 
                InputEvent.BUTTON1_MASK) != 0)
                owner.handleSelection(me);
        }

        public void mouseReleased(MouseEvent me)
        {
            // handle the context click
            if (me.isPopupTrigger())
            {
                owner.handleSelection(me);
                if (owner._provider != null)
                    owner._provider.handleContextClick(me, me.getX(), me.getY(), owner.selection);
                return;
            }

            if (!owner.handleMouse(me))
                return;

            // Ending the drag clears both flags, and the repaint draws the dragged actor opaque
            // again.
            owner.dragging = owner.dragged = false;
            owner.repaint(10);
        }
    }

    /**
     * Sends mouse movement to the owner: the cursor for an active drawing, and drag deltas for the
     * selected actor.
     */
    private static class Motion
        extends MouseMotionAdapter
    {
        private final GraphComponent owner;
        
        private Motion(GraphComponent owner)
        {
            this.owner = owner;
        }

        public void mouseMoved(MouseEvent me)
        {
            // Outside drawing mode the cursor is not tracked.
            if (owner.drawing == null)
                return;

            // the Drawing impl wants to know where the mouse is
            Point loc = me.getPoint();
            // The cursor is stored in internal units to match the coordinates used by the drawing
            // overlay.
            if (!owner.getBounds()
                .contains(loc))
                owner.cursor = null;
            else
                owner.cursor =
                    new Point(owner.scale(me.getX()), owner.scale(me.getY()));
            if (owner.cursor != null)
                owner.repaint(10);
        }

        /*
         * * if the click is on the selected item, then drag it
         */
        public void mouseDragged(MouseEvent me)
        {
            // Only drags that began with an accepted left press on an unfrozen graph and have a
            // selection move anything.
            if (!owner.dragging || owner.selection == null)
                return;

            if (!owner.handleMouse(me))
                return;

            owner.dragged = true;

            // determine the difference between 
            // where it used to be and where it is
            // now that it is dragged
            double mx = me.getX() - owner.click.getX();
            double my = me.getY() - owner.click.getY();

            // The start position comes from the selection, so each drag event places the actor
            // relative to where it was when pressed, not where the last event left it.
            Point loc = owner.selection.getOrigLocation();

            // don't go negative
            if (me.getX() > 0)
            {
                // The delta is clamped so the actor stops at 0: from loc.x 30 with the mouse 50
                // pixels left, mx becomes -30.
                if (loc.x + mx <= 0)
                    mx = loc.x * -1;
            }
            else
                mx = loc.x * -1;
            if (me.getY() > 0)
            {
                if (loc.y + my <= 0)
                    my = loc.y * -1;
            }
            else
                my = loc.y * -1;

            owner.moveSelection(mx, my, loc);
        }
    }

    public static void main(String[] args)
        throws Exception
    {
        // Node count comes from the first argument, or 30 when there is none; a non-numeric
        // argument throws NumberFormatException.
        Graph graph =
        RandomGraph.random((args.length == 0) ? 30 : Integer.parseInt(args[0]));
        final GraphComponent component = new GraphComponent(graph);

        // just allow generic drawings for now
        component.setContextProvider(new ContextProvider()
            {
                public void handleContextClick(MouseEvent me,
                    int x,
                    int y,
                    GraphSelection sel)
                {
                    // Each popup click toggles drawing mode; starting has no effect unless an
                    // actor is selected.
                    if (component.isDrawing() != null)
                        component.stopDrawing();
                    else
                    {
                        component.startDrawing(new Drawing()
                            {
                            });
                    }
                }
            });

        // this simple listener dumps everything out on to the terminal
        component.addSelectionListener(new GraphSelectionListener()
            {
                public void drewSelection(GraphDrawingEvent gde)
                {
                    System.out.println("Select:" + gde.getFromNode() + ":" +
                        gde.getOffsetFrom() + " to:" + gde.getToNode() + ":" +
                        gde.getOffsetTo());
                }

                public void nodeSelected(GraphSelectionEvent gse)
                {
                    System.out.println("Select:" + gse.getNode() + ":" +
                        gse.getOffset());
                }

                public void selectionCancelled()
                {
                    System.out.println("None");
                }
            });

        JScrollPane scroll = new XScrollPane(component,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scroll.setPreferredSize(new Dimension(600, 400));

        XPanel panel = new XPanel(new BorderLayout());
        panel.add(scroll, BorderLayout.CENTER);

        ButtonGroup group = new ButtonGroup();
        // LineStyle is default
        XPanel buttonPanel = new XPanel(new FlowLayout());
        // One radio button is made per connector style, labelled with the style's class name.
        final LineHelper.ConnectorStyle[] styles =
            new LineHelper.ConnectorStyle[]
            {
                new LineHelper.LineStyle(), new LineHelper.BezierStyle(),
            new LineHelper.SplineStyle()};

        for (int i = 0; i < styles.length; i++)
        {
            JRadioButton button =
                new XRadioButton(Strings.getClassName(styles[i].getClass()));
            group.add(button);
            final int style = styles[i].getConnectorId();
            button.addItemListener(new ItemListener()
                {
                    // The cast holds because the one-argument constructor used above installs a
                    // DefaultGraphUI.
                    public void itemStateChanged(ItemEvent event)
                    {
                        ((DefaultGraphUI)
                         component._ui).setLineStyle(style);
                         component.repaint();
                    }
                });
            buttonPanel.add(button);
        }

        ((DefaultGraphUI)component._ui).setLineStyle(styles[0].getConnectorId());
        ((JRadioButton) group.getElements().nextElement()).setSelected(true);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        IdeUtils.showInDialog(null, panel, "Graph");
        // The process exits once showInDialog returns.
        System.exit(0);
    }
}
