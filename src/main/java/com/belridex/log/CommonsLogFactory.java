package com.belridex.log;

/**
 * {@link LogFactory} over Jakarta Commons Logging: each channel logs to the
 * commons log of the same name.
 */
public class CommonsLogFactory
    implements LogFactory
{
    public Log getLog (String channel)
    {
        // Each call makes a new wrapper; none is cached here.
        return new CommonsLog
            (org.apache.commons.logging.LogFactory.getLog (channel));
    }

    /**
     * A channel delegating to a commons log.
     */
    private static class CommonsLog
        extends AbstractLog
    {
        private final org.apache.commons.logging.Log _log;

        CommonsLog (org.apache.commons.logging.Log log)
        {
            _log = log;
        }

        protected boolean isEnabled (short level)
        {
            // Any value other than TRACE to ERROR is treated as fatal, matching the helpers in
            // AbstractLog.
            switch (level)
            {
                case TRACE:
                    return _log.isTraceEnabled ();
                case DEBUG:
                    return _log.isDebugEnabled ();
                case INFO:
                    return _log.isInfoEnabled ();
                case WARN:
                    return _log.isWarnEnabled ();
                case ERROR:
                    return _log.isErrorEnabled ();
                default:
                    return _log.isFatalEnabled ();
            }
        }

        /**
         * Must use the same mapping as isEnabled, so that a level found enabled is written at that
         * same level.
         */
        protected void log (short level, String msg, Throwable t)
        {
            switch (level)
            {
                case TRACE:
                    _log.trace (msg, t);
                    break;
                case DEBUG:
                    _log.debug (msg, t);
                    break;
                case INFO:
                    _log.info (msg, t);
                    break;
                case WARN:
                    _log.warn (msg, t);
                    break;
                case ERROR:
                    _log.error (msg, t);
                    break;
                default:
                    _log.fatal (msg, t);
            }
        }
    }
}
