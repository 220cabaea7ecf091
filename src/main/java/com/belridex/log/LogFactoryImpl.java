package com.belridex.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Default {@link LogFactory}: one log per channel, each with its own
 * level, writing to standard error or a file.
 */
public class LogFactoryImpl
    implements LogFactory
{
    /**
     * Indexed by level - 1, so the order must match the Log constants.
     */
    private static final String[] LEVELS = {
        "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL",
    };

    private final Map _logs = new HashMap ();
    private short _defaultLevel = Log.INFO;
    private PrintStream _out = System.err;

    /**
     * Return the name of the given level, such as <code>INFO</code>.
     */
    public static String getLevelName (short level)
    {
        // Levels out of range are shown as their number, so 9 gives "9".
        if (level < Log.TRACE || level > Log.FATAL)
            return String.valueOf (level);
        return LEVELS[level - 1];
    }

    /**
     * Return the level of the given name, ignoring case.
     */
    public static short getLevel (String name)
    {
        // Surrounding whitespace is ignored, so " warn " gives 4. A null name fails on trim; an
        // unknown name throws with the name as message.
        for (int i = 0; i < LEVELS.length; i++)
            if (LEVELS[i].equalsIgnoreCase (name.trim ()))
                return (short) (i + 1);
        throw new IllegalArgumentException (name);
    }

    /**
     * The level of new channels, by name.
     */
    public void setDefaultLevel (String level)
    {
        // Only affects channels created after this call. Existing logs keep their level.
        _defaultLevel = getLevel (level);
    }

    public String getDefaultLevel ()
    {
        return getLevelName (_defaultLevel);
    }

    /**
     * Where to write: <code>stdout</code>, <code>stderr</code> or a file
     * name to append to.
     */
    public void setFile (String file)
        throws IOException
    {
        // Logs read _out at each write, so all channels switch at once. A file is opened for
        // appending, with autoflush on.
        if ("stdout".equals (file))
            _out = System.out;
        else if ("stderr".equals (file))
            _out = System.err;
        else
            _out = new PrintStream (new FileOutputStream (file, true), true);
    }

    public Log getLog (String channel)
    {
        // The lookup and the insert share one lock, so concurrent callers for the same channel get
        // the same log.
        synchronized (_logs)
        {
            LogImpl log = (LogImpl) _logs.get (channel);
            if (log == null)
            {
                log = newLogImpl ();
                // These fields are set here rather than in the constructor, so an override of
                // newLogImpl only needs to construct the object.
                log._channel = channel;
                log._factory = this;
                log._level = _defaultLevel;
                _logs.put (channel, log);
            }
            return log;
        }
    }

    /**
     * Create a new, unconfigured log; subclasses may return their own kind.
     */
    protected LogImpl newLogImpl ()
    {
        return new LogImpl ();
    }

    /**
     * The log of one channel.
     */
    public static class LogImpl
        extends AbstractLog
    {
        private String _channel;
        private LogFactoryImpl _factory;
        private short _level = Log.INFO;

        public String getChannel ()
        {
            return _channel;
        }

        public short getLevel ()
        {
            return _level;
        }

        /**
         * Log messages of the given level and above.
         */
        public void setLevel (short level)
        {
            _level = level;
        }

        protected boolean isEnabled (short level)
        {
            // Compares numbers, so setLevel(WARN) lets WARN, ERROR and FATAL through.
            return level >= _level;
        }

        protected void log (short level, String msg, Throwable t)
        {
            // A LogImpl not made through getLog has no factory and writes to standard error.
            PrintStream out = (_factory == null) ? System.err : _factory._out;
            // Locking the stream keeps a message and its stack trace together among threads that
            // write through here.
            synchronized (out)
            {
                out.println (_channel + "  " + getLevelName (level) + "  ["
                    + Thread.currentThread ().getName () + "] " + msg);
                if (t != null)
                    t.printStackTrace (out);
            }
        }
    }
}
