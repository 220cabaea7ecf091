package com.belridex.ide;

import com.belridex.conf.Configuration;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XToolBar;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SplashScreen;
import com.belridex.ide.util.StatusTask;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import serp.util.Options;

/**
 * This is the main class for all integrated
 * development environments.
 */
public abstract class Ide {
    private IdeManager _manager;
    /**
     * Initialized by calling the overridable newConfig() during field initialization, so a
     * subclass override runs before that subclass's own fields are assigned.
     */
    private final IdeConfig _config = newConfig();

    protected Ide() {}

    /**
     * Return the name of this IDE. This will generally be
     * the name of the product formatted in mixed case style;
     * for example, "Kodo JDO" or "Solo EJB".
     *
     * @return The non-null name of this IDE.
     */
    public abstract String getName();

    /**
     * Return the splash screen to show while the IDE is initializing.
     */
    public abstract ImageIcon getSplashScreen();

    /**
     * Return the icon to use for this IDE's main frame.
     */
    public ImageIcon getFrameIcon() {
        // A null icon means no frame icon is supplied.
        return null;
    }

    /**
     * Create the configuration object for this IDE. This
     * method is called during construction, so care should
     * be taken if subclassing this method.
     */
    protected IdeConfig newConfig() {
        return new IdeConfig();
    }

    /**
     * Return configuration information.
     */
    public IdeConfig getConfig() {
        return _config;
    }

    /**
     * Return the default size for this IDE's frame. The default
     * implementation returns the full size of the screen.
     */
    public Dimension getDefaultFrameSize() {
        // Uses the full screen bounds, so on a 1280x1024 screen the frame defaults to 1280x1024.
        Rectangle r = IdeUtils.getScreenBounds();
        return new Dimension(r.width, r.height);
    }

    /**
     * Create a new component for the purpose of containing all other
     * components configured by the IDE.
     *
     * By default, returns an {@link com.belridex.ide.ui.swing.XPanel}.
     */
    public JComponent newContentContainer() {
        return new XPanel();
    }

    /**
     * Called before this IDE is initialized.
     *
     * @param args The arguments remaining from the main method.
     */
    public void preinitialize(Options opts, String[] args) {}

    /**
     * Initialize and start this IDE.
     *
     * @param container The container for all components configured
     *  by the IDE. This component is FYI, and should <b>NOT</b>
     *  be modified by the <code>initialize</code> method.
     */
    public abstract void initialize(JComponent container,
        SplashScreen splash);

    /**
     * Shutdown this IDE, and clean up any resources.
     */
    protected void shutdown() {
    }

    /**
     * Return the serializable configuration for the IDE.
     */
    public abstract Configuration getConfiguration();

    /**
     * Return the {@link IdeManager}.
     */
    public IdeManager getManager() {
        return _manager;
    }

    /////////////
    // Tasks
    /////////////

    /**
     * Convenience for calling <code>getManager().getStatus().addTask</code>.
     */
    public StatusTask addTask(String msg) {
        // Relies on the manager being set, so this is only usable after main has started the IDE.
        return getManager().getStatus().addTask(msg);
    }

    /////////////
    // Toolbars
    /////////////

    /**
     * Add the given toolbar into the toolbar area of the IDE.
     */
    public void addToolbar(JToolBar toolbar) {
        // Only named toolbars get a titled border; an unnamed toolbar keeps its existing border.
        if (toolbar.getName() != null) {
            Border b = BorderFactory.createTitledBorder(toolbar.getName());
            toolbar.setBorder(b);
        }

        // Must not be called before main has created the manager, or _manager is still null here.
        _manager.addToolbar(toolbar);
    }

    /**
     * Convenience method to create and add a toolbar from an actions
     * array.
     */
    public JToolBar addToolbar(String tbName, Action[] actions) {
        JToolBar toolbar = new XToolBar(tbName);
        for (int i = 0; i < actions.length; i++) {
            JButton b = toolbar.add(actions[i]);
            Icon icon = b.getIcon();
            if (icon != null) {
                // Pads the button 4 pixels beyond its icon in each direction, e.g. a 16x16 icon
                // gives a 20x20 button; setting the maximum too keeps the toolbar layout from
                // stretching it.
                Dimension d = new Dimension(icon.getIconWidth() + 4,
                    icon.getIconHeight() + 4);
                b.setPreferredSize(d);
                b.setMaximumSize(d);
            }
        }
        addToolbar(toolbar);
        return toolbar;
    }

    /**
     * Remove the given toolbar from the toolbar area of the IDE.
     */
    public void removeToolbar(JToolBar toolbar) {
        _manager.removeToolbar(toolbar);
    }

    /**
     * Helper for implementing <code>public static void main</code>.
     * Typical code:
     * <pre>
     * public class MyIde extends Ide { ...
     *     public static void main(String[] args) {
     *         Ide.main(new MyIde(), args);
     *     }
     * ...
     * }
     * </pre>
     */
    protected static final void main(Ide ide, String[] args) {
        Options opts = new Options();
        // Recognized options are consumed into opts; only the leftover arguments reach
        // preinitialize and the manager.
        args = opts.setFromCmdLine(args);
        IdeConfig config = ide.getConfig();
        config.validate(opts);
        // The manager must be created after the config is validated, since validation can throw
        // and leave the IDE with no manager at all.
        ide._manager = new IdeManager(ide);
        ide._manager.begin(opts, args);
    }
}
