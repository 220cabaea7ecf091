package com.belridex.log;

/**
 * Source of {@link Log}s by channel name.
 */
public interface LogFactory
{
    /**
     * Return the log for the given channel.
     */
    public Log getLog (String channel);
}
