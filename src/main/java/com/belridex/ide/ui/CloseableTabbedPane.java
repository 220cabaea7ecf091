package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XFrame;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTabbedPane;
import com.belridex.ide.ui.swing.XTable;
import com.belridex.ide.ui.swing.XTextPane;
import com.belridex.ide.ui.swing.XTree;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.event.EventListenerList;

/**
 * A {@link JTabbedPane} that renders close buttons on each tab.  Clients need
 * only use this tabbed pane like any other tabbed pane; provide a {@link Icon
 * Icon(s)} using {@link #setCloseIcon}, if they wish to override the default
 * close icon drawn by this pane.
 * 
 * <P>Client's can register to be notified when a tab is closed by adding a {@link
 * TabClosedListener} to this tabbed pane using {@link
 * #addTabClosedListener(TabClosedListener)}.</P>
 * 
 */
public class CloseableTabbedPane extends XTabbedPane {

    /**
     * Creates a new pane and initializes it to draw the default close icon.
     */
    public CloseableTabbedPane() {
        this(null);
    }

    /**
     * Creates a new pane.
     *
     * @param closeIcon The icon to use for closing tabs, may be null, in which
     *  case a default icon is generated instead
     */
    public CloseableTabbedPane(Icon closeIcon) {
        // A null icon is replaced here, so closeIcon is never null after construction unless
        // setCloseIcon(null) is called later.
        if (closeIcon == null)
            closeIcon = createDefaultCloseIcon();
        setCloseIcon (closeIcon);
    }

    /**
     * Returns a default {@link Icon X close icon} 16x16 pixels large.
     * This icon is drawn with anti-aliasing, partial transparency, for
     * font-like scalability.  See source for details.
     */
    protected Icon createDefaultCloseIcon() {
        // With size 16 and off 2, the oval spans 12x12 pixels from (2,2), and the cross runs from
        // (5,5) to (11,11).
        final int size = 16;  // size of the icon
        final int off = 2;    // offset between the oval and the size edge

        final BufferedImage image =
            new BufferedImage (size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

        // clear the background
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0f));
        g.setColor(null);
        g.fillRect(0, 0, size, size);

        // semi-transparent gray oval
        final Color gray = new Color(88, 88, 87);
        // SRC_OVER at 0.55 alpha makes the oval partly see-through over the tab background.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
        g.setColor(gray);
        g.fillOval(off, off, size - off * 2, size - off * 2);
        g.setColor(gray.darker());
        g.drawOval(off, off, size - off * 2, size - off * 2);

        // cleared, transparent diagonals
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0f));
        g.setColor(null);
        int xoffset = off + 3;
        final int x1 = xoffset;
        final int y1 = xoffset;
        final int x2 = size - xoffset;
        final int y2 = size - xoffset;
        g.setStroke(new BasicStroke(2));
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y2, x2, y1);

        // Releases the graphics context; the image stays usable for the icon.
        g.dispose();

        return new ImageIcon(image);
    }

    public void insertTab (String title, Icon icon, Component component,
            String tip, int index){
        // fall back on default close icon
        if (icon == null)
            icon = closeIcon;

        final ButtonIcon closeButton =
            new ButtonIcon (icon, this, new GrayFilter (false,80));
        
        super.insertTab (title, closeButton, component, tip, index);
        
        // listen to the close button, find its tab at press-time, and close it
        closeButton.addActionListener (new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                final int index = getSelectedIndex ();
                // find the tab component 
                final int componentIndex = indexOfComponent (component);
                
                // The component may already have been removed from the pane, in which case the
                // press is ignored.
                if (componentIndex == -1)
                    return;
                
                // is the tab closable?
                if (isTabCloseable (componentIndex))
                    // yes, so close it
                    closeTab (componentIndex);
            }
        });
    }

    /**
     * Override to determine if the tab at the specified index should
     * be closed when its close button is pressed.
     */
    public boolean isTabCloseable (int index) {
        return true;
    }

    /**
     * Sets the icon this JTabbedPane will use when drawing close buttons.
     * @see #setIconAt
     * @see #getIconAt
     */
    public void setCloseIcon (Icon closeIcon) {
        this.closeIcon = closeIcon;
    }

    /**
     * Returns the icon this JTabbedPane uses to draw close buttons.
     * @see #setCloseIcon
     * @see #setIconAt
     * @see #getIconAt
     */
    public Icon getCloseIcon () {
        return closeIcon;
    }

    /**
     * Closes the tab at the specified index; the tab is removed and
     * {@link TabClosedListener}s are notified, last-in-first-notified.
     * Nothing happens if the index is out of range.
     *
     * @param index The index of the tab to close
     */
    protected void closeTab (int index) {
        if (index >= 0 && index < getTabCount()) {
            final Component comp = getComponentAt(index);

            final Icon icon = getIconAt(index);
            // Detaching the owner before removal stops the removed button from referring back to
            // this pane.
            if (icon instanceof ButtonIcon) {
                // detach the close button from this pane
                ((ButtonIcon)icon).setOwner(null);
            }

            // The tab is removed before listeners run, so they see the pane without it. The event
            // still carries the component and its former index.
            removeTabAt(index);

            // fire an event
            final Object[] tabListeners = listeners.getListenerList();
            TabClosedEvent event = null;

            // EventListenerList stores class and listener in pairs. Walking from the end in steps
            // of 2 notifies the most recently added listener first.
            for (int i = tabListeners.length - 2; i >= 0; i -= 2) {
                if (tabListeners[i] == TabClosedListener.class) {
                    // One event is built lazily and shared by all listeners, so nothing is
                    // allocated when no one listens.
                    if (event == null)
                        event = new TabClosedEvent(this, comp, index);
                    ((TabClosedListener)tabListeners[i+1]).tabClosed(event);
                }
            }
        }
    }

    /**
     * Sign up for receive notification once a tab is closed.  Listeners are
     * invocated last-in-first-out.
     */
    public void addTabClosedListener (TabClosedListener listener) {
        // Adding the same listener twice makes it be notified twice.
        listeners.add(TabClosedListener.class, listener);
    }

    /**
     * Remove the specified {@link TabClosedListener} so that it no longer
     * receives notification when a tab is closed.
     */
    public void removeTabClosedListener (TabClosedListener listener) {
        listeners.remove(TabClosedListener.class, listener);
    }


    //
    // other members
    //

    private Icon closeIcon;
    private final EventListenerList listeners = new EventListenerList();

    public static void main (String [] args) {
        final JFrame frame = new XFrame ();
        frame.setSize (800, 600);

        final CloseableTabbedPane tabs =
            new CloseableTabbedPane ();
        frame.getContentPane().add (tabs);

        // add a bunch of tabs
        for (int i = 0; i < 100; i += 3) {
            tabs.add ("Editor #" + i, new XScrollPane(new XTextPane ()));
            tabs.add ("Table #" + (i + 1), new XScrollPane (new XTable ()));
            tabs.add ("Tree #" + (i + 2), new XScrollPane (new XTree ()));
        }

        tabs.addTabClosedListener(new TabClosedListener () {
            public void tabClosed (TabClosedEvent e) {
                System.out.println ("### closed: " + e);
            }});

        frame.show ();
    }

    public static interface TabClosedListener extends EventListener {
        public void tabClosed (TabClosedEvent e);
    }

    /**
     * Carries the pane, the removed component, and the index the tab had before removal.
     */
    public static class TabClosedEvent extends EventObject {

        public TabClosedEvent (CloseableTabbedPane tabbedPane,
                               Component component, int index) {
            super (tabbedPane);
            this.tabbedPane = tabbedPane;
            this.component = component;
            this.index = index;
        }

        public CloseableTabbedPane getTabbedPane () {
            return tabbedPane;
        }

        public Component getComponent () {
            return component;
        }

        public int getIndex () {
            return index;
        }

        private final CloseableTabbedPane tabbedPane;
        private final Component component;
        private final int index;
    }
}
