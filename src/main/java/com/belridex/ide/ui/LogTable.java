package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XTable;
import com.belridex.log.AbstractLog;
import com.belridex.log.Log;
import com.belridex.log.LogFactory;
import com.belridex.log.LogFactoryImpl;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import serp.util.Localizer;

/**
 * A table listing log messages of level info and above, one row per
 * message with its level and channel. It is the factory of the logs
 * that write to it.
 */
public class LogTable
    extends XTable
    implements LogFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (LogTable.class);

    /**
     * Maps a channel name to its log. It is only touched inside the synchronized getLog.
     */
    private final Map _logs = new HashMap ();

    public LogTable ()
    {
        // The table starts with zero rows. Rows are only added through addRow.
        super (new DefaultTableModel (new Object[]{
            _loc.get ("logtable-level"), _loc.get ("logtable-channel"),
            _loc.get ("logtable-message") }, 0));
        // The message column gets most of the width: 50, 100 and 500 pixels preferred.
        getColumnModel ().getColumn (0).setPreferredWidth (50);
        getColumnModel ().getColumn (1).setPreferredWidth (100);
        getColumnModel ().getColumn (2).setPreferredWidth (500);
    }

    public boolean isCellEditable (int row, int col)
    {
        return false;
    }

    /**
     * Synchronized so callers on different threads asking for the same channel get the same
     * TableLog.
     */
    public synchronized Log getLog (String channel)
    {
        Log log = (Log) _logs.get (channel);
        if (log == null)
        {
            log = new TableLog (channel);
            _logs.put (channel, log);
        }
        return log;
    }

    /**
     * Add a row on the event thread and scroll to it.
     */
    private void addRow (final Object[] row)
    {
        // Logs may write from any thread, so the model is changed only on the event thread.
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                ((DefaultTableModel) getModel ()).addRow (row);
                // The last row is the one this runnable just added, since queued runnables run one
                // at a time in order.
                scrollRectToVisible (getCellRect (getRowCount () - 1, 0,
                    true));
            }
        });
    }

    private class TableLog
        extends AbstractLog
    {
        private final String _channel;

        TableLog (String channel)
        {
            _channel = channel;
        }

        protected boolean isEnabled (short level)
        {
            return level >= INFO;
        }

        protected void log (short level, String msg, Throwable t)
        {
            // The throwable is folded into the text. For example, "load failed" with an
            // IOException becomes "load failed: java.io.IOException: ...". No stack trace is kept.
            if (t != null)
                msg = (msg == null) ? t.toString () : msg + ": " + t;
            addRow (new Object[]{ LogFactoryImpl.getLevelName (level),
                _channel, msg });
        }
    }
}
