/*
 * Gives Swing components anti-aliased drawing by passing every Graphics they paint with, or hand
 * out, through installAntiAlias, which sets rendering hints according to the public static flags.
 * The flags are read from system properties once, when the class initializes. They can be
 * reassigned later, and each later paint reads their current values. Each nested subclass of a
 * Swing class routes paint and getGraphics through installAntiAlias, and the label-like ones also
 * pass getPreferredSize through repairPreferredSize, which corrects the width for the gap between
 * toolkit and anti-aliased text measurement. Table and Tree replace the plain default cell
 * renderers with the anti-aliasing renderer classes declared at the end.
 */
package com.belridex.ide.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BoundedRangeModel;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Additional anti-aliased components.
 */
public class AliasComponents
{
    // defaults
    private static String DEFAULT_ANTI_ALIAS = "true";

    // global settings
    public static boolean antiAliasComponents =
	new Boolean
	    (System.getProperty
		("com.belridex.antialias.component",
		DEFAULT_ANTI_ALIAS)).booleanValue();

    /**
     * Switches text anti-aliasing on or off for every component here, with a default of "true".
     * Like the other flags, it is parsed with new Boolean(String), which yields true only for the
     * string "true" in any letter case. So a property value such as "yes", "1" or "on" turns the
     * flag off rather than on. The field is public and not final, so code may change it at
     * runtime, and the next paint reads the new value.
     */
    public static boolean antiAliasText =
	new Boolean
	    (System.getProperty
		("com.belridex.antialias.text",
		DEFAULT_ANTI_ALIAS)).booleanValue();

    /**
     * Defaults to false. While it is false, installAntiAlias withholds both shape and text
     * anti-aliasing from any editable JTextComponent subclass in this class. Read-only text
     * components are still treated like any other component. Setting the property to "true" lets
     * editable text be anti-aliased as well.
     */
    public static boolean antiAliasEditable =
	new Boolean
	    (System.getProperty
		("com.belridex.antialias.editable",
		"false")).booleanValue();

    /**
     * Used in two places so that painting and size correction measure text alike. installAntiAlias
     * applies it only when some anti-aliasing hint was set. repairPreferredSize passes it to the
     * FontRenderContext it builds. The property key is read exactly as spelled in the string.
     */
    public static boolean useFractionalMetrics =
	new Boolean
	    (System.getProperty
		("com.belridex.antialias.franctionalMetrics",
		"false")).booleanValue();

    /**
     * When false, repairPreferredSize returns Swing's size untouched, so Button, Label,
     * RadioButton and the two cell renderers keep the width computed with toolkit metrics.
     */
    public static boolean componentSizeWorkaround =
	new Boolean
	    (System.getProperty
		("com.belridex.antialias.componentSizeWorkaround",
		"true")).booleanValue();

    /**
     * Call this method to install anti-alias on the given graphics object
     * before painting it. The global anti-alias settings determine
     * if anti-alias should be installed on the given graphics object.
     *
     * @param c the anti-alias component
     * @param g the existing graphics object
     * @return the graphics object, with anti-alias enabled if necessary
     *
     */
    public static final Graphics installAntiAlias
	(AntiAliasComponent c, Graphics g)
    {
	c.getAntiAlias();
	// A local copy, so that the editable-text rule below can switch anti-aliasing off for this one
	// call without changing the shared static flag seen by other components.
	boolean aaComps = antiAliasComponents;
	
	// A Graphics that is not a Graphics2D cannot take rendering hints and is returned as it is.
	// This also covers null: Component.getGraphics returns null for a component that is not
	// displayable, and null fails instanceof. So the getGraphics overrides below pass that null
	// straight through to their callers.
	if (!(g instanceof Graphics2D)) {
	    return g;
	}

	Graphics2D g2d = (Graphics2D)g;

    	// quality always
	g2d.setRenderingHint
	    (RenderingHints.KEY_RENDERING, 
	    RenderingHints.VALUE_RENDER_QUALITY);

	// turn off anti-aliasing for JTextComponents in which
	// text is editable unless the antiAliasEditable system property
	// is set to true.
	boolean aaText = antiAliasText;
	// The test only matters when something would be switched on. With both aaComps and aaText
	// false there is nothing to withhold, so the editable check is skipped.
	if (!antiAliasEditable && (aaComps || aaText))
	{
	    // c is typed as the interface, so this matches only the text subclasses declared here:
	    // EditorPane, PasswordField, TextArea, TextField, TextPane and TextComponent. Example with
	    // default flags (components true, text true, editable false): an editable TextField ends
	    // with both locals false. The same field after setEditable(false) keeps both locals true.
	    if (c instanceof JTextComponent && 
		((JTextComponent)c).isEditable())
	    {
		// Clearing the locals means the hints are not touched at all, rather than being set to
		// OFF. setAntiAliasing and setTextAntiAliasing run only when their flag is true, so an
		// editable text component keeps whatever anti-alias hints its Graphics already carried.
		aaComps = false;
		aaText = false;
	    }
	}

	// anti-aliasing
	if (aaComps)
	    setAntiAliasing(g2d, aaComps);

	// text
	if (aaText)
	    setTextAntiAliasing(g2d, aaText);

	// Quality rendering and fractional metrics are applied only when at least one anti-aliasing
	// hint was set. Otherwise the graphics leaves with only the quality hint set at the top.
	// Unlike the two anti-alias helpers, setFractionalMetrics is called with useFractionalMetrics
	// as it stands, so it can switch fractional metrics OFF as well as ON.
	if (aaComps || aaText)
	{
	    // quality has to be on when either is on
	    if (g2d.getRenderingHint(RenderingHints.KEY_RENDERING) !=
		RenderingHints.VALUE_RENDER_QUALITY)
		g2d.setRenderingHint
                    (RenderingHints.KEY_RENDERING, 
		    RenderingHints.VALUE_RENDER_QUALITY);

	    // metrics
	    setFractionalMetrics(g2d, useFractionalMetrics);
	}

	// Returns the same object it was given, now carrying the hints. The paint overrides hand it
	// straight to the Swing superclass, and the getGraphics overrides return it to their callers.
	return g2d;
    }

    /**
     * Sets anti-aliasing on or off.
     *
     * @param g the graphics object
     * @param on true to turn anti-aliasing on
     */
    private static void setAntiAliasing (Graphics2D g, boolean on) {
	// installAntiAlias calls this only with on set to true, so from there it only ever switches
	// shape anti-aliasing ON.
	setRenderingHint
	    (g, on, 
	    RenderingHints.KEY_ANTIALIASING, 
	    RenderingHints.VALUE_ANTIALIAS_ON, 
	    RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /**
     * Sets font anti-aliasing on or off.
     *
     * @param g the graphics object
     * @param on true to turn anti-aliasing on
     */
    private static void setTextAntiAliasing (Graphics2D g, boolean on)
    {
	// As with setAntiAliasing, installAntiAlias calls this only when aaText is true, so from there
	// text anti-aliasing is only ever switched ON.
	setRenderingHint
	    (g, on, 
	    RenderingHints.KEY_TEXT_ANTIALIASING,
	    RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
	    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * Turns fractional metrics on or off.
     *
     * @param g the graphics object
     * @param on true to turn fractional metrics on
     */
    private static void setFractionalMetrics (Graphics2D g, boolean on) {
	// Called with useFractionalMetrics, which may be false, so this helper can turn fractional
	// metrics OFF on a Graphics that had them ON.
	setRenderingHint
	    (g, on, RenderingHints.KEY_FRACTIONALMETRICS,
	    RenderingHints.VALUE_FRACTIONALMETRICS_ON,
	    RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }


    /**
     * Turns a rendering hint on or off.
     *
     * @param g the graphics object
     * @param b true for key on, false for key off
     * @param key the key to set
     * @param onValue the key value when b == true
     * @param offValue the key value when b == false
     */
    private static void setRenderingHint(Graphics2D g, boolean b,
	RenderingHints.Key key, Object onValue, Object offValue)
    {
	// A null Graphics is ignored without error. The callers here have already cast a non-null
	// Graphics2D before reaching this point.
	if (g == null)
	    return;

	// The identity comparison works because RenderingHints values are shared constant objects, and
	// it avoids setting a hint the graphics already holds. Example: KEY_ANTIALIASING already
	// VALUE_ANTIALIAS_ON and b true gives value == current, so setRenderingHint is not called. If
	// the current value is OFF, or the hint is unset (null), the hint is set.
	Object value = (b ? onValue : offValue);
	if (g.getRenderingHint(key) != value)
	    g.setRenderingHint(key, value);
    }

    /**
     * Returns a Graphics2D object from a component, searching up the
     * component hierarchy until one is found, and if none is found returning
     * a fake one created on-the-fly.
     *
     * @param c a component
     * @return a Graphics2D object
     */
    private static Graphics2D getGraphics(Component c) {
        // Walks up the parent chain, because getGraphics returns null for a component that is not
        // displayable. The first ancestor that can supply a Graphics is used.
        while(c != null) {
            Graphics2D g = (Graphics2D)c.getGraphics();
            if (g != null) {
                return g;
            }

            c = c.getParent();
        }

        return (Graphics2D)new JLabel().getGraphics();
    }
    
    /**
     * Corrects the preferred width of a component for the difference
     * between the toolkit's text width and the anti-aliased text width.
     * 
     * @param c the component
     * @param s the string associated with the component
     * @param d the current preferred size of the component
     * @return the actual preferred size
     */
    private static java.awt.Dimension repairPreferredSize
        (javax.swing.JComponent c, String s, java.awt.Dimension d)
    {
	// A chain of early exits, each returning d unchanged: the workaround is disabled, the caller
	// fixed the preferred size with setPreferredSize, there is no text, both anti-alias flags are
	// off, or there is no font. Only when all five checks pass is the width recomputed.
	if (!componentSizeWorkaround)
	    return d;
	
	// if the user set the size, then don't return something different
	if (c.isPreferredSizeSet())
	    return d;

	// no string
	if (s == null)
	    return d;

	// no anti-alias stuff set
        if (!antiAliasComponents && !antiAliasText)
            return d;

        // The font is read from the component itself. A renderer or label with a custom font is
        // therefore measured in that font, and the returned width matches what is painted.
        java.awt.Font font = c.getFont();

	// no font
	if (font == null)
	    return d;

	// still using the broken method
        double brokenWidth = Toolkit.getDefaultToolkit().
            getFontMetrics(font).stringWidth(s);

	// width measured with the anti-alias render context
        FontRenderContext frc = new FontRenderContext(null,
            (antiAliasComponents || antiAliasText), useFractionalMetrics);

        // At this point at least one of antiAliasComponents and antiAliasText is true, because of
        // the earlier return, so the render context is always anti-aliased. The null transform
        // means identity. Bounds come back in double precision, and the width is fractional when
        // useFractionalMetrics is on.
        java.awt.geom.Rectangle2D bounds = font.getStringBounds(s, frc);
        // Width of the string as it is laid out under the anti-aliased render context, measured in
        // the same font as brokenWidth, so the two can be subtracted directly.
        double fixedWidth = bounds.getWidth();

	// difference between broken and workaround
        int fix = (int)java.lang.Math.floor(fixedWidth - brokenWidth);

        // Changes the passed Dimension in place and returns it. Example: toolkit width 50,
        // anti-aliased width 52.7, floor(2.7) = 2, so 100 wide becomes 102. If the anti-aliased
        // text is narrower, say 48.4, floor(-1.6) = -2 and the width shrinks to 98. With empty
        // text both widths are 0 and nothing changes.
        d.width = d.width + fix;
         return d;
    }
    
    /**
     * Anti-Aliasing bean extensions.
     * All other anti-aliased components implement this.
     */
    public interface AntiAliasComponent {

	/**
	 * Returns the anti-alias setting for this component, or
	 * null if not set.
	 */
	public Boolean getAntiAlias();

	/**
	 * Sets the anti-alias setting for this component.
	 */
	public void setAntiAlias(Boolean antiAlias);
    }

    /**
     * A JButton that recognizes anti-aliasing components and text.
     */
    public static class Button
	extends JButton implements AntiAliasComponent
    {
	/**
	 * Per-instance setting exposed through the AntiAliasComponent interface. It is null until
	 * setAntiAlias is called, and the getter returns exactly what was stored, including null.
	 */
	private Boolean antiAlias = null;

        public Button(){super();}
        public Button(Icon a1){super(a1);}
        public Button(String a1){super(a1);}
        public Button(Action a1){super(a1);}
        public Button(String a1, Icon a2){super(a1, a2);}

	/**
	 * The correction is based on getText. An icon-only button has empty text, which yields zero
	 * correction. A button whose size was set explicitly keeps that size, because of the
	 * isPreferredSizeSet check.
	 */
	public java.awt.Dimension getPreferredSize(){
            return repairPreferredSize(this, getText(), super.getPreferredSize());}

        /**
         * Hints go onto g before Swing paints the button. The UI delegate, the border and the
         * label text are then all drawn with them.
         */
        public void paint (Graphics g) {
	    super.paint(AliasComponents.installAntiAlias(this, g)); }

        /**
         * Graphics obtained outside a paint cycle, for drawing or measuring, get the same hints as
         * those used in paint. When the button is not displayable the superclass returns null, and
         * installAntiAlias passes that null back.
         */
        public Graphics getGraphics() {
	    return AliasComponents.installAntiAlias(this, super.getGraphics()); }

	public void setAntiAlias(Boolean on) { antiAlias = on; }
	public Boolean getAntiAlias() { return antiAlias; }
    }

    /**
     * A JCheckBox that recognizes anti-aliasing components and text.
     */
    public static class CheckBox
	extends JCheckBox implements AntiAliasComponent
    {
	/**
	 * Per-instance setting, null until set. CheckBox has no getPreferredSize override, so its
	 * width stays as Swing measures it, without anti-alias correction.
	 */
	private Boolean antiAlias = null;

        public CheckBox(){super();}
        public CheckBox(String a1){super(a1);}
        public CheckBox(Icon a1){super(a1);}
        public CheckBox(String a1, boolean a2){super(a1, a2);}
        public CheckBox(Icon a1, boolean a2){super(a1, a2);}
        public CheckBox(Action a1){super(a1);}
        public CheckBox(String a1, Icon a2){super(a1, a2);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

	public void setAntiAlias(Boolean on) { antiAlias = on; }
	public Boolean getAntiAlias() { return antiAlias; }
    }

    /**
     * A JCheckBoxMenuItem that recognizes anti-aliasing components and text.
     */
    public static class CheckBoxMenuItem
	extends JCheckBoxMenuItem implements AntiAliasComponent
    {
	/**
	 * Per-instance setting for the menu item, null until set. The constructors pass through text,
	 * icon, action and initial checked state unchanged.
	 */
	private Boolean antiAlias = null;

	public CheckBoxMenuItem(){super();}
	public CheckBoxMenuItem(Icon a1){super(a1);}
	public CheckBoxMenuItem(String a1){super(a1);}
	public CheckBoxMenuItem(Action a1){super(a1);}
	public CheckBoxMenuItem(String a1, Icon a2){super(a1, a2);}
	public CheckBoxMenuItem(String a1, boolean a2){super(a1, a2);}
	public CheckBoxMenuItem(String a1, Icon a2, boolean a3)
	    {super(a1, a2, a3);}

        public void paint (Graphics g) {
	    super.paint(AliasComponents.installAntiAlias(this, g));}

        public Graphics getGraphics() {
	    return AliasComponents.installAntiAlias(this, super.getGraphics());}

	public void setAntiAlias(Boolean on) { antiAlias = on; }
	public Boolean getAntiAlias() { return antiAlias; }
    }

    /**
     * A JColorChooser that recognizes anti-aliasing components and text.
     */
    public static class ColorChooser
	extends JColorChooser implements AntiAliasComponent
    {
	/**
	 * Per-instance setting, null until set. The color chooser's own painting goes through
	 * installAntiAlias, but the panels it contains are standard Swing components.
	 */
	private Boolean antiAlias = null;

	public ColorChooser() { super(); }
	public ColorChooser(Color a1) { super(a1); }
	public ColorChooser(ColorSelectionModel a1){super(a1);}

        public void paint (Graphics g) {
	    super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
	    return AliasComponents.installAntiAlias(this, super.getGraphics()); }

	public void setAntiAlias(Boolean on) { antiAlias = on; }
	public Boolean getAntiAlias() { return antiAlias; }
    }

    /**
     * A JComboBox that recognizes anti-aliasing components and text.
     */
    public static class ComboBox
	extends JComboBox implements AntiAliasComponent
    {
	/**
	 * Per-instance setting, null until set. The constructors accept a model, an array or a Vector
	 * of items, exactly as JComboBox does.
	 */
	private Boolean antiAlias = null;

	public ComboBox(){super();}
	public ComboBox(ComboBoxModel a1){super(a1);}
	public ComboBox(Object[] a1){super(a1);}
	public ComboBox(Vector a1){super(a1);}

        public void paint (Graphics g){
	    super.paint(AliasComponents.installAntiAlias(this, g));}

        public Graphics getGraphics() {
	    return AliasComponents.installAntiAlias(this, super.getGraphics());}

	public void setAntiAlias(Boolean on){antiAlias = on;}
	public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JComponent that recognizes anti-aliasing components.
     */
    public static class AliasComponent
        extends JComponent implements AntiAliasComponent
    {
	/**
	 * Plain JComponent base for custom drawing. A subclass that draws in paintComponent is reached
	 * through this paint, so its drawing happens after installAntiAlias has run on the incoming
	 * Graphics.
	 */
	private Boolean antiAlias = null;

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JDesktopPane that recognizes anti-aliasing components.
     */
    public static class DesktopPane
        extends JDesktopPane implements AntiAliasComponent
    {
	/**
	 * Per-instance setting for the desktop pane, null until set. Internal frames placed in it are
	 * separate components and do their own painting.
	 */
	private Boolean antiAlias = null;

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

	public void setAntiAlias(Boolean on){antiAlias = on;}
	public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JDialog that recognizes anti-aliasing components.
     */
    public static class Dialog
        extends JDialog implements AntiAliasComponent
    {
	/**
	 * Per-instance setting for the dialog, null until set. Owners may be either a Frame or a
	 * java.awt.Dialog, with optional title and modality, matching the JDialog constructors.
	 */
	private Boolean antiAlias = null;

        public Dialog() { super(); }
        public Dialog(Frame a1){super(a1);}
        public Dialog(Frame a1, boolean a2){super(a1, a2);}
        public Dialog(Frame a1, String a2){super(a1, a2);}
        public Dialog(Frame a1, String a2, boolean a3){super(a1, a2, a3);}
        public Dialog(java.awt.Dialog a1){super(a1);}
        public Dialog(java.awt.Dialog a1, boolean a2){super(a1, a2);}
        public Dialog(java.awt.Dialog a1, String a2){super(a1, a2);}
        public Dialog
            (java.awt.Dialog a1, String a2, boolean a3)
            {super(a1, a2, a3);}

        /**
         * Hints are applied to the Graphics the window system passes to the dialog's top-level
         * paint before JDialog paints its contents.
         */
        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

	public void setAntiAlias(Boolean on){antiAlias = on;}
	public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JEditorPane that recognizes anti-aliasing components.
     */
    public static class EditorPane
        extends JEditorPane implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting, null until set. A new EditorPane is editable, so with default flags
	 * installAntiAlias withholds anti-aliasing until setEditable(false) is called or
	 * antiAliasEditable is true.
	 */
	private Boolean antiAlias = null;

        public EditorPane(){super();}
        /**
         * Loads the given page during construction. An IOException from loading is passed on to
         * the caller.
         */
        public EditorPane(URL a1) throws IOException {super(a1);}
        public EditorPane(String a1) throws IOException {super(a1);}
        /**
         * Takes a content type and the initial text for that type, as JEditorPane does. This
         * constructor loads nothing and throws nothing checked.
         */
        public EditorPane(String a1, String a2){super(a1, a2);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

	public void setAntiAlias(Boolean on){antiAlias = on;}
	public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JFileChooser that recognizes anti-aliasing components.
     */
    public static class FileChooser
        extends JFileChooser implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting for the file chooser, null until set. The constructors take a start
	 * directory as a String or File and an optional FileSystemView.
	 */
	private Boolean antiAlias = null;

	public FileChooser(){super();}
	public FileChooser(String a1){super(a1);}
	public FileChooser(File a1){super(a1);}
	public FileChooser(FileSystemView a1){super(a1);}
	public FileChooser(File a1, FileSystemView a2){super(a1, a2);}
	public FileChooser(String a1, FileSystemView a2){super(a1, a2);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

	public void setAntiAlias(Boolean on){antiAlias = on;}
	public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JFrame that recognizes anti-aliasing components.
     */
    public static class AliasFrame
        extends JFrame implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting for the frame, null until set. The constructors allow an untitled frame
	 * or one titled with the given string.
	 */
	private Boolean antiAlias = null;

        public AliasFrame() { super(); }
        public AliasFrame(String a1) { super(a1); }

        /**
         * Installs hints on the Graphics given to the frame's top-level paint, before JFrame
         * paints its root pane and contents.
         */
        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JInternalFrame that recognizes anti-aliasing components.
     */
    public static class InternalFrame
        extends JInternalFrame implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting, null until set. The boolean arguments are, in order, resizable,
	 * closable, maximizable and iconifiable, as in JInternalFrame.
	 */
	private Boolean antiAlias = null;

        public InternalFrame(){super();}
        public InternalFrame(String a1) {super(a1);}
        public InternalFrame(String a1, boolean a2){super(a1, a2);}
        public InternalFrame(String a1, boolean a2, boolean a3)
            {super(a1, a2, a3);}
        public InternalFrame(String a1, boolean a2, boolean a3, boolean a4)
            {super(a1, a2, a3, a4);}
        public InternalFrame
            (String a1, boolean a2, boolean a3, boolean a4, boolean a5)
            {super(a1, a2, a3, a4, a5);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

	public void setAntiAlias(Boolean on){antiAlias = on;}
	public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JLabel that recognizes anti-aliasing components and text.
     */
    public static class Label
        extends JLabel implements AntiAliasComponent
    {  
	/**
	 * Per-instance setting for the label, null until set. The int constructor arguments are
	 * horizontal alignment values, passed unchanged to JLabel.
	 */
	private Boolean antiAlias = null;

        public Label() { super(); }
        public Label(String a1, Icon a2, int a3){super(a1, a2, a3);}
        public Label(String a1, int a2){super(a1, a2);}
        public Label(String a1){super(a1);}
        public Label(Icon a1, int a2){super(a1, a2);}
        public Label(Icon a1){super(a1);}

	/**
	 * Corrects the label's width for anti-aliased text via repairPreferredSize. Icon-only labels
	 * have null text and come back unchanged.
	 */
	public java.awt.Dimension getPreferredSize(){
            return repairPreferredSize(this, getText(),super.getPreferredSize());}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JLayeredPane that recognizes anti-aliasing components.
     */
    public static class LayeredPane
	extends JLayeredPane implements AntiAliasComponent
    {  
	/**
	 * Carries only the setting and its accessors. It does not override paint or getGraphics, so it
	 * paints with whatever Graphics Swing supplies.
	 */
	private Boolean antiAlias = null;
        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JList that recognizes anti-aliasing components and text.
     */
    public static class List
        extends JList implements AntiAliasComponent
    {   
	/**
	 * Per-instance setting for the list, null until set. The list's cell renderer is a separate
	 * component and is not replaced by this class.
	 */
	private Boolean antiAlias = null;

        public List() {super();}
        public List(ListModel a1){super(a1);}
        public List(Object[] a1){super(a1);}
        public List(Vector a1){super(a1);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JMenu that recognizes anti-aliasing components and text.
     */
    public static class Menu
        extends JMenu implements AntiAliasComponent
    {  
	/**
	 * Per-instance setting, null until set. The boolean constructor argument marks a tear-off
	 * menu, as in JMenu.
	 */
	private Boolean antiAlias = null;

        public Menu() {super();}
        public Menu(String a1){super(a1);}
        public Menu(Action a1){super(a1);}
        public Menu(String a1, boolean a2){super(a1, a2);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JMenuBar that recognizes anti-aliasing components and text.
     */
    public static class MenuBar
        extends JMenuBar implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting for the menu bar, null until set. Menus added to it paint with their
	 * own Graphics unless they are Menu instances.
	 */
	private Boolean antiAlias = null;

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JMenuItem that recognizes anti-aliasing components and text.
     */
    public static class MenuItem
        extends JMenuItem implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting, null until set. The int constructor argument is the mnemonic key code
	 * passed on to JMenuItem.
	 */
	private Boolean antiAlias = null;

        public MenuItem() {super();}
        public MenuItem(Icon a1){super(a1);}
        public MenuItem(String a1){super(a1);}
        public MenuItem(Action a1){super(a1);}
        public MenuItem(String a1, Icon a2){super(a1, a2);}
        public MenuItem(String a1, int a2){super(a1, a2);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JOptionPane that recognizes anti-aliasing components and text.
     */
    public static class OptionPane
        extends JOptionPane implements AntiAliasComponent
    {   
	/**
	 * Per-instance setting, null until set. The constructor arguments are, in order, message,
	 * message type, option type, icon, options array and initial value, as in JOptionPane.
	 */
	private Boolean antiAlias = null;

        public OptionPane() {super();}
        public OptionPane(Object a1){super(a1);}
        public OptionPane(Object a1, int a2) {super(a1, a2);}
        public OptionPane(Object a1, int a2, int a3){super(a1, a2, a3);}
        public OptionPane
            (Object a1, int a2, int a3, Icon a4){super(a1, a2, a3, a4);}
        public OptionPane
            (Object a1, int a2, int a3, Icon a4, Object[] a5)
            {
            super(a1, a2, a3, a4, a5);
        }
        public OptionPane
          (Object a1, int a2, int a3, Icon a4, Object[] a5, Object a6)
          {
            super(a1, a2, a3, a4, a5, a6);
        }

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JPanel that recognizes anti-aliasing components and text.
     */
    public static class Panel
        extends JPanel implements AntiAliasComponent
    {   
	/**
	 * Per-instance setting for the panel, null until set. The constructors take a layout manager
	 * and a double-buffering flag, alone or together.
	 */
	private Boolean antiAlias = null;

        public Panel(){super();}
        public Panel(LayoutManager a1, boolean a2) {super(a1, a2);}
        public Panel(LayoutManager a1) {super(a1);}
        public Panel(boolean a1) { super(a1); }

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JPasswordField that recognizes anti-aliasing components and text.
     */
    public static class PasswordField
        extends JPasswordField implements AntiAliasComponent
    {   
	/**
	 * Per-instance setting, null until set. A new PasswordField is editable, so with default flags
	 * its echo characters are drawn without anti-aliasing hints.
	 */
	private Boolean antiAlias = null;

        public PasswordField() {super();}
        public PasswordField(String a1) {super(a1);}
        public PasswordField(int a1) {super(a1);}
        public PasswordField(String a1, int a2) {super(a1, a2);}
        public PasswordField
            (Document a1, String a2, int a3) {super(a1, a2, a3);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JPopupMenu that recognizes anti-aliasing components and text.
     */
    public static class PopupMenu
        extends JPopupMenu implements AntiAliasComponent
    {
	/**
	 * Per-instance setting for the popup, null until set. The String constructor argument is the
	 * popup's label.
	 */
	private Boolean antiAlias = null;

        public PopupMenu() {super();}
        public PopupMenu(String a1){super(a1);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JProgressBar that recognizes anti-aliasing components and text.
     */
    public static class ProgressBar
        extends JProgressBar implements AntiAliasComponent
    {       	
	/**
	 * Per-instance setting, null until set. The int constructor arguments are orientation, then
	 * minimum and maximum, as in JProgressBar.
	 */
	private Boolean antiAlias = null;

        public ProgressBar() {super();}
        public ProgressBar(int a1){super(a1);}
        public ProgressBar(int a1, int a2){super(a1, a2);}
        public ProgressBar(int a1, int a2, int a3){super(a1, a2, a3);}
        public ProgressBar(BoundedRangeModel a1){super(a1);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JRadioButton that recognizes anti-aliasing components and text.
     */
    public static class RadioButton
        extends JRadioButton implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting for the radio button, null until set. The boolean constructor argument
	 * is the initial selected state.
	 */
	private Boolean antiAlias = null;

        public RadioButton() {super();}
        public RadioButton(Icon a1){super(a1);}
        public RadioButton(Action a1){super(a1);}
        public RadioButton(Icon a1, boolean a2){super(a1, a2);}
        public RadioButton(String a1, Icon a2){super(a1, a2);}
        public RadioButton(String a1){super(a1);}

	/**
	 * Same width correction as Button: a radio button with empty text gets zero correction, and
	 * one with an explicitly set preferred size is left alone.
	 */
	public java.awt.Dimension getPreferredSize(){
            return repairPreferredSize(this, getText(),super.getPreferredSize());}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JRadioButtonMenuItem that recognizes anti-aliasing components and text.
     */
    public static class RadioButtonMenuItem
        extends JRadioButtonMenuItem implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting, null until set. The constructors mirror JRadioButtonMenuItem: text,
	 * icon, action and initial selected state.
	 */
	private Boolean antiAlias = null;

        public RadioButtonMenuItem() {super();}
        public RadioButtonMenuItem(Icon a1){super(a1);}
        public RadioButtonMenuItem(String a1){super(a1);}
        public RadioButtonMenuItem(Action a1){super(a1);}
        public RadioButtonMenuItem(String a1, Icon a2){super(a1, a2);}
        public RadioButtonMenuItem(String a1, boolean a2){super(a1, a2);}
        public RadioButtonMenuItem(Icon a1, boolean a2){super(a1, a2);}
        public RadioButtonMenuItem(String a1, Icon a2, boolean a3)
            {super(a1, a2, a3);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JRootPane that recognizes anti-aliasing components and text.
     */
    public static class RootPane
        extends JRootPane implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting for the root pane, null until set. Its layered and content panes are
	 * separate components.
	 */
	private Boolean antiAlias = null;

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JScrollBar that recognizes anti-aliasing components and text.
     */
    public static class ScrollBar
        extends JScrollBar implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting, null until set. The five-int constructor takes orientation, value,
	 * extent, minimum and maximum. The single int gives orientation.
	 */
	private Boolean antiAlias = null;
        public ScrollBar() { super(); }
        public ScrollBar(int a1, int a2, int a3, int a4, int a5)
            {super(a1, a2, a3, a4, a5);}
        public ScrollBar(int a1){super(a1);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JScrollPane that recognizes anti-aliasing components and text.
     */
    public static class ScrollPane
        extends JScrollPane implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting, null until set. The constructors take a view component and vertical
	 * and horizontal scroll bar policies.
	 */
	private Boolean antiAlias = null;
        public ScrollPane() { super(); }
        public ScrollPane(Component a1, int a2, int a3)
            {super(a1, a2, a3);}
        public ScrollPane(Component a1){super(a1);}
        public ScrollPane(int a1, int a2){super(a1, a2);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JSeparator that recognizes anti-aliasing components and text.
     */
    public static class Separator
        extends JSeparator implements AntiAliasComponent
    {  
	/**
	 * Per-instance setting for the separator, null until set. The int constructor argument is the
	 * orientation.
	 */
	private Boolean antiAlias = null;

        public Separator(){super();}
        public Separator(int a1) {super(a1);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JSlider that recognizes anti-aliasing components and text.
     */
    public static class Slider
        extends JSlider implements AntiAliasComponent
    {  
	/**
	 * Per-instance setting, null until set. The int constructor arguments are orientation,
	 * minimum, maximum and value, in the combinations JSlider offers.
	 */
	private Boolean antiAlias = null;

        public Slider() {super();}
        public Slider(int a1){super(a1);}
        public Slider(int a1, int a2){super(a1, a2);}
        public Slider(int a1, int a2, int a3){super(a1, a2, a3);}
        public Slider
            (int a1, int a2, int a3, int a4){super(a1, a2, a3, a4);}
        public Slider(BoundedRangeModel a1){super(a1);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JSplitPane that recognizes anti-aliasing components and text.
     */
    public static class SplitPane
        extends JSplitPane implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting, null until set. The constructors take orientation, the
	 * continuous-layout flag and the two child components.
	 */
	private Boolean antiAlias = null;

        public SplitPane() {super();}
        public SplitPane(int a1){super(a1);}
        public SplitPane(int a1, boolean a2){super(a1, a2);}
        public SplitPane(int a1, Component a2, Component a3)
            {super(a1, a2, a3);}
        public SplitPane
            (int a1, boolean a2, Component a3, Component a4)
            {super(a1, a2, a3, a4);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JTabbedPane that recognizes anti-aliasing components and text.
     */
    public static class TabbedPane
        extends JTabbedPane implements AntiAliasComponent
    {  
	/**
	 * Per-instance setting for the tabbed pane, null until set. The int constructor argument is
	 * tab placement.
	 */
	private Boolean antiAlias = null;

        public TabbedPane() {super();}
        public TabbedPane(int a1){super(a1);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JTable that recognizes anti-aliasing components and text.
     */
    public static class Table
        extends JTable implements AntiAliasComponent
    { 
	/**
	 * Per-instance setting for the table, null until set. The constructors take models, a row and
	 * column count, or row data with column names, as in JTable.
	 */
	private Boolean antiAlias = null;
public Table() {super();}
public Table(TableModel a1){super(a1);}
public Table(TableModel a1, TableColumnModel a2)
	{super(a1, a2);}
public Table
	(TableModel a1, TableColumnModel a2, ListSelectionModel a3) {

	super(a1, a2, a3);
}
public Table(int a1, int a2) {super(a1, a2);}
public Table(Vector a1, Vector a2){super(a1, a2);}
public Table(Object[][] a1, Object[] a2){super(a1, a2);}

public void paint (Graphics g) {
	super.paint(AliasComponents.installAntiAlias(this, g)); }

public Graphics getGraphics() {
	return AliasComponents.installAntiAlias(this, super.getGraphics());}

public void setAntiAlias(Boolean on){antiAlias = on;}
public Boolean getAntiAlias(){return antiAlias;}

/**
 * Class object for DefaultTableCellRenderer, shared by every Table. It is filled lazily by the
 * first getDefaultRenderer call whose renderer is non-null, and reused afterwards.
 */
static Class defaultTableCellRendererClass;
/**
 * Asks JTable for its default renderer for the column class, then substitutes the anti-aliasing
 * renderer only when that renderer's class is exactly DefaultTableCellRenderer. Subclasses and
 * custom renderers are returned unchanged. Each matching call creates a new
 * AliasDefaultTableCellRenderer instead of returning a shared one.
 */
public TableCellRenderer getDefaultRenderer(Class columnClass) {
	TableCellRenderer renderer = 
		super.getDefaultRenderer(columnClass);
	// Exact class equality, not instanceof, is tested here. A null renderer short-circuits before
	// the class lookup and is returned as null.
	if (renderer != null && renderer.getClass() ==
		(defaultTableCellRendererClass == null ? 
			(defaultTableCellRendererClass = loadClass(
				"javax.swing.table.DefaultTableCellRenderer"))
				: defaultTableCellRendererClass))
			return new AliasDefaultTableCellRenderer();
	else return renderer;
}

	/**
	 * Resolves a class by name through Class.forName. A ClassNotFoundException is rethrown as
	 * NoClassDefFoundError, an unchecked Error, so callers need no throws clause.
	 */
	static Class loadClass(String className){
		Class c = null;
		try{ c = Class.forName(className); }
		catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage() );
		}
		return c;
}
    }
    
    /**
     * A JTextArea that recognizes anti-aliasing components and text.
     */
    public static class TextArea
        extends JTextArea implements AntiAliasComponent
    {
	/**
	 * Per-instance setting, null until set. A new TextArea is editable, so installAntiAlias
	 * withholds hints unless it is made read-only or antiAliasEditable is true.
	 */
	private Boolean antiAlias = null;

        public TextArea() {super();}
        public TextArea(String a1){super(a1);}
        public TextArea(int a1, int a2){super(a1, a2);}
        /**
         * Takes initial text, rows and columns. The Document variant installs the given document
         * as the text model.
         */
        public TextArea
            (String a1, int a2, int a3) {super(a1, a2, a3);}
        public TextArea(Document a1){super(a1);}
        public TextArea
            (Document a1, String a2, int a3, int a4)
            {super(a1, a2, a3, a4);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JTextField that recognizes anti-aliasing components and text.
     */
     
    public static class TextField
        extends JTextField implements AntiAliasComponent
    {  
	/**
	 * Per-instance setting, null until set. The int constructor argument is the column count. An
	 * editable field gets no anti-aliasing under default flags.
	 */
	private Boolean antiAlias = null;

        public TextField() { super(); }
        public TextField(String a1) {super(a1);}
        public TextField(int a1) {super(a1);}
        public TextField(String a1, int a2) {super(a1, a2);}
        public TextField
            (Document a1, String a2, int a3) {super(a1, a2, a3);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JTextPane that recognizes anti-aliasing components and text.
     */
     
    public static class TextPane
        extends JTextPane implements AntiAliasComponent
    { 
	/**
	 * Per-instance setting, null until set. A TextPane is editable by default, so the
	 * editable-text rule in installAntiAlias applies to it.
	 */
	private Boolean antiAlias = null;

        public TextPane() { super(); }
        public TextPane(StyledDocument a1) { super(a1); }

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JToggleButton that recognizes anti-aliasing components and text.
     */
     
    public static class ToggleButton
        extends JToggleButton implements AntiAliasComponent
    {  
	/**
	 * Per-instance setting for the toggle button, null until set. The boolean constructor argument
	 * is the initial selected state.
	 */
	private Boolean antiAlias = null;

        public ToggleButton() {super();}
        public ToggleButton(Icon a1){super(a1);}
        public ToggleButton(Icon a1, boolean a2){super(a1, a2);}
        public ToggleButton(Action a1){super(a1);}
        public ToggleButton(String a1, Icon a2){super(a1, a2);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JToolBar that recognizes anti-aliasing components and text.
     */
    public static class ToolBar
       extends JToolBar implements AntiAliasComponent
    {    
        /**
         * Per-instance setting, null until set. The constructors take the toolbar name and an int
         * orientation.
         */
        private Boolean antiAlias = null;

        public ToolBar() {super();}
        public ToolBar(int a1) {super(a1);}
        public ToolBar(String a1){super(a1);}
        public ToolBar(String a1, int a2){super(a1, a2);}

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JTree that recognizes anti-aliasing components and text.
     */
    public static class Tree
        extends JTree implements AntiAliasComponent
    {
	/**
	 * Per-instance setting for the tree, null until set. The constructors accept the same root
	 * data forms as JTree.
	 */
	private Boolean antiAlias = null;
    	{
	    // This instance initializer runs for every constructor, after JTree's constructor has
	    // finished and before the empty Tree constructor body. At that point the renderer
	    // installed during JTree construction is available to check.
	    initRenderer();
	}
public Tree(){ super(); }
public Tree(Object[] a1) { super(a1); }
public Tree(Vector a1){ super(a1); }
public Tree(Hashtable a1) { super(a1); }
public Tree(TreeNode a1) { super(a1); }
public Tree(TreeNode a1, boolean a2) { super(a1, a2); }
public Tree(TreeModel a1) { super(a1); }

/**
 * Protected, so subclasses may override it. Because it runs from the initializer, an override
 * executes before the overriding subclass's own field initializers have run.
 */
protected void initRenderer(){
	TreeCellRenderer renderer = getCellRenderer();
	// Replaces the renderer when there is none, or when its class is exactly
	// DefaultTreeCellRenderer. A renderer assigned later with setCellRenderer is not checked
	// again.
	if (renderer == null || renderer.getClass() ==
		(defaultTreeCellRendererClass == null ? 
			(defaultTreeCellRendererClass = loadClass(
				"javax.swing.tree.DefaultTreeCellRenderer"))
				: defaultTreeCellRendererClass))
			setCellRenderer(new AliasDefaultTreeCellRenderer());
}

public void paint (Graphics g) {
	super.paint(AliasComponents.installAntiAlias(this, g)); }

public Graphics getGraphics() {
	return AliasComponents.installAntiAlias(this, super.getGraphics());}

public void setAntiAlias(Boolean on){antiAlias = on;}
public Boolean getAntiAlias(){return antiAlias;}

/**
 * Class object for DefaultTreeCellRenderer, cached on first use by initRenderer and kept separate
 * from Table's cache.
 */
static Class defaultTreeCellRendererClass;

	/**
	 * Same lookup as Table.loadClass: Class.forName, with ClassNotFoundException rethrown as
	 * NoClassDefFoundError.
	 */
	static Class loadClass(String className){
		Class c = null;
		try{ c = Class.forName(className); }
		catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage() );
		}
		return c;
}
    }
    
    /**
     * A JToolTip that recognizes anti-aliasing components and text.
     */
    public static class ToolTip
	extends JToolTip implements AntiAliasComponent
    {  
	/**
	 * Per-instance setting for the tooltip, null until set. The tip text is painted through the
	 * wrapped Graphics.
	 */
	private Boolean antiAlias = null;

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JViewport that recognizes anti-aliasing components and text.
     */
    public static class Viewport
        extends JViewport implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting for the viewport, null until set. The view it scrolls is a separate
	 * component with its own painting.
	 */
	private Boolean antiAlias = null;

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }
    
    /**
     * A JWindow that recognizes anti-aliasing components and text.
     */
    public static class Window
        extends JWindow implements AntiAliasComponent
    {    
	/**
	 * Per-instance setting, null until set. The owner may be a Frame or any java.awt.Window.
	 */
	private Boolean antiAlias = null;

        public Window() { super(); }
        public Window(Frame a1) { super(a1); }
        public Window(java.awt.Window a1) { super(a1); }

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JTableHeader that recognizes anti-aliasing components and text.
     */
    public static class TableHeader
        extends JTableHeader implements AntiAliasComponent
    {
	/**
	 * Per-instance setting for the table header, null until set. It may be built with an existing
	 * column model.
	 */
	private Boolean antiAlias = null;
        public TableHeader(){ super(); }
        public TableHeader(TableColumnModel a1){ super(a1); }

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * A JTextComponent that recognizes anti-aliasing components.
     */
    public static class TextComponent
        extends JTextComponent implements AntiAliasComponent
    {
	/**
	 * Per-instance setting, null until set. As a JTextComponent subclass it is matched by the
	 * editable check in installAntiAlias.
	 */
	private Boolean antiAlias = null;

        public void paint (Graphics g) {
            super.paint(AliasComponents.installAntiAlias(this, g)); }

        public Graphics getGraphics() {
            return AliasComponents.installAntiAlias(this, super.getGraphics());}

        public void setAntiAlias(Boolean on){antiAlias = on;}
        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * DefaultTableCellRenderer is a JLabel, so each cell's text reaches getText, and the width
     * correction and hints follow the current cell. Table.getDefaultRenderer hands out instances
     * of this class.
     */
    public static class AliasDefaultTableCellRenderer
        extends DefaultTableCellRenderer implements AntiAliasComponent
    {
        	private Boolean antiAlias = null;

	        public void paint (Graphics g) {
	            super.paint(AliasComponents.installAntiAlias(this, g)); }

	        public Graphics getGraphics() {
	            return AliasComponents.installAntiAlias(this, super.getGraphics());}

	        /**
	         * Corrects the width using the text last set for a cell by the renderer, measured in
	         * the renderer's current font.
	         */
	        public java.awt.Dimension getPreferredSize(){
	            return repairPreferredSize(this, getText(),super.getPreferredSize());}

	        public void setAntiAlias(Boolean on){antiAlias = on;}
	        public Boolean getAntiAlias(){return antiAlias;}
    }

    /**
     * DefaultTreeCellRenderer is also a JLabel. Tree.initRenderer installs this class when the
     * tree's renderer is missing or is exactly the default one.
     */
    public static class AliasDefaultTreeCellRenderer
    extends DefaultTreeCellRenderer implements AntiAliasComponent
{
		private Boolean antiAlias = null;

		public void paint (Graphics g) {
        		super.paint(AliasComponents.installAntiAlias(this, g)); }

		public Graphics getGraphics() {
        		return AliasComponents.installAntiAlias(this, super.getGraphics());}

		/**
		 * Corrects the width using the node text the tree last set on the renderer. Nodes with
		 * empty text get zero correction.
		 */
		public java.awt.Dimension getPreferredSize(){
        		return repairPreferredSize(this, getText(),super.getPreferredSize());}

		public void setAntiAlias(Boolean on){antiAlias = on;}
		public Boolean getAntiAlias(){return antiAlias;}
    }
    
}
