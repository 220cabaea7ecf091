package com.belridex.log;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link LogFactory} whose logs write to the logs of several factories.
 * Factories may be added and removed while logs are in use.
 */
public class MultiLogFactory
    implements LogFactory
{
    private List _factories = new ArrayList ();

    public MultiLogFactory (LogFactory first, LogFactory second)
    {
        addLogFactory (first);
        addLogFactory (second);
    }

    public synchronized void addLogFactory (LogFactory factory)
    {
        // Null factories are ignored, so either constructor argument may be null.
        if (factory == null)
            return;
        List factories = new ArrayList (_factories);
        factories.add (factory);
        _factories = factories;
    }

    public synchronized boolean removeLogFactory (LogFactory factory)
    {
        List factories = new ArrayList (_factories);
        // List.remove takes out only the first equal entry; a factory added twice stays in once.
        boolean removed = factories.remove (factory);
        _factories = factories;
        return removed;
    }

    public synchronized LogFactory[] getLogFactories ()
    {
        return (LogFactory[]) _factories.toArray
            (new LogFactory[_factories.size ()]);
    }

    public Log getLog (final String channel)
    {
        return new AbstractLog ()
        {
            protected boolean isEnabled (short level)
            {
                // A fresh snapshot on each call, so later adds and removes reach this log, and a
                // factory removed during the loop still gets this call.
                LogFactory[] factories = getLogFactories ();
                // Enabled if any factory's log is enabled at this level; with no factories, never.
                for (int i = 0; i < factories.length; i++)
                    if (isEnabled (factories[i].getLog (channel), level))
                        return true;
                return false;
            }

            protected void log (short level, String msg, Throwable t)
            {
                LogFactory[] factories = getLogFactories ();
                for (int i = 0; i < factories.length; i++)
                    log (factories[i].getLog (channel), level, msg, t);
            }
        };
    }
}
