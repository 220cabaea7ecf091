/*
 * Hands out one log per name and shows each in its own tab of a bottom-tabbed pane, creating the
 * panel and tab only when the log is first used. A popup trigger on a tab records the mouse
 * position under _menuLock; the menu actions later look the tab's log up again from that position
 * to reset it, close it or set its verbosity. A VerbosityProvider supplies a starting level when a
 * tab is created, and VerbosityListeners hear every level set through a log. Messages are also
 * forwarded to any sub-logs, whether or not the panel shows them.
 */
package com.belridex.ide.ui;

import org.apache.commons.lang.StringUtils;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XTabbedPane;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Resetable;
import com.belridex.log.AbstractLog;
import com.belridex.log.Log;
import com.belridex.log.LogFactoryImpl;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * A factory for producing log panels.
 *
 */
public class LogPanelFactory
    extends LogFactoryImpl
    implements MouseListener, ChangeListener
{
    private static final Localizer _loc = Localizer.forPackage
        (LogPanelFactory.class);

    /**
     * Returned by a provider to mean no stored level, leaving a new panel at its own default.
     */
    public static final short NO_VERBOSITY = 8888;

    private JPanel _panel;
    private JTabbedPane _tabs;
    /**
     * Log name, after any truncation, to its LogImpl.
     */
    private Map _logs = new HashMap ();
    /**
     * Tab component to the LogImpl that owns it, used to find the log behind a clicked tab.
     */
    private Map _components = new HashMap ();
    private boolean _truncate;
    private Set _listeners = new HashSet ();
    private VerbosityProvider _provider;

    private SMenu _menu;
    private SMenu _clear;
    private SMenu[] _levels;
    /**
     * Guards _menuX and _menuY, the popup position that menu actions resolve back to a log.
     */
    private Object _menuLock = new Integer (0);
    private int _menuX;
    private int _menuY;
    private Color _menuSelected;
    private Color _menuDeselected;
    
    // whether logging is enabled
    private boolean _enabled = true;
    
    // sub logs we are wrapping
    private Log[] _subLogs = null;

    public LogPanelFactory (boolean truncateNames)
    {
	this (truncateNames, null);
    }

    public LogPanelFactory (boolean truncateNames, VerbosityProvider provider)
    {
	_panel = new XPanel (new GridLayout (1, 1));
	_tabs = new XTabbedPane (JTabbedPane.BOTTOM);

	_tabs.addMouseListener (this);
	_tabs.addChangeListener (this);
	_panel.add (_tabs);

	_truncate = truncateNames;
	_provider = provider;
    }

    /**
     * Adds a sublogger - all logs handled by this factory will
     * also be handled by these sublogs.
     */
    public void addSubLog(Log log) {
        // Builds a new array one longer; nothing checks for duplicates, so a log added twice gets
        // every message twice.
        if (_subLogs == null)
            _subLogs = new Log[0];
        
        ArrayList list = new ArrayList(Arrays.asList(_subLogs));
        list.add(log);
        _subLogs = (Log[]) list.toArray( new Log[list.size()]);
    }

    /**
     * Removes the given sublog.
     */
    public boolean removeSubLog(Log log) {
        if (_subLogs == null)
            return false;
        
        // Removes only the first equal entry; the array returns to null when emptied, and false
        // comes back when there were no sub-logs or the log was absent.
        ArrayList list = new ArrayList(Arrays.asList(_subLogs));
        boolean success = list.remove(log);

        if (list.size() == 0)
            _subLogs = null;
        else
            _subLogs = (Log[]) list.toArray( new Log[list.size()]);

        return success;
    }

    public JComponent getComponent ()
    {
	return _panel;
    }

    public void stateChanged (ChangeEvent evt)
    {
	if (_tabs.getSelectedIndex () >= 0) {
	    // Clears any per-tab foreground colour on the newly selected tab, so it reverts to the
	    // default.
	    _tabs.setForegroundAt (_tabs.getSelectedIndex (), null);
	}
    }

    private void clearAll ()
    {
	// Only a provider that is Resetable is cleared, such as LogPanelStorage, which drops every
	// stored level.
	if (_provider instanceof Resetable) {
	    ((Resetable)_provider).reset ();
	}
    }

    private synchronized SMenu getMenu ()
    {
	// The menu is built once; later calls only recolour the level items.
	if (_menu == null) {
	    _menu = new SMenu.Pop ();

	    _menu.addItem (IdeConstants.RESET, new ActionListener () {
		public void actionPerformed (ActionEvent ae)
		{
		    resetFromMenu ();
		}
	    });
	    _menu.addItem (IdeConstants.CLOSE, new ActionListener () {
		public void actionPerformed (ActionEvent ae)
		{
		    closeFromMenu ();
		}
	    });

	    SMenu sub = _menu.get (_loc.get ("logpanel-verbosity-menu"));
	    _levels = new SMenu[6];

	    // Item i sets level i + 1, so the six items cover levels 1 to 6.
	    for (short i = 0; i < _levels.length; i++) {
		final short level = (short)(i + 1);
		_levels[i] = sub.addItem (StringUtils.capitalise
		    (LogFactoryImpl.getLevelName (level)),
		    new ActionListener () {
			public void actionPerformed (ActionEvent ae)
			{
			    verbosityFromMenu (level);
			}
		    });
	    }

	    _menuSelected = IdeUtils.getColor (_loc, "logpanel-selected");
	    // Read from the first item before any recolouring, so it is the default foreground.
	    _menuDeselected = _levels[0].getComponent ().getForeground ();
	}

	LogPanelFactory.LogImpl log;

	synchronized (_menuLock) {
	    log = getLogForCoordinate (_menuX, _menuY);
	}

	for (int i = 0; i < _levels.length; i++) {
	    // Marks the current level of the log under the saved position, e.g. verbosity 3 colours
	    // _levels[2]; a log found by position has a tab, so its panel exists.
	    if (log != null && log.getVerbosity () == i + 1) {
		_levels[i].getComponent ().setForeground (_menuSelected);
	    } else {
		_levels[i].getComponent ().setForeground (_menuDeselected);
	    }
	}

	return _menu;
    }

    private synchronized SMenu getClearMenu ()
    {
	if (_clear == null) {
	    _clear = new SMenu.Pop ();

	    _clear.addItem (_loc.get ("logfactory-clearall"),
		new ActionListener () {
		    public void actionPerformed (ActionEvent ae)
		    {
			clearAll ();
		    }
		});
	}

	return _clear;
    }
    public VerbosityProvider getVerbosityProvider ()
    {
	return _provider;
    }

    public void setVerbosityProvider (VerbosityProvider provider)
    {
	_provider = provider;
    }

    public void setLogVerbosity (String name, short verbosity)
    {
	// The name must be the stored key, truncated if truncation is on, since none is applied here;
	// unknown names are ignored rather than creating a log.
	LogPanelFactory.LogImpl log =
	    (LogPanelFactory.LogImpl)_logs.get (name);

	if (log != null) {
	    log.setVerbosity (verbosity);
	}
    }

    public void addVerbosityListener (VerbosityListener listener)
    {
	_listeners.add (listener);
    }

    public void removeVerbosityListener (VerbosityListener listener)
    {
	_listeners.remove (listener);
    }

    private void fireVerbosityChanged (String log, short level)
    {
	Iterator i = _listeners.iterator ();
	while (i.hasNext ()) {
	    ((VerbosityListener)i.next ()).verbosityChanged (log, level);
	}
    }

    private void verbosityFromMenu (short level)
    {
	synchronized (_menuLock) {
	    // Each menu action resolves the log again from the position saved when the popup was
	    // triggered.
	    LogPanelFactory.LogImpl log = getLogForCoordinate (_menuX, _menuY);
	    if (log != null) {
		log.setVerbosity (level);
	    }
	}
    }

    private void resetFromMenu ()
    {
	synchronized (_menuLock) {
	    LogPanelFactory.LogImpl log = getLogForCoordinate (_menuX, _menuY);
	    if (log != null) {
		log.reset ();
	    }
	}
    }

    private void closeFromMenu ()
    {
	synchronized (_menuLock) {
	    LogPanelFactory.LogImpl log = getLogForCoordinate (_menuX, _menuY);
	    if (log != null) {
		log.close ();
	    }
	}
    }

    private LogPanelFactory.LogImpl getLogForCoordinate (int x, int y)
    {
	synchronized (_tabs) {
	    TabbedPaneUI ui = _tabs.getUI ();
	    // tabForCoordinate gives -1 when the point is on no tab, which yields null here.
	    int index = ui.tabForCoordinate (_tabs, x, y);

	    if (index >= 0) {
		LogPanelFactory.LogImpl log = 
                    (LogPanelFactory.LogImpl) _components.get (_tabs.getComponentAt(index));
		return log;
	    }
	}

	return null;
    }

    public void setEnabled (boolean en)
    {
	_enabled = en;
    }
    
    public boolean getEnabled ()
    {
	return _enabled;
    }

    public Log getLog (String name)
    {
	// With truncation, names that shorten to the same value share one log and tab.
	if (_truncate)
	    name = Strings.getClassName (name);

	LogPanelFactory.LogImpl log;
	synchronized (_logs) {
	    log = (LogPanelFactory.LogImpl)_logs.get (name);

	    if (log == null) {
		// Only the log object is created here; its tab appears when getPanel first runs.
		log = new LogPanelFactory.LogImpl (name);
		_logs.put (name, log);
	    }
	}

	return log;
    }

    public void release ()
    {
	synchronized (_logs) {
	    // Drops every log and tab; logs handed out before still hold their panels but are no
	    // longer found by name.
	    _logs.clear ();
	    _components.clear ();
	    _tabs.removeAll ();
	}
    }

    /**
     * Attributes are not supported: getters return nothing and setters ignore their input.
     */
    public Object getAttribute (String name)
    {
	return null;
    }

    public String[] getAttributeNames ()
    {
	return new String[0];
    }

    public void setAttribute (String name, Object value)
    {
    }

    public void removeAttribute (String name)
    {
    }

    public void mouseEntered (MouseEvent me)
    {
    }

    public void mouseExited (MouseEvent me)
    {
    }

    /**
     * Which mouse event is the popup trigger differs by platform, so all three are checked.
     */
    public void mouseReleased (MouseEvent me)
    {
	handleMouse (me);
    }

    public void mouseClicked (MouseEvent me)
    {
	handleMouse (me);
    }

    public void mousePressed (MouseEvent me)
    {
	handleMouse (me);
    }

    private void handleMouse (final MouseEvent me)
    {
	if (!me.isPopupTrigger ())
	    return;
	
	// Ignores triggers that fall outside every tab.
	if (getLogForCoordinate (me.getX (), me.getY ()) == null)
	    return;

	synchronized (_menuLock) {

	    _menuX = me.getX ();
	    _menuY = me.getY ();

	    // The popup is shown later on the event thread using the saved position, which the menu
	    // actions also read.
	    SwingUtilities.invokeLater (new Runnable () {
		public void run ()
		{
		    getMenu ().getPopup ().show
			(me.getComponent (), _menuX, _menuY);
		}
	    });
	}
    }

    public interface VerbosityListener
    {
	void verbosityChanged (String log, short level);
    }

    public interface VerbosityProvider
    {
	short provideVerbosity (String log);
    }

    /**
     * A named log whose panel and tab are created on first need and dropped again by close.
     */
    private class LogImpl
	extends AbstractLog
    {
	private String _name;
	private LogPanel _panel = null;

	LogImpl (String name)
	{
	    _name = name;
	}

	LogPanel getPanel ()
	{
	    if (_panel == null) {
		_panel = new LogPanel ();
		// Registered before the tab is added so the tab can be mapped back to this log.
		_components.put (_panel.getComponent (), this);

		if (_provider != null) {
		    // The provider is consulted only when the panel is created, not on later level
		    // changes.
		    short def = _provider.provideVerbosity (_name);

		    if (def != LogPanelFactory.NO_VERBOSITY)
			_panel.setVerbosity (def);
		}

		_tabs.add (_name, _panel.getComponent ());
	    }

	    return _panel;
	}

	synchronized void close ()
	{
	    if (_panel != null) {
		_tabs.remove (_panel.getComponent ());
		_components.remove (_panel.getComponent ());
	    }

	    // With the panel cleared, the next log call or level change builds a fresh panel and tab.
	    _panel = null;
	}

	void reset ()
	{
	    if (_panel != null) {
		_panel.reset ();
	    }
	}

	/**
	 * Creates the panel and its tab if there is none yet. Listeners are told after the panel
	 * changes, which is how LogPanelStorage persists the level.
	 */
	void setVerbosity (short level)
	{
	    getPanel ().setVerbosity (level);
	    fireVerbosityChanged (_name, level);
	}

	short getVerbosity ()
	{
	    // Expects the panel to exist; callers here reach it only through a log found by its tab.
	    return _panel.getVerbosity ();
	}
    
    public boolean isEnabled(final short level)
    {
        // Checking this creates the log's tab when the factory is enabled, because isLogEnabled
        // calls getPanel.
        if (isLogEnabled(level))
            return true;
        
        for (int i = 0; (_subLogs != null) && (i < _subLogs.length); i++) {
            // For the six known levels the first sub-log's answer is returned, so later sub-logs
            // are not consulted; other levels fall through to false.
            if (level == Log.TRACE)
                return _subLogs[i].isTraceEnabled();
            else if (level == Log.DEBUG)
                return _subLogs[i].isDebugEnabled();
            else if (level == Log.INFO)
                return _subLogs[i].isInfoEnabled();
            else if (level == Log.WARN)
                return _subLogs[i].isWarnEnabled();
            else if (level == Log.ERROR)
                return _subLogs[i].isErrorEnabled();
            else if (level == Log.FATAL)
                return _subLogs[i].isFatalEnabled();
        }
        
        return false;
    }
    
    private boolean isLogEnabled(final short level)
    {
        if(! _enabled)
            return false;
        
        return getPanel().isEnabled(level);
    }
    
	/**
	 * Sub-logs get every message with a recognised level before the enabled and panel checks, so
	 * they still receive it when the factory is disabled.
	 */
	public void log(final short level, final String msg, final Throwable t)
	{
        // first log with subs
        for (int i = 0; (_subLogs != null) && (i < _subLogs.length); i++) {
            if (level == Log.TRACE) {
                if (t == null)
                    _subLogs[i].trace(msg);
                else
                    _subLogs[i].trace(msg, t);
            } else if (level == Log.DEBUG) {
                if (t == null)
                    _subLogs[i].debug(msg);
                else
                    _subLogs[i].debug(msg, t);
            } else if (level == Log.INFO) {
                if (t == null)
                    _subLogs[i].info(msg);
                else
                    _subLogs[i].info(msg, t);
            } else if (level == Log.WARN) {
                if (t == null)
                    _subLogs[i].warn(msg);
                else
                    _subLogs[i].warn(msg, t);
            } else if (level == Log.ERROR) {
                if (t == null)
                    _subLogs[i].error(msg);
                else
                    _subLogs[i].error(msg, t);
            } else if (level == Log.FATAL) {
                if (t == null)
                    _subLogs[i].fatal(msg);
                else
                    _subLogs[i].fatal(msg, t);
            }
        }
        
        if (!_enabled)
            return;
        
        // Getting the panel here creates the tab on the first logged message while enabled.
        final LogPanel panel = getPanel();
        
        if(panel.isEnabled(level))
		    panel.log(level, msg, t);
	}
    }
}
