package com.belridex.ide;

import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.ui.SMenu;
import com.belridex.ide.ui.swing.XFrame;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.ClipboardHelper;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SplashScreen;
import com.belridex.ide.util.Status;
import com.belridex.ide.util.WarningIcon;
import com.belridex.ide.util.WindowManager;
import com.belridex.log.Log;
import com.belridex.log.LogFactoryImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Contains the graphical user-interface used by the Ide.
 */
public final class IdeManager 
    extends WindowAdapter
{
    /**
     * Localized messages for this package; every user-visible and logged string below is looked up
     * here by key.
     */
    private static final Localizer _loc = Localizer.forPackage(
        IdeManager.class);

    /**
     * Severity codes passed to raiseException; getErrorString maps only these two, and any other
     * value is reported as unknown.
     */
    public static final int WARNING = 2;
    public static final int ERROR = 0;

    private final Ide _ide;
    private Log _log;
    private boolean _initialized;
    private boolean _shutdownOnClose = true;

    private JFrame _theFrame;
    private SMenu _menu;
    private Status _status;
    private ErrorLabel _errorLabel;
    private JComponent _toolbars;
    private ClipboardHelper _clipboard = new ClipboardHelper();

    /**
     * Guarded by synchronizing on the set itself. Being a HashSet, it notifies listeners in no
     * fixed order and registers a listener only once.
     */
    private Set _shutdownListeners = new HashSet();

    IdeManager(Ide ide)
    {
        _ide = ide;
        _log = new LogFactoryImpl().getLog(Ide.class.getName());
    }

    /**
     * Returns the Ide managed by this manager.
     */
    public Ide getIde()
    {
        return _ide;
    }

    /**
     * Returns the JFrame that this manager is running in, or null if the
     * manager has not yet been started.
     */
    public JFrame getFrame()
    {
        return _theFrame;
    }

    /**
     * Returns true if the frame has been fully initialized.
     */
    public boolean isInitialized()
    {
        return _initialized;
    }

    /**
     * Returns the menu.
     */
    public SMenu getMenu()
    {
        return _menu;
    }

    /**
     * Add the given toolbar to the frame's toolbar area.
     */
    public void addToolbar(JToolBar toolbar)
    {
        // Requires begin to have run, because _toolbars is created there.
        toolbar.setBorderPainted(true);
        toolbar.setFloatable(false);
        toolbar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        _toolbars.add(toolbar);
        _toolbars.revalidate();
    }

    public void removeToolbar(JToolBar toolbar)
    {
        // Also repacks the frame so the freed toolbar space is reclaimed; requires begin to have
        // run.
        _toolbars.remove(toolbar);
        _toolbars.revalidate();
        _theFrame.pack();
    }

    /**
     * Returns the status part of the status bar.
     */
    public Status getStatus()
    {
        return _status;
    }

    /**
     * Raises an error.
     */
    public void raiseError(String msg)
    {
        // sets the stack trace in case someone wants to know where the
        // error came from
        raiseError(msg, new IdeException(msg));
    }

    /**
     * A null throwable is ignored. An empty or missing message falls back to toString so the
     * dialog is never blank.
     */
    public void raiseError(Throwable t)
    {
        if (t == null)
            return;
        String msg = t.getMessage();
        if (msg == null || msg.length() == 0)
            msg = t.toString();
        raiseError(msg, t);
    }

    public void raiseError(String msg, Throwable t)
    {
        raiseException(ERROR, msg, t);
    }

    /**
     * The dialog is shown before the throwable is logged as a warning. Before begin, getFrame
     * returns null and that is what is passed as the owner.
     */
    public void raiseException(int type, String msg, Throwable t)
    {
        // show the exception
        ExceptionPanel.showThrowables(getFrame(), type, msg, msg, 
            IdeUtils.parseThrowable(t));

        // log the exception
        _log.warn(_loc.get("error-raise", getErrorString(type), t), t);
    }

    /**
     * A null throwable clears the status-bar error label; requires begin to have run.
     */
    public void setError(Throwable t)
    {
        _errorLabel.setError(t);
    }

    /**
     * Unknown types still produce a message, with the number included, e.g. type 1 gives the
     * "error-unknown" text for "1".
     */
    public static final String getErrorString(int type)
    {
        switch (type)
        {
        case ERROR:
            return _loc.get("error-error");
        case WARNING:
            return _loc.get("error-warning");
        default:
            return _loc.get("error-unknown", type + "");
        }
    }

    /**
     * Change the log in use.
     */
    public void setLog(Log log)
    {
        _log = log;
    }

    /**
     * Returns the log in use.
     */
    public Log getLog()
    {
        return _log;
    }

    /**
     * Returns the global clipboard helper.
     */
    public ClipboardHelper getClipboard()
    {
        return _clipboard;
    }

    /**
     * Add a shutdown listener to be notified when the application
     * is closing. Any shutdown listener may cancel the close event
     * by returning false from the {@link ShutdownListener} method.
     */
    public void addShutdownListener(ShutdownListener listener)
    {
        synchronized (_shutdownListeners)
        {
            _shutdownListeners.add(listener);
        }
    }

    /**
     * Remove a shutdown listener.
     */
    public boolean removeShutdownListener(ShutdownListener listener)
    {
        synchronized (_shutdownListeners)
        {
            return _shutdownListeners.remove(listener);
        }
    }

    /**
     * Starts shutdown. The method queries shutdown listeners to
     * see if the shutdown should continue.
     */
    public boolean startShutdown()
    {
        // Shutdown runs in two passes. Any listener can veto in the first pass, which stops at the
        // first false. Only if none vetoes are all listeners told that shutdown started.
        _log.info(_loc.get("shutdown-start"));

        // query whether the application can shutdown
        synchronized (_shutdownListeners)
        {
            boolean cancel = false;
            Iterator itr = _shutdownListeners.iterator();
            while (!cancel && itr.hasNext())
                cancel = !((ShutdownListener) itr.next()).shutdownStarting();
            // On a veto nothing has been torn down, and the caller gets false.
            if (cancel)
                return false;

            // notify listeners that the app is shutting down
            try
            {
                // A RuntimeException from one listener skips the rest of this pass but does not
                // stop the shutdown.
                itr = _shutdownListeners.iterator();
                while (itr.hasNext())
                    ((ShutdownListener) itr.next()).shutdownStarted();
            }
            catch (RuntimeException re)
            {
                _log.error(_loc.get("shutdown-error", re), re);
            }
        }

        // notify modules that the application is shutting down
        _ide.shutdown();

        // force the window to save it location right now
        WindowManager.remember(_theFrame);

        // dispose the frame
        _theFrame.setVisible(false);
        // Disposing the frame leads to windowClosed, which runs shutdownApp and may exit the VM.
        _theFrame.dispose();
        return true;
    }

    /**
     * Set whether the application will exit the virtual machine
     * when the window is closed. True by default.
     */
    public void setShutdownOnClose(boolean shutdownOnClose)
    {
        _shutdownOnClose = shutdownOnClose;
    }

    public boolean getShutdownOnClose()
    {
        return _shutdownOnClose;
    }

    /**
     * Final stage, reached through windowClosed after the frame is disposed. Afterwards getFrame
     * returns null.
     */
    private void shutdownApp()
    {
        _log.info(_loc.get("shutdown-begun"));
        if (_status != null)
            _status.halt();

        // can't shutdown immediately
        try
        {
            // Half-second pause after halting the status bar; an interrupt only shortens it.
            Thread.currentThread().sleep(500);
        }
        catch (InterruptedException ie)
        {
        }

        // Detached first so that no further window events reach this manager.
        _theFrame.removeWindowListener(this);
        _theFrame = null;

        _log.info(_loc.get("shutdown-finish"));
        // Exits with status 0 only when shutdownOnClose is set, which is the default.
        if (getShutdownOnClose())
            System.exit(0);
    }

    // WindowListener implementation

    public void windowClosing(WindowEvent we)
    {
        // get the module to shutdown
        startShutdown();
    }

    /**
     * Only a closed frame triggers the final cleanup; closing requests go through windowClosing
     * and can be vetoed.
     */
    public void windowClosed(WindowEvent we)
    {
        shutdownApp();
    }

    /**
     * Initializes the manager, builds the user interface, and displays it.
     */
    void begin(Options opts, String[] args)
    {
        // Platform hooks are registered before the look and feel is set. This lets platform system
        // properties take effect first.
        handlePlatform();

        try
        {
            // Any exception raised while reading the configuration or setting the look and feel
            // aborts begin as an IdeException.
            String ui = _ide.getConfig().getLookAndFeel();
            setLookAndFeel(ui);
        }
        catch (Exception e)
        {
            throw new IdeException(_loc.get("manager-ui", e), e);
        }

        // preinitialize the application
        _ide.preinitialize(opts, args);
        
        // show splash screen
        SplashScreen splash = new SplashScreen(_ide.getSplashScreen(), 
            _loc.get("splash-begin", _ide.getName()));
        splash.show();

        // create the frame
        _theFrame = new XFrame(_ide.getName());
        // Closing must not dispose the frame directly. windowClosing routes it through
        // startShutdown so listeners can veto.
        _theFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        if (_ide.getFrameIcon() != null)
            _theFrame.setIconImage(_ide.getFrameIcon().getImage());
        _theFrame.addWindowListener(this);

        // show the frame at the last location, if any
        Rectangle bounds = IdeUtils.getScreenBounds();
        // Bounds are remembered per Ide class name. The defaults are the screen origin and the
        // Ide's default size.
        WindowManager.restore(_ide.getClass().getName(), _theFrame,
            new Point(bounds.x, bounds.y), _ide.getDefaultFrameSize());

        // create the menu
        _menu = new SMenu.Bar();
        _theFrame.setJMenuBar(_menu.getMenuBar());
        _menu.get(IdeConstants.FILE, 70);

        // FlowLayout reports a single-row preferred size. This override lays out first and
        // measures the real bounds, so wrapped toolbars get their full height. For example,
        // children at (5,5,300,30) and (5,40,300,30) give 305 x 70.
        _toolbars = new XPanel(new FlowLayout(FlowLayout.LEFT)
        {
            // Minimum equals preferred so the toolbar area never shrinks below its wrapped rows.
            public Dimension minimumLayoutSize(Container target)
            {
                return preferredLayoutSize(target);
            }

            public Dimension preferredLayoutSize(Container target)
            {
                layoutContainer(target);
                Component[] comps = target.getComponents();
                int height = 0;
                int width = 0;
                for (int i = 0; i < comps.length; i++)
                {
                    Rectangle rect = comps[i].getBounds();
                    height = Math.max(height, rect.y + rect.height);
                    width = Math.max(width, rect.x + rect.width);
                }
                Dimension dimsize = new Dimension(width, height);
                return dimsize;
            }
        });

        // create the status bar
        _status = new Status();

        // get the content panel
        JComponent content = _ide.newContentContainer();

        // layout the content
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;

        // toolbars first
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        _theFrame.getContentPane().add(_toolbars, BorderLayout.NORTH);

        // then content
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        _theFrame.getContentPane().add(content, BorderLayout.CENTER);
        gbc.gridy++;

        // finally the status part
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Status and error label split the bottom bar into two equal halves.
        JPanel infoPanel = new XPanel(new GridLayout(1, 2));
        infoPanel.add(_status.getComponent());
        _errorLabel = new ErrorLabel(this);
        infoPanel.add(_errorLabel);

        _theFrame.getContentPane().add(infoPanel, BorderLayout.SOUTH);
        _status.start();

        // initialize the application
        splash.update(_loc.get("splash-module"), 40);
        // If initialization fails, the error is shown and shutdown starts. _initialized then stays
        // false, no exit item is added and the frame is never shown.
        try
        {
            _ide.initialize(content, splash);
        }
        catch (Throwable t)
        {
            raiseException(ERROR, _loc.get("startup-error"), t);
            splash.close();
            startShutdown();
            return;
        }
        _initialized = true;

        // add the exit item
        _menu.get(IdeConstants.FILE).addItem(_loc.get("manager-exit"),
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    startShutdown();
                }
            });

        // show the frame
        try
        {
            // The splash is held at full progress for half a second before it closes.
            splash.update(_loc.get("splash-frame"), 100);
            Thread.currentThread().sleep(500);
        }
        catch (InterruptedException e)
        {
        }

        splash.close();
        _theFrame.show();
    }

    /**
     * A helper method to handle crashes in the UIManager caused by using one 
     * UI on a different platform than that for which it was intended. For
     * example, trying to start the {@link WindowsLookAndFeel} from a Solaris
     * environment.
     */
    public static void setLookAndFeel(String ui)
    {
        // Failures of any kind are printed and swallowed, so the previous look and feel stays in
        // effect.
        try
        {
            // work around the WindowsLookAndFeel not working on 
            // non-windows systems
            String oldOS = null;
            String oldVersion = null;
            // WindowsLookAndFeel checks the OS properties. On other systems they are temporarily
            // set to a Windows value and restored in the finally block.
            if (ui != null && ui.endsWith("WindowsLookAndFeel"))
            {
                oldOS = System.getProperty("os.name");
                oldVersion = System.getProperty("os.version");
                if (oldOS != null && oldOS.toLowerCase().indexOf("windows")
                    != -1)
                {
                    // Already on Windows: nothing is overridden, so nothing is restored.
                    oldOS = null;
                    oldVersion = null;
                }
                else
                {
                    System.setProperty("os.name", "Windows");
                    System.setProperty("os.version", "2000");
                }
            }

            // attempt to set the look and feel argument
            try
            {
                UIManager.setLookAndFeel(ui);                
            }
            finally
            {
                if (oldOS != null)
                    System.setProperty("os.name", oldOS);
                if (oldVersion != null)
                    System.setProperty("os.version", oldVersion);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * If this is the mac platform, register event listeners on the mac
     * event manager.
     */
    private void handlePlatform()
    {
        IdePlatform.registerAdapter(new IdePlatformAdapter()
        {
            public String getDisplayName()
            {
                return _ide.getName();
            }

            // The platform quit request uses the same vetoable path as the window close box and
            // the exit menu item.
            public boolean handleQuit()
            {
                return startShutdown();
            }

            public void handleAbout()
            {
            }
        }, _log);
    }

    /**
     * Status-bar label showing the latest error. Double-clicking it reopens the full error dialog.
     */
    public static class ErrorLabel
        extends XLabel
    {
        Throwable _error;
        final IdeManager manager;

        public ErrorLabel(IdeManager manager)
        {
            this.manager = manager;
            _error = null;
            setForeground(Color.red);
            setBorder(BorderFactory.createLoweredBevelBorder());
            addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    super.mouseClicked(e);
                    // Clicks are ignored while no error is set.
                    if (_error == null)
                        return;
                    if (e.getClickCount() >= 2)
                        manager.raiseError(_error.getMessage(), _error);
                }
            });
        }

        public void setError(Throwable e)
        {
            _error = e;
            // A null error clears both the text and the icon.
            if (_error == null)
            {
                setText("");
                setIcon(null);
            }
            else
            {
                setIcon(new WarningIcon());
                String msg = _error.getMessage();
                // A missing or empty message falls back to toString, as in raiseError.
                if (msg == null || msg.length() == 0)
                    msg = _error.toString();
                setText(msg);
            }
            repaint();
        }
    }
}
