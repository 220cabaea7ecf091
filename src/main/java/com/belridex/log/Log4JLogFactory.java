package com.belridex.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * {@link LogFactory} over log4j: each channel logs to the log4j logger of
 * the same name, whose configuration decides levels and appenders.
 */
public class Log4JLogFactory
    implements LogFactory
{
    /**
     * The log4j level of each {@link Log} level, from TRACE up.
     */
    private static final Level[] LEVELS = {
        Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR,
        Level.FATAL,
    };

    public Log getLog (String channel)
    {
        // Each call makes a new wrapper; none is cached here.
        return new Log4JLog (Logger.getLogger (channel));
    }

    /**
     * A channel delegating to a log4j logger.
     */
    private static class Log4JLog
        extends AbstractLog
    {
        private final Logger _logger;

        Log4JLog (Logger logger)
        {
            _logger = logger;
        }

        protected boolean isEnabled (short level)
        {
            // A level outside 1 to 6 throws ArrayIndexOutOfBoundsException here rather than
            // falling back to fatal.
            return _logger.isEnabledFor (LEVELS[level - 1]);
        }

        protected void log (short level, String msg, Throwable t)
        {
            // named so that log4j locates the caller of the Log method
            _logger.log (AbstractLog.class.getName (), LEVELS[level - 1],
                msg, t);
        }
    }
}
