/*
 * Wraps one component in a panel with a titled border and, when built as collapsible, lets the
 * user hide or show that component by clicking the arrow drawn in the border or by double-clicking
 * the panel with the left button. toggleCollapsed is the single path that changes state: it flips
 * the collapsed flag, hides or shows the wrapped component, and pins the preferred and maximum
 * height to either the border insets alone or the insets plus the component's height. It then
 * refreshes the border arrow and notifies ActionListeners. CollapsibleBorder reads the tile's
 * flags directly to decide which arrow to show and whether to draw one at all.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XFrame;
import com.belridex.ide.ui.swing.XList;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.ui.swing.XTextPane;
import com.belridex.ide.ui.swing.XTree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.EventListenerList;

import serp.util.Localizer;

/**
 *  Panel that is meant to be tiled with other panels so that they can be 
 *  collapsed to be out of the user's way.
 *
 */
public class CollapsibleTile
    extends XPanel
{
    /**
     * The package Localizer is built from the class object resolved through loadClass and cached
     * in collapsibleTileClass. That field has no initializer of its own, so the value stored here
     * during static initialization is kept.
     */
    private static Localizer s_loc = Localizer.forPackage(CollapsibleTile.collapsibleTileClass
        == null ? (collapsibleTileClass =
        loadClass("com.belridex.ide.ui.CollapsibleTile")) :
        CollapsibleTile.collapsibleTileClass);




    /**
     * ActionEvent id sent by fireToggleListeners after the tile collapses.
     */
    public static final int COLLAPSED = 100;

    /**
     * ActionEvent id sent by fireToggleListeners after the tile expands.
     */
    public static final int EXPANDED = 101;

    private final EventListenerList _listeners = new EventListenerList();

    /**
     * Fixed at construction. When false, no arrow is painted, no mouse listener is added, and
     * toggleCollapsed throws.
     */
    private final boolean _collapsible;

    /**
     * Read directly by CollapsibleBorder.resetArrow to pick the arrow icon.
     */
    private boolean _collapsed;

    private final JComponent _internal;

    private final CollapsibleBorder _border;

    /**
     * Starts false, so the constructor's setUseNativeIcons(false) call returns early and the gray
     * arrows created by CollapsibleBorder stay in place.
     */
    private boolean _useNativeIcons;




    ////////////////
    // Constructors
    ////////////////

    public CollapsibleTile(String title, JComponent internal)
    {
        // Builds a fixed tile that is expanded and not collapsible.
        this(title, internal, false, false);
    }

    public CollapsibleTile(String title, JComponent internal, boolean collapsed)
    {
        // Public path to a collapsible tile, optionally starting collapsed.
        this(title,internal,collapsed,true);
    }

    private CollapsibleTile(String title, JComponent internal, boolean collapsed,
        boolean collapsible)
    {
        super(new BorderLayout());
        _collapsible = collapsible;
        _internal = internal;
        _collapsed = collapsed;

        // A tile cannot start collapsed if it can never be expanded again.
        if(!collapsible && collapsed)
            throw new IllegalStateException();

        // The trailing space is only in this first title; the setTitle call at the end of the
        // constructor replaces it.
        _border = new CollapsibleBorder(this, new StringBuffer()
            .append(title).append(" ").toString());

        // Hiding the component before it is added keeps a collapsed tile from showing it on first
        // layout.
        if(collapsed)
            internal.setVisible(false);

        add(internal);

        // show the border title in the look and feel's titled border
        // font at 11pt
        Font f = UIManager.getFont("TitledBorder.font");
        // Falls back to a plain font when the look and feel defines no titled-border font; either
        // way it is resized to 11pt below.
        if(f == null)
            f = new Font("SanSerif",Font.PLAIN,11);
        f = f.deriveFont(11.0f);
        _border.setTitleFont(f);

        // Selects the right-pointing arrow when starting collapsed and the down arrow otherwise.
        _border.resetArrow();
        setBorder(_border);

        // The border must already be set so that getInsets includes it. For example, insets of top
        // 20 and bottom 5 give a collapsed height of 25, with the width taken from the wrapped
        // component.
        if(collapsed)
        {
            // start at the height of the border insets, as toggleCollapsed does
            Dimension d = new Dimension(internal.getPreferredSize().width,
                getInsets().top + getInsets().bottom);
            setPreferredSize(d);
            setMaximumSize(d);
        }
        else
            setPreferredSize(internal.getPreferredSize());

        if(collapsible)
            addMouseListener(new MouseAdapter()
            {
                public synchronized void mouseClicked(MouseEvent me)
                {
                    // Only a click count of exactly 2 with button 1 counts, so single and triple
                    // clicks are ignored.
                    boolean leftPress = ((me.getClickCount() == 2)
                        && (((me.getModifiers() & me.BUTTON1_MASK) != 0)));
                    if(leftPress)
                        toggleCollapsed();
                }
            });

        // setTitle adds the leading spaces that leave room for the arrow.
        setTitle(title);
        setUseNativeIcons(false);
    }


    //////////////
    // Properties
    //////////////

    public void toggleCollapsed()
    {
        // Both setCollapsed and the border's arrow can reach this method, so non-collapsible tiles
        // are rejected here.
        if(!isCollapsible())
            throw new IllegalStateException();

        // Collapsing keeps the current width and shrinks the height to the insets, for example top
        // 20 plus bottom 5 gives 25. The maximum size is also capped so that layouts cannot
        // stretch the tile.
        if(!_collapsed)
        {
            _collapsed = true;
            _internal.setVisible(false);

            // collapse to the height of the border insets
            Dimension d = new Dimension(getSize().width, getInsets().top
                + getInsets().bottom);
            setPreferredSize(d);
            setMaximumSize(d);
        }
        else
        {
            _collapsed = false;
            _internal.setVisible(true);

            // Expanding restores the height to the component's preferred height plus the insets,
            // for example 200 + 20 + 5 = 225.
            Dimension d = new Dimension(getSize().width, _internal
                .getPreferredSize().height + getInsets().top
                + getInsets().bottom);
            setPreferredSize(d);
            setMaximumSize(d);
        }

        // The arrow, the layout and the repaint are all updated before listeners fire, so
        // listeners see the new isCollapsed value.
        _border.resetArrow();
        revalidate();
        repaint();

        fireToggleListeners();
    }

    public void setUseNativeIcons(boolean useNativeIcons)
    {
        // Skips the work when the value is unchanged, which is why the constructor's false call
        // does nothing.
        boolean changed = _useNativeIcons != useNativeIcons;
        if(!changed)
            return;

        _useNativeIcons = useNativeIcons;

        // Look-and-feel tree icons are used only when both exist; otherwise the gray triangle
        // icons are installed.
        if(useNativeIcons && UIManager.getIcon("Tree.collapsedIcon") != null &&
            UIManager.getIcon("Tree.expandedIcon") != null)
        {
            setCollapsedIcon(UIManager.getIcon("Tree.collapsedIcon"));
            setExpandedIcon(UIManager.getIcon("Tree.expandedIcon"));
        }
        else
        {
            setCollapsedIcon(new Arrow(Arrow.RIGHT, Color.gray));
            setExpandedIcon(new Arrow(Arrow.DOWN, Color.gray));
        }
    }

    public boolean getUseNativeIcons()
    {
        return _useNativeIcons;
    }

    /**
     * Toggles only on a real change, so passing the current value never throws, even on a
     * non-collapsible tile.
     */
    public void setCollapsed(boolean collapsed)
    {
        if(collapsed != isCollapsed())
            toggleCollapsed();
    }

    public boolean isCollapsed()
    {
        return _collapsed;
    }

    public boolean isCollapsible()
    {
        return _collapsible;
    }

    /**
     * Returns the border's title, which includes the five leading spaces when the tile is
     * collapsible.
     */
    public String getTitle()
    {
        return _border.getTitle();
    }

    public void setTitle(String title)
    {
        // Five spaces make room for the arrow that CollapsibleBorder paints 11 pixels in from the
        // border's left edge.
        title = new StringBuffer().append(_collapsible ? "     " : "")
            .append(title).toString();

        _border.setTitle(title);
    }

    /**
     * The border calls resetArrow, so the new icon shows at once if the tile is collapsed.
     */
    public void setCollapsedIcon(Icon collapsedIcon)
    {
        _border.setRightArrow(collapsedIcon);
    }

    /**
     * The border calls resetArrow, so the new icon shows at once if the tile is expanded.
     */
    public void setExpandedIcon(Icon expandedIcon)
    {
        _border.setDownArrow(expandedIcon);
    }

    public void addActionListener(ActionListener l)
    {
        // Registers the listener in JComponent's inherited listenerList, keyed by the
        // ActionListener class object, which is cached after the first lookup.
        listenerList.add(actionListenerClass == null ?
            (actionListenerClass =
            loadClass("java.awt.event.ActionListener")) :
            actionListenerClass, l);
    }

    public void removeActionListener(ActionListener l)
    {
        listenerList.remove(actionListenerClass == null ?
            (actionListenerClass =
            loadClass("java.awt.event.ActionListener")) :
            actionListenerClass, l);
    }

    protected void fireToggleListeners()
    {
        // The array holds pairs of class and listener. Walking from the end by steps of 2 visits
        // the most recently added listener first.
        Object[] listeners = listenerList.getListenerList();
        ActionEvent event = null;
        for(int i = listeners.length - 2; i >= 0; i -= 2)
            if(listeners[i] == (actionListenerClass == null ?
                (actionListenerClass =
                loadClass("java.awt.event.ActionListener")) :
                actionListenerClass))
            {
                // One event is created lazily and shared by all listeners. Its id is COLLAPSED or
                // EXPANDED, while its command string is always "collapsed".
                if(event == null)
                    event = new ActionEvent(this, isCollapsed() ? COLLAPSED :
                        EXPANDED, "collapsed");
                ((ActionListener)listeners[i + 1]).actionPerformed(event);
            }
    }


    ////////
    // Main
    ////////

    public static void main(String[] args)
    {
        // A demo frame with a 2x2 grid of four expanded, collapsible tiles.
        JFrame frame = new XFrame();
        frame.setSize(800, 600);
        JPanel content = (JPanel)frame.getContentPane();
        content.setLayout(new GridLayout(2, 2));
        content.add(new CollapsibleTile("table", new XTable(), false, true));
        content.add(new CollapsibleTile("tree", new XTree(), false, true));
        content.add(new CollapsibleTile("list", new XList(), false, true));
        content.add(new CollapsibleTile("editor", new XTextPane(), false, true));
        frame.show();
    }
    static Class collapsibleTileClass;
    static Class actionListenerClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so that the
     * class lookups can be used inside field initializers and expressions.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * A filled 10x11 triangle icon that points in one of four directions.
     */
    private static class Arrow
        implements Icon
    {
        public static final short UP = 0x1;

        public static final short DOWN = 0x2;

        public static final short LEFT = 0x3;

        public static final short RIGHT = 0x4;

        private final short direction;

        private final Color color;

        public Arrow(short direction, Color color)
        {
            this.direction = direction;
            this.color = color;
        }

        public int getIconWidth()
        {
            return 10;
        }

        public int getIconHeight()
        {
            return 11;
        }

        public void paintIcon(Component c, Graphics graphics, int x, int y)
        {
            // For UP and DOWN, the flat side is drawn 2 pixels in from the edge. A DOWN arrow at
            // (0,0) gets the points (5,11), (0,2) and (10,2).
            int off = 2;
            Graphics2D g = (Graphics2D)graphics;
            Color oldColor = g.getColor();
            int w = getIconWidth();
            int h = getIconHeight();
            // Any direction other than UP, DOWN or RIGHT falls through to the left-pointing shape.
            // A RIGHT arrow at (0,0) gets the points (0,0), (0,11) and (10,5).
            int[] xpts,
                ypts;
            if(direction == UP)
            {
                xpts = new int[]
                {x + w / 2, x, x + w};
                ypts = new int[]
                {y, y + h - off, y + h - off};
            }
            else if(direction == DOWN)
            {
                xpts = new int[]
                {x + w / 2, x, x + w};
                ypts = new int[]
                {y + h, y + off, y + off};
            }
            else if(direction == RIGHT)
            {
                xpts = new int[]
                {x, x, x + w};
                ypts = new int[]
                {y, y + h, y + h / 2};
            }
            else
            {
                xpts = new int[]
                {x + w, x + w, x};
                ypts = new int[]
                {y, y + h, y + h / 2};
            }
            Color arrowColor = Color.gray;
            // The caller's Graphics is shared, so the antialiasing hint and the color are saved
            // here and restored in finally.
            Object oldAA = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            try
            {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(color);
                g.fillPolygon(xpts, ypts, ypts.length);
            }
            finally
            {
                g.setColor(oldColor);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);
            }
        }
    }

    /**
     * Titled border that draws the collapse arrow.
     *
     */
    public static class CollapsibleBorder
        extends TitledBorder
    {
        /**
         * Holds whichever arrow is current and toggles the tile when it fires an action.
         */
        private final ButtonIcon _icon;

        private Icon _rightArrow;

        private Icon _downArrow;

        /**
         * A back reference read for the tile's collapsed and collapsible flags.
         */
        final CollapsibleTile tile;

        public CollapsibleBorder(final CollapsibleTile tile, String title)
        {
            super(title);
            this.tile = tile;
            _rightArrow = new Arrow(Arrow.RIGHT, Color.gray);
            _downArrow = new Arrow(Arrow.DOWN, Color.gray);
            // Starts with the down arrow. The tile constructor calls resetArrow afterwards to
            // match its initial state.
            _icon = new ButtonIcon(_downArrow, tile, new GrayFilter(true, 30));
            // Clicking the arrow toggles the tile the same way a double-click does.
            _icon.addActionListener(new ActionListener()
            {
                public synchronized void actionPerformed(ActionEvent e)
                {
                    tile.toggleCollapsed();
                }
            });
        }

        private void resetArrow()
        {
            // Chooses the right arrow when collapsed and the down arrow when expanded. It is
            // called after every state change or icon change.
            _icon.setIcon(tile._collapsed ? _rightArrow : _downArrow);
        }

        public void paintBorder(Component c, Graphics g, int x, int y,
            int width, int height)
        {
            super.paintBorder(c, g, x, y, width, height);

            if(!tile._collapsible)
                return;

            // The arrow is painted after the titled border so that it sits on top, inside the
            // space left by the title's leading spaces.
            if(_icon != null)
                _icon.paintIcon(c, g, x + 11, y + 1);
        }

        /**
         * Refreshes the displayed arrow at once in case the tile is currently collapsed.
         */
        public void setRightArrow(Icon rightArrow)
        {
            _rightArrow = rightArrow;
            resetArrow();
        }

        public Icon getRightArrow()
        {
            return _rightArrow;
        }

        /**
         * Refreshes the displayed arrow at once in case the tile is currently expanded.
         */
        public void setDownArrow(Icon downArrow)
        {
            _downArrow = downArrow;
            resetArrow();
        }

        public Icon getDownArrow()
        {
            return _downArrow;
        }
    }
}
