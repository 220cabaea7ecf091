package com.belridex.log;

/**
 * {@link LogFactory} whose logs discard everything; the <code>none</code>
 * setting of the log plugin.
 */
public class NoOpLogFactory
    implements LogFactory
{
    /**
     * One shared instance serves every channel, as it holds no state.
     */
    private static final Log NO_OP = new AbstractLog ()
    {
        protected boolean isEnabled (short level)
        {
            return false;
        }

        protected void log (short level, String msg, Throwable t)
        {
        }
    };

    public Log getLog (String channel)
    {
        return NO_OP;
    }
}
