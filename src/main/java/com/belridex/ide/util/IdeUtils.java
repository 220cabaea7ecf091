package com.belridex.ide.util;

import org.apache.commons.lang.exception.Nestable;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XTextArea;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.jdo.JDOException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Util methods for use in IDE.
 */
public final class IdeUtils
{
    /**
     * Tooltip wrap width, in characters, passed to wrapHtmlText by wrapToolTip.
     */
    public static final int WRAP_TOOLTIP = 60;

    /**
     * Return the bounds of the screen.
     */
    public static Rectangle getScreenBounds ()
    {
        GraphicsEnvironment env = GraphicsEnvironment
            .getLocalGraphicsEnvironment();
        GraphicsDevice dev = env.getDefaultScreenDevice();
        GraphicsConfiguration gc = dev.getDefaultConfiguration();
        return gc.getBounds();
    }

    /**
     * Adjust the preferred scroll height of the given table to
     * fit the specified number of rows.
     */
    public static void setTableScroll(JTable table, int rows)
    {
        // Only the height changes; the preferred width is kept as it was.
        Dimension d = table.getPreferredScrollableViewportSize();
        // A row count of zero or less leaves the current height, so 5 rows at a row height of 16
        // gives a viewport 80 pixels high.
        table.setPreferredScrollableViewportSize(new Dimension
            ((int) d.getWidth(),
            rows > 0 ? table.getRowHeight() * rows : (int) d.getHeight()));
    }

    /**
     * Show the given dialog centered around its parent.
     */
    public static void showDialog(JDialog dialog)
    {
        // Packing first gives the dialog its real size, which positioning relative to the owner
        // needs.
        dialog.pack();
        if (dialog.getRootPane() != null)
            dialog.setLocationRelativeTo(dialog.getOwner());
        // For a modal dialog this call blocks until the dialog is hidden.
        dialog.show();
    }

    /**
     * Center the window around the given component.
     */
    public static void center(Window window, Component parent)
    {
        // A null parent centers on the screen at origin (0, 0); a parent that is not a Window is
        // replaced by its window ancestor, which may itself be null.
        Window root = parent == null ? null :
            (parent instanceof Window) ?
            (Window) parent : SwingUtilities.getWindowAncestor(parent);
        int width = window.getWidth();
        int height = window.getHeight();
        int rootWidth = (root != null) ? root.getWidth()
            : window.getToolkit().getScreenSize().width;
        int rootHeight = (root != null) ? root.getHeight()
            : window.getToolkit().getScreenSize().height;
        Point rootPos = (root != null) ? root.getLocation() : new Point(0, 0);

        // Worked example: a 200 x 100 window over an 800 x 600 root at (10, 20) is placed at (310,
        // 270).
        window.setLocation(rootWidth / 2 - width / 2 + rootPos.x,
            rootHeight / 2 - height / 2 + rootPos.y);
    }

    /**
     * Return the frame from the given component. 
     */
    public static Frame getFrameForComponent(Component c)
    {
        return JOptionPane.getFrameForComponent(c);
    }

    /**
     * Parse the exception into nested subcomponents. The first element in the
     * array is always the origional throwable. If no children exist the
     * returned array will have only one element.
     */
    public static Throwable[] parseThrowable(Throwable t)
    {
        Throwable[] children;
        // Only these three exception types are unwrapped, and only one level deep; children's own
        // nested throwables are not expanded.
        if (t instanceof JDOException)
            children = ((JDOException) t).getNestedExceptions();
        else if (t instanceof Nestable)
            children = ((Nestable) t).getThrowables();
        else if (t instanceof InvocationTargetException)
            children = new Throwable[] 
                {((InvocationTargetException)t).getTargetException()};
        else
            return new Throwable[] { t };

        // A nestable exception that reports no children is treated as having none.
        if (children == null)
            return new Throwable[] { t };

        // The original throwable goes in slot 0, followed by the children in their given order.
        Throwable[] errors = new Throwable[children.length + 1];
        System.arraycopy(children, 0, errors, 1, children.length);
        errors[0] = t;

        return errors;
    }

    /**
     * Register this object with the tooltip manager and set the
     * tooltip text.
     */
    public static void setToolTip(JComponent component, String text)
    {
        // Registering explicitly makes sure the component is known to the shared tooltip manager.
        ToolTipManager.sharedInstance().registerComponent(component);
        component.setToolTipText(text);
    }

    /**
     * Set appropriate default options for the given JTree.
     */
    public static void setDefaults(JTree tree)
    {
        tree.setShowsRootHandles(true);
        // Client property read by the Metal look and feel to draw angled connecting lines.
        tree.putClientProperty("JTree.lineStyle", "Angled");
    }

    /**
     * This method is used to set the tree selection to the node under
     *  the mouse even if we are doing a right click.
     */
    public static void setSelectionFromMouse(JTree tree, MouseEvent me)
    {
        if (tree == null)
            return;

        TreeSelectionModel model = tree.getSelectionModel();
        // The model is locked so the check and the replacement of the selection happen together
        // for callers that lock on the same model.
        synchronized(model)
        {
            TreePath path = tree.getPathForLocation(me.getX(), me.getY());
            // A click on empty space leaves the selection unchanged.
            if (path == null)
                return;

            TreePath[] paths = model.getSelectionPaths();
            boolean found = false;
            if (paths != null)
            {
                for (int i = 0; !found && i < paths.length; i++)
                {
                    found = path.equals(paths[i]);
                }
            }

            // Clicking a node that is already selected keeps a multi-selection; any other node
            // replaces the selection with just that node.
            if (!found)
                model.setSelectionPaths(new TreePath[]{path});
        }
    }

    /**
     * Return a borderless JTextArea that can contain the given message.
     */
    public static JComponent getOptionMessage(String message)
    {
        JTextArea area = getTextArea(message, 3, 18);
        area.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        return area;
    }

    /**
     * Return a JTextArea that is configured to show a static
     * string message.
     */
    public static JTextArea getTextArea(String msg)
    {
        // Math.min caps the row count at 1, so this yields 0 rows for messages under 30 characters
        // and 1 row otherwise; msg must not be null.
        return getTextArea(msg, Math.min(1, msg.length() / 30), 30);
    }

    /**
     * Return a JTextArea that is configured to show a static
     * string message.
     */
    public static JTextArea getTextArea(String msg, int rows, int chars)
    {
        JTextArea area = new XTextArea(msg, rows, chars);
        area.setEditable(false);
        // The background is copied from a new panel so the read-only text blends in with the
        // surrounding panel.
        area.setBackground(new XPanel().getBackground());
        area.setWrapStyleWord(true);
        area.setLineWrap(true);
        area.setFont(FontFactory.plain());
        return area;
    }

    /**
     * Return a rectangle from a key in the form:
     * <pre>
     *
     * key = x, y : w, h
     *
     * </pre>
     */
    public static Rectangle getRect(Localizer loc, String key)
    {
        // Needs exactly the form "x, y : w, h"; a missing colon or comma raises
        // ArrayIndexOutOfBoundsException, and a non-number raises NumberFormatException.
        String[] pairs = Strings.split(loc.get(key), ":", 0);
        String[] point = Strings.split(pairs[0], ",", 0);
        String[] size  = Strings.split(pairs[1], ",", 0);
        return new Rectangle(Integer.parseInt(point[0].trim()),
            Integer.parseInt(point[1].trim()),
            Integer.parseInt(size[0].trim()),
            Integer.parseInt(size[1].trim()));
    }

    /*
     * Wraps a tooltip to make it aesthetically pleasing to read.
     */
    public static String wrapToolTip(String text)
    {
        return wrapHtmlText(text, WRAP_TOOLTIP);
    }

    /*
     * Wraps a tooltip to make it aesthetically pleasing to read.
     */
    public static String wrapHtmlText(String text, int size)
    {
        // A null text is returned as null rather than wrapped in html tags.
        if (text == null)
            return null;

        StringBuffer ret = new StringBuffer();
        StringBuffer cur = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(text, " ");
        while (tok.hasMoreTokens())
        {
            // The break comes after a line has grown past size characters, so a line can run over
            // size by one word, plus one for the trailing space.
            if (cur.length() > size)
            {
                ret.append(cur.append("<br>").toString());
                cur = new StringBuffer();
            }

            // Every word gets a trailing space, so the result always ends in a space before the
            // closing tag.
            cur.append(tok.nextToken()).append(' ');
        }

        ret.append(cur.toString());
        // The html wrapper makes Swing render the br tags as line breaks.
        return new StringBuffer()
            .append("<html>")
            .append(ret.toString())
            .append("</html>")
            .toString();
    }

    /**
     * Return a dimension from a key in the form:
     * <pre>
     *
     * key = w, h
     *
     * </pre>
     */
    public static Dimension getDim(Localizer loc, String key)
    {
        // Needs "w, h"; fewer than two values raises ArrayIndexOutOfBoundsException.
        String[] strings = Strings.split(loc.get(key), ",", 0);
        return new Dimension(Integer.parseInt(strings[0].trim()),
          Integer.parseInt(strings[1].trim()));
    }

    /**
     * Return a point from a key in the form:
     *
     * <pre>
     * key = x, y
     * </pre>
     */
    public static Point getPoint(Localizer loc, String key)
    {
        String[] strings = Strings.split(loc.get(key), ",", 0);
        return new Point(Integer.parseInt(strings[0].trim()),
            Integer.parseInt(strings[1].trim()));
    }

    /**
     * Return a color from a key in the form
     * <pre>
     *
     * key = 255, 0, 255
     *
     * </pre>
     * 
     */
    public static Color getColor(Localizer loc, String key)
    {
        String parse = loc.get(key);
        String[] rgb = Strings.split(parse, ",", 0);
        // Anything other than exactly three parts is rejected with the raw value as the message.
        if (rgb.length != 3)
            throw new IllegalArgumentException(parse);

        try
        {
            // Each value must be 0 to 255, otherwise the Color constructor throws
            // IllegalArgumentException as well.
            return new Color(Integer.parseInt(rgb[0].trim()),
                Integer.parseInt(rgb[1].trim()),
                Integer.parseInt(rgb[2].trim()));
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException(parse);
        }
    }

    /**
     * Applies the style settings associated with the prefix to the
     * given style.
     */
    public static void setStyle(Style style, Localizer loc, String prefix)
    {
        String key = new StringBuffer().append(prefix).append("fg").toString();
        // Each attribute is optional; keys missing under the prefix leave the style unchanged.
        String val = getSafe(loc, key);
        // getColor looks the key up a second time and throws IllegalArgumentException if the value
        // is malformed.
        if (val != null)
            StyleConstants.setForeground(style, getColor(loc, key));
        
        key = new StringBuffer().append(prefix).append("bg").toString();
        val = getSafe(loc, key);
        if (val != null)
            StyleConstants.setBackground(style, getColor(loc, key));

        key = new StringBuffer().append(prefix).append("size").toString();
        val = getSafe(loc, key);
        // A non-numeric size raises NumberFormatException.
        if (val != null)
            StyleConstants.setFontSize(style, Integer.parseInt(val));

        key = new StringBuffer().append(prefix).append("bold").toString();
        val = getSafe(loc, key);
        if (val != null)
            StyleConstants.setBold(style, "true".equals(val.toLowerCase()));

        key = new StringBuffer().append(prefix).append("italic").toString();
        val = getSafe(loc, key);
        if (val != null)
            StyleConstants.setItalic(style, "true".equals(val.toLowerCase()));
    }

    /**
     * Returns the string reperesentation of the tag key, default is
     * returned if key does not exist.
     */
    public static String getSafe(Localizer loc, String key, String defValue)
    {
        String val = getSafe(loc, key);
        return val == null ? defValue : val;
    }

    /**
     * Checks whether val is set
     */
    public static boolean isEmpty (String val)
    {
        // Whitespace-only strings count as empty.
        if (val == null)
            return true;

        if ("".equals(val.trim()))
            return true;

        return false;
    }

    /**
     * Returns the string reperesentation of the tag key, or null if the
     * key does not exist.
     */
    public static String getSafe(Localizer loc, String key)
    {
        try
        {
            // getFatal is used so a missing key surfaces as MissingResourceException, which is
            // mapped to null.
            return loc.getFatal(key);
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    public static void showInDialog(Frame owner, Component c, String title)
    {
        showInDialog(owner, c, title, IdeConstants.OK);
    }

    /**
     * Show this component in a dialog box.
     */
    public static void showInDialog(final Frame owner, Component c, String title, 
        String button)
    {
        // Modal, so showDialog below blocks until the button or close hides the dialog.
        final JDialog dialog = new XDialog(owner, title, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        dialog.setContentPane(new XPanel(new GridBagLayout()));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        dialog.getContentPane().add(c, gbc);

        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        JButton b = new XButton(button);
        b.addActionListener (new ActionListener()
        {
            public void actionPerformed (ActionEvent ae)
            {
                dialog.hide();
                dialog.dispose();
            }
        });
        dialog.getContentPane().add(b, gbc);
        dialog.setResizable(true);

        // The dialog is kept at least 100 pixels smaller than the screen in each direction.
        Dimension max = IdeUtils.getScreenBounds().getSize();
        Dimension size = dialog.getPreferredSize();
        dialog.setSize(new Dimension
            (size.width  > max.width  - 100 ? max.width  - 100 : size.width,
             size.height > max.height - 100 ? max.height - 100 : size.height));
        IdeUtils.showDialog(dialog);
        // Disposes even when the dialog was closed from the window, where DISPOSE_ON_CLOSE already
        // did it.
        dialog.dispose();
    }

    public static String toString(GridBagConstraints gbc)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("loc (").append(gbc.gridx).append(", "); 
            buf.append(gbc.gridy).append(");");
        buf.append("size (").append(gbc.gridwidth).append(", "); 
            buf.append(gbc.gridheight).append(");");
        buf.append("weight (").append(gbc.weightx).append(", "); 
            buf.append(gbc.weighty).append(");");
        buf.append("fill (");
        // Any other fill value leaves the parentheses empty.
        switch(gbc.fill)
        {
            case GridBagConstraints.HORIZONTAL:
                buf.append("hor");
                break;
            case GridBagConstraints.VERTICAL:
                buf.append("vert");
                break;
            case GridBagConstraints.BOTH:
                buf.append("both");
                break;
            case GridBagConstraints.NONE:
                buf.append("none");
                break;
        }
        buf.append(")");
        return buf.toString();
    }

    public static void main(String[] args)
    {
        UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();
        // The Class object is looked up lazily once and cached in lookAndFeelClass.
        System.out.println((lookAndFeelClass == null ?
            (lookAndFeelClass = classForName("javax.swing.LookAndFeel")) 
            : lookAndFeelClass).getName() + " --------------");
        for (int i = 0; i < infos.length; i++)
        {
            System.out.println("\t" + infos[i].getName() +
                " : " + infos[i].getClassName());
        }
    }

    static Class lookAndFeelClass;
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is rethrown as an Error, so callers need no checked handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
