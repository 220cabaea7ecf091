package kodo.jdbc.integration.netbeans;

import com.belridex.log.AbstractLog;
import com.belridex.log.Log;
import com.belridex.log.LogFactory;
import com.belridex.log.LogFactoryImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.openide.TopManager;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputWriter;

import serp.util.Localizer;

/**
 * A {@link Log} instance that uses {@link OutputWriter}s to write data.
 */
final class InputOutputLogImpl
    extends AbstractLog
{

    /**
     * Messages for this package, also used for the output tab name and the level separator.
     */
    private static Localizer _loc = Localizer.forPackage
        (InputOutputLogImpl.class);

    private final InputOutput _io;
    private final boolean _out;

    private static LogFactory _factory = null;

    private static final String NAME =
        _loc.get("io-log-name");
    private static final String SEP =
        _loc.get("io-log-sep");

    /**
     * Maps each level name to its level as a Short; isEnabled and isValid look up by name, so a
     * name missing here is rejected.
     */
    private static final Map _levels = new HashMap();

    static
    {
        // Only levels 1 to 6 get names; any other level setting is absent from the map.
        short[] levels = new short[]
        {
            1, 2, 3, 4, 5, 6
        };
        for (int i = 0; i < levels.length; i++)
            _levels.put(LogFactoryImpl.getLevelName(levels[i]),
                new Short(levels[i]));
    }

    static boolean isValid(String level)
    {
        return _levels.get(level) != null;
    }

    static String[] getLogLevels()
    {
        // The order of names follows the HashMap and is not by level.
        return (String[]) _levels.keySet().toArray(new String[0]);
    }

    /**
     * Flush the I/O.
     */
    public static void flushIO(InputOutput io)
    {
        ((PrintWriter) io.getOut()).flush();
        ((PrintWriter) io.getErr()).flush();
    }

    /**
     * Return the InputOutput used to log.
     */
    public static InputOutput getIO()
    {
        return getIO(false);
    }

    /**
     * Return the InputOutput used to log. Optionally reset it's output
     * state.
     */
    public static InputOutput getIO(boolean reset)
    {
        // Passing false reuses an existing output tab of this name, so every log shares one
        // window.
        InputOutput io = TopManager.getDefault().getIO(NAME, false);
        if (reset)
        {
            // A failed reset is ignored, and the tab is still returned with its old output.
            try
            {
                io.getOut().reset();
                io.getErr().reset();
            }
            catch (IOException ioe)
            {
            }
        }
        io.setInputVisible(false);
        io.setFocusTaken(false);
        // Input is hidden and focus is not taken, so selecting the tab does not pull the user away
        // from their work.
        io.select();
        return io;
    }

    /**
     * Returns a {@link LogFactory} implementation that returns instances of
     * this class.
     */
    public static LogFactory getLogFactory()
    {
        // Lazily created without synchronization; two threads racing here may each build a
        // factory, which is harmless since they behave the same.
        if (_factory == null)
        {
            _factory = new LogFactory()
            {
                public Log getLog(String name)
                {
                    // The name is ignored: every log writes to the shared tab's error stream.
                    return new InputOutputLogImpl(getIO(), false);
                }
            };
        }
        return _factory;
    }

    private InputOutputLogImpl(InputOutput io, boolean out)
    {
        _io = io;
        _out = out;
    }

    /**
     * Return the out writer.
     */
    OutputWriter getOut()
    {
        return _io.getOut();
    }

    /**
     * Return the err writer.
     */
    OutputWriter getErr()
    {
        return _io.getErr();
    }

    /**
     * Log the given error message and throwable to the given I/O.
     */
    public static void error(InputOutput io, String msg, Throwable t)
    {
        // Uses the out stream rather than err, unlike logs from the factory.
        new InputOutputLogImpl(io, true).error(msg, t);
    }

    /**
     * Runs later on the event dispatch thread, so callers return before the text is written, and
     * messages keep their posting order.
     */
    protected void log(final short lvl, final String msg, final Throwable t)
    {
        // sync with event dispatch thread
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                doLog(lvl, msg, t);
            }
        });
    }

    /**
     * Log the given info in the event dispatch thread so that all output
     * is in sync.
     */
    private void doLog(short level, String message, Throwable t)
    {
        // Auto-flush is on so each println reaches the output window at once.
        PrintWriter out = new PrintWriter((_out) ? getOut() : getErr(), true);
        out.println(LogFactoryImpl.getLevelName(level) + SEP + message);
        if (t != null)
        {
            out.println(_loc.get("io-log-err", t.getClass().getName()));
            t.printStackTrace(out);
        }
    }

    public boolean isEnabled(short level)
    {
        // The threshold is read on every call, so a settings change applies to the next message; a
        // level name not in the map makes this throw.
        Short s = (Short) _levels.get(KodoSettings.getDefault().
            getLogLevel());
        return level >= s.shortValue();
    }
}
