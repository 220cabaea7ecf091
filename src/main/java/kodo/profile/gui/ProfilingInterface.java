package kodo.profile.gui;

import com.belridex.profile.MethodEnterEvent;
import com.belridex.profile.MethodExitEvent;
import com.belridex.profile.MethodInfoImpl;
import com.belridex.profile.ProfilingAgent;
import com.belridex.profile.ProfilingAgentImpl;
import com.belridex.profile.ProfilingEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import serp.util.Localizer;

/**
 * Window showing the events of a profiling agent, refreshed every second:
 * one tab with all events, and one per category with the method calls
 * whose name starts with the category name.
 */
public class ProfilingInterface
    implements com.belridex.profile.ProfilingInterface {

    private static final Localizer _loc = Localizer.forPackage
        (ProfilingInterface.class);

    private ProfilingAgent _agent;
    private JFrame _frame;
    private Timer _timer;
    /**
     * One model per tab, touched only on the event thread.
     */
    private final List _models = new ArrayList ();

    public void setProfilingAgent (ProfilingAgent agent) {
        _agent = agent;
    }

    /**
     * The categories that get a tab of their own.
     */
    public String[] getInitialCategoryNames () {
        // With no names there is only the all-events tab; an override adds one tab per name.
        return new String[0];
    }

    public void init () {
    }

    /**
     * Open the window on the event thread.
     */
    public void run () {
        // Swing components are built and changed on the event dispatch thread.
        SwingUtilities.invokeLater (new Runnable () {
            public void run () {
                open ();
            }
        });
    }

    /**
     * Close the window on the event thread.
     */
    public void close () {
        SwingUtilities.invokeLater (new Runnable () {
            public void run () {
                // Either one is still null if the window was never opened.
                if (_timer != null)
                    _timer.stop ();
                if (_frame != null)
                    _frame.dispose ();
            }
        });
    }

    /**
     * The window, once open.
     */
    public JFrame getFrame () {
        return _frame;
    }

    private void open () {
        JTabbedPane tabs = new JTabbedPane ();
        addTab (tabs, _loc.get ("all-events"), null);
        String[] cats = getInitialCategoryNames ();
        for (int i = 0; i < cats.length; i++)
            addTab (tabs, cats[i], cats[i]);

        _frame = new JFrame (_loc.get ("title"));
        _frame.getContentPane ().add (tabs);
        _frame.setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
        _frame.setSize (800, 500);
        // A Swing timer fires on the event thread, so refresh and the models need no other
        // locking.
        _timer = new Timer (1000, new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                refresh ();
            }
        });
        // Fills the tables once before the first tick.
        refresh ();
        _timer.start ();
        _frame.setVisible (true);
    }

    private void addTab (JTabbedPane tabs, String title, String category) {
        EventTableModel model = new EventTableModel (category);
        _models.add (model);
        tabs.addTab (title, new JScrollPane (new JTable (model)));
    }

    private void refresh () {
        // Events are only read from agents that keep them in memory; with other agents the tables
        // stay empty.
        if (!(_agent instanceof ProfilingAgentImpl))
            return;
        // Every model gets the full array and takes only the events it has not seen yet.
        ProfilingEvent[] events = ((ProfilingAgentImpl) _agent).getEvents ();
        for (int i = 0; i < _models.size (); i++)
            ((EventTableModel) _models.get (i)).setEvents (events);
    }

    /**
     * Rows of events: time, event, duration of method calls in
     * milliseconds on their exit, and execution context.
     */
    private static class EventTableModel
        extends AbstractTableModel {

        private final String _category;
        private final List _rows = new ArrayList ();
        /**
         * Keyed by identity: a method info maps to its latest enter event, and each exit event
         * maps to the enter it closes.
         */
        private final Map _enters = new IdentityHashMap ();
        /**
         * Number of events already taken from the agent's array.
         */
        private int _seen = 0;

        public EventTableModel (String category) {
            _category = category;
        }

        /**
         * Take the events added since the last call.
         */
        public void setEvents (ProfilingEvent[] events) {
            // A shorter array means the agent's events were cleared, so everything starts over.
            if (events.length < _seen) {
                _rows.clear ();
                _enters.clear ();
                _seen = 0;
            }
            // Rows added in this call start at this index.
            int first = _rows.size ();
            for (; _seen < events.length; _seen++) {
                ProfilingEvent event = events[_seen];
                MethodInfoImpl info = null;
                if (event instanceof MethodEnterEvent) {
                    info = ((MethodEnterEvent) event).getMethodInfo ();
                    // A later enter of the same method info replaces the earlier one, so an exit
                    // pairs with the most recent enter.
                    _enters.put (info, event);
                } else if (event instanceof MethodExitEvent) {
                    info = ((MethodExitEvent) event).getMethodInfo ();
                    // An exit without a recorded enter maps to null and shows no duration.
                    _enters.put (event, _enters.get (info));
                }
                // Category tabs keep only enter and exit events whose method name starts with the
                // category; a null category keeps everything.
                if (_category == null || (info != null
                    && String.valueOf (info.getName ()).startsWith (_category)))
                    _rows.add (event);
            }
            // With 3 rows and 2 new matching events, rows 3 to 4 are reported. When nothing
            // matched and no events are left, the whole table is refreshed so cleared rows
            // disappear.
            if (_rows.size () > first)
                fireTableRowsInserted (first, _rows.size () - 1);
            else if (_seen == 0)
                fireTableDataChanged ();
        }

        public int getRowCount () {
            return _rows.size ();
        }

        public int getColumnCount () {
            return 4;
        }

        public String getColumnName (int col) {
            // Column titles come from the localizer keys column-0 to column-3.
            return _loc.get ("column-" + col);
        }

        public Object getValueAt (int row, int col) {
            ProfilingEvent event = (ProfilingEvent) _rows.get (row);
            switch (col) {
                case 0:
                    return new Date (event.getTime ());
                case 1:
                    return event.toString ();
                case 2:
                    // Duration is shown only for exits: an enter at 1000 and an exit at 1250 give
                    // 250.
                    if (!(event instanceof MethodExitEvent))
                        return null;
                    ProfilingEvent enter = (ProfilingEvent) _enters.get
                        (event);
                    return (enter == null) ? null
                        : new Long (event.getTime () - enter.getTime ());
                default:
                    // Column 3, and any higher index, shows the execution context name.
                    return event.getExecutionContextName ();
            }
        }
    }
}
