package com.belridex.log;

/**
 * Base {@link Log} that routes every level to {@link #isEnabled} and
 * {@link #log}.
 */
public abstract class AbstractLog
    implements Log
{
    /**
     * Whether messages of the given level are logged.
     */
    protected abstract boolean isEnabled (short level);

    /**
     * Write the given message; only called for enabled levels.
     */
    protected abstract void log (short level, String msg, Throwable t);

    public boolean isTraceEnabled ()
    {
        return isEnabled (TRACE);
    }

    public boolean isDebugEnabled ()
    {
        return isEnabled (DEBUG);
    }

    public boolean isInfoEnabled ()
    {
        return isEnabled (INFO);
    }

    public boolean isWarnEnabled ()
    {
        return isEnabled (WARN);
    }

    public boolean isErrorEnabled ()
    {
        return isEnabled (ERROR);
    }

    public boolean isFatalEnabled ()
    {
        return isEnabled (FATAL);
    }

    public void trace (Object msg)
    {
        // The one-argument forms pass a null throwable.
        trace (msg, null);
    }

    public void trace (Object msg, Throwable t)
    {
        logIfEnabled (TRACE, msg, t);
    }

    public void debug (Object msg)
    {
        debug (msg, null);
    }

    public void debug (Object msg, Throwable t)
    {
        logIfEnabled (DEBUG, msg, t);
    }

    public void info (Object msg)
    {
        info (msg, null);
    }

    public void info (Object msg, Throwable t)
    {
        logIfEnabled (INFO, msg, t);
    }

    public void warn (Object msg)
    {
        warn (msg, null);
    }

    public void warn (Object msg, Throwable t)
    {
        logIfEnabled (WARN, msg, t);
    }

    public void error (Object msg)
    {
        error (msg, null);
    }

    public void error (Object msg, Throwable t)
    {
        logIfEnabled (ERROR, msg, t);
    }

    public void fatal (Object msg)
    {
        fatal (msg, null);
    }

    public void fatal (Object msg, Throwable t)
    {
        logIfEnabled (FATAL, msg, t);
    }

    /**
     * The check comes first, so String.valueOf and log run only for enabled levels. A null message
     * is written as "null".
     */
    private void logIfEnabled (short level, Object msg, Throwable t)
    {
        if (isEnabled (level))
            log (level, String.valueOf (msg), t);
    }

    /**
     * Send a message of the given level to any log.
     */
    static void log (Log log, short level, String msg, Throwable t)
    {
        // Maps a numeric level onto the matching method of any Log. Values outside TRACE to ERROR
        // go to fatal.
        switch (level)
        {
            case TRACE:
                log.trace (msg, t);
                break;
            case DEBUG:
                log.debug (msg, t);
                break;
            case INFO:
                log.info (msg, t);
                break;
            case WARN:
                log.warn (msg, t);
                break;
            case ERROR:
                log.error (msg, t);
                break;
            default:
                log.fatal (msg, t);
        }
    }

    /**
     * Whether any log has the given level enabled.
     */
    static boolean isEnabled (Log log, short level)
    {
        // Uses the same fallback as the log helper above, so a check and the following write
        // target the same level.
        switch (level)
        {
            case TRACE:
                return log.isTraceEnabled ();
            case DEBUG:
                return log.isDebugEnabled ();
            case INFO:
                return log.isInfoEnabled ();
            case WARN:
                return log.isWarnEnabled ();
            case ERROR:
                return log.isErrorEnabled ();
            default:
                return log.isFatalEnabled ();
        }
    }
}
