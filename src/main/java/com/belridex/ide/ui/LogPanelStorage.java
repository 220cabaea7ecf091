/*
 * Keeps each log's verbosity in Storage under the log's name: it supplies the saved level as the
 * provider, saves every change as the listener, and reset removes all saved levels.
 */
package com.belridex.ide.ui;

import com.belridex.ide.util.Resetable;
import com.belridex.ide.util.Storage;

import java.util.Enumeration;

import serp.util.Localizer;

/**
 * <p>Storage of {@link LogPanel} settings.</p>
 */
 
public class LogPanelStorage
    implements Resetable, LogPanelFactory.VerbosityProvider,
        LogPanelFactory.VerbosityListener
{
    private static final Localizer _loc = Localizer.forPackage
        (LogPanelStorage.class);

    private Storage _sto = Storage.forClass (LogPanelStorage.class);

    public short provideVerbosity (String log)
    {
	// Missing entries yield NO_VERBOSITY, which the factory treats as no saved level.
	return (short)_sto.getIntProperty (log,
	    LogPanelFactory.NO_VERBOSITY);
    }

    public void verbosityChanged (String log, short verbosity)
    {
	_sto.setProperty (log, verbosity);
    }

    public synchronized void reset ()
    {
	Enumeration e = _sto.propertyNames ();
	while (e.hasMoreElements ()) {
	    _sto.removeProperty ((String)e.nextElement ());
	}
    }
}
