/*
 * Base for the workbench's Swing actions: it stores the controller, sets the action's name and
 * icon, and reaches the explorers, repository and editing pane through the controller's workbench
 * on every call. A click enters actionPerformed, which either runs performAction on the calling
 * thread or hands it to a background IdeWorker with a status task and an optional wait cursor.
 * performAction calls the subclass's safeActionPerformed and reports any Throwable through the
 * workbench. checkEnabled copies the subclass's isActionEnabled answer into the Swing enabled
 * flag.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.util.IdeWorker;
import com.belridex.ide.util.StatusTask;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.explorer.MetaDataExplorer;
import kodo.jdbc.ide.meta.explorer.SchemaExplorer;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * <code>AbstractWorkbenchAction</code> provides a base class for 
 * implementing <code>WorkbenchAction</code>s.
 *
 * @see #safeActionPerformed
 */
public abstract class AbstractWorkbenchAction
    extends AbstractAction
    implements WorkbenchAction
{
    private static final Localizer _loc 
        = Localizer.forPackage(AbstractWorkbenchAction.class);

    /**
     * Never null, because the constructor rejects null. All accessors below go through it on every
     * call rather than caching components.
     */
    private final WorkbenchController _workbench;
    /**
     * Read only on the non-blocking path of actionPerformed; blocking actions ignore it.
     */
    private boolean _useWaitCursor = false;
    /**
     * Stays null until setCategory is called; AbstractViewAction, for one, sets it in its
     * constructor.
     */
    private String category = null;


    public AbstractWorkbenchAction(final String name, 
                                   final URL iconURL, 
                                   final WorkbenchController controller)
    {
        // getIcon(URL) yields null when no image can be built, and a null icon leaves SMALL_ICON
        // unset.
        this(name, getIcon(iconURL), controller);
    }

    public AbstractWorkbenchAction(final String name, 
                                   final Icon icon, 
                                   final WorkbenchController controller)
    {
        // Rejected here because every accessor and the error reporting in performAction
        // dereference the controller.
        if (controller == null) {
            throw new IllegalArgumentException();
        }

        _workbench = controller;

        putValue(Action.NAME, name);
        
        // Skipped for null, so a missing icon image leaves SMALL_ICON unset instead of storing
        // null.
        if(icon != null)
            putValue(Action.SMALL_ICON, icon);
    }
    
    public void setCategory(String category)
    {
        this.category = category;
    }
    
    public String getCategory()
    {
        return category;
    }

    public final String getLabel()
    {
        return (String) getValue(Action.NAME);
    }

    public final boolean isEnabled()
    {
        return super.isEnabled();
    }

    /**
     * Return true if every given metadata has mapping info in repos;
     * false for a null or empty array.
     */
    public boolean hasMappings(final ClassMetaData[] cmds, 
        final IdeMappingRepository repos)
    {
	if(cmds == null || cmds.length == 0)
	    return false;

        // Stops at the first metadata without mapping info; for {mapped, unmapped, mapped} it
        // returns false after the second check.
        for(int i = 0; i < cmds.length; i++)
            if(!repos.hasMappingInfo(cmds[i]))
                return false;

        return true;
    }

    /**
     * If <code>getBlocking()</code> is true, the action runs directly on the
     * calling thread. Otherwise it runs in a background worker with a status
     * task, and a wait cursor is shown while it runs if
     * <code>getUseWaitCursor()</code> is true.
     *
     * @see #setBlocking
     * @see #getUseWaitCursor
     * @see AbstractAction#actionPerformed
     */
    public final void actionPerformed(final ActionEvent e)
    {
        // _blocking defaults to true, so unless setBlocking(false) was called the action runs
        // synchronously and no status task or cursor change occurs.
        if (getBlocking()) {
            performAction();
            return;
        }

        // The glass pane is captured before the worker starts so the finally block resets the same
        // pane it changed.
        final JFrame frame = getWorkbench().getManager().getFrame();
        final Component glass = frame.getGlassPane();

        if (getUseWaitCursor()) {
            glass.setVisible(true);
            glass.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The empty listener makes the visible glass pane consume mouse clicks, keeping them
            // from the components beneath while the action runs.
            glass.addMouseListener(new MouseAdapter() {});
        }

        // The task is registered before the worker starts and closed in its finally block, so it
        // ends even if error reporting itself throws.
        final StatusTask task = getWorkbench().getManager().getStatus()
            .addTask(_loc.get("meta-metaaction-status", getLabel()));

        final IdeWorker worker = new IdeWorker()
        {
            public Object construct()
            {
                try {
                    performAction();
                } 
                finally {
                    // Hiding the pane and restoring the default cursor in finally unblocks the
                    // frame whatever the outcome of performAction.
                    if (getUseWaitCursor()) {
                        glass.setVisible(false);
                        glass.setCursor(Cursor.getPredefinedCursor(
                            Cursor.DEFAULT_CURSOR));
                    }

                    task.done();

                }
                return new Integer(0);
            }
        };
        
        worker.start();
    }

    /**
     * Catching Throwable means neither the event thread nor the worker sees a failure from
     * safeActionPerformed; it reaches the user only through raiseError.
     */
    final void performAction()
    {
        try {
            safeActionPerformed();
        }
        catch (final Throwable t) {
            getWorkbench().raiseError(t);
        }
    }

    public void checkEnabled()
    {
        // This class never calls checkEnabled itself, so the enabled state changes only when a
        // caller invokes it.
        setEnabled(isActionEnabled());
    }

    protected abstract void safeActionPerformed()
        throws Exception;

    public abstract boolean isActionEnabled();

    public static Icon getIcon(final URL url)
    {
        // Any Throwable while building the image yields null, which the constructor treats as
        // having no icon.
        try {
            return new ImageIcon(url);
        }
        catch (final Throwable t) {
            return null;
        }
    }

    public static Icon getIcon(final Class forClass)
    {
        // The name is a resource path ending in ".gif", resolved by Class.getResource relative to
        // the class's own package.
        return getIcon(forClass, Strings.getClassName(forClass) + ".gif");
    }
    
    public static Icon getIcon(final Class forClass, final String name)
    {
        try {
            return new ImageIcon(forClass.getResource(name));
        }
        catch (final Throwable t) {
            return null;
        }
    }

    /** The keyboard accelerator for this action, using the menu shortcut modifier. */
    public void setAcceleratorKey(final int acceleratorKey)
    {
        // The menu shortcut mask is Ctrl on most platforms and Command on macOS, so one key code
        // gives the platform's usual shortcut.
        setAcceleratorKey(KeyStroke.getKeyStroke(acceleratorKey,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    public void setAcceleratorKey(final KeyStroke acceleratorKey)
    {
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
    }

    public KeyStroke getAcceleratorKey()
    {
        return (KeyStroke) getValue(Action.ACCELERATOR_KEY);
    }

    /** The keyboard mnemonic for this action. */
    public void setMnemonicKey(final int mnemonicKey)
    {
        putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
    }

    public int getMnemonicKey()
    {
        final Integer i = (Integer) getValue(Action.MNEMONIC_KEY);

        if (i == null) {
            // Integer.MIN_VALUE marks "no mnemonic set", because 0 could be mistaken for a real
            // key code.
            return Integer.MIN_VALUE;
        }

        return i.intValue();
    }

    private boolean _blocking = true;

    public void setBlocking(final boolean blocking)
    {
        _blocking = blocking;
    }

    /**
     *
     * @see #actionPerformed
     */
    public boolean getBlocking()
    {
        return _blocking;
    }

    public void setUseWaitCursor(final boolean useWaitCursor)
    {
        _useWaitCursor = useWaitCursor;
    }

    /**
     *
     * @see #actionPerformed
     */
    public boolean getUseWaitCursor()
    {
        return _useWaitCursor;
    }

    public KodoWorkbench getWorkbench()
    {
        return _workbench.getWorkbench();
    }

    public MetaDataExplorer getExplorer()
    {
        return getWorkbench().getExplorer();
    }

    public IdeMappingRepository getRepository()
    {
        return getWorkbench().getRepository();
    }

    public SchemaExplorer getSchemaExplorer()
    {
        return getWorkbench().getSchemaExplorer();
    }

    public EditingPane getEditingPane ()
    {
	return getWorkbench().getEditingPane();
    }
}
