package com.belridex.log;

/**
 * A logging channel with the levels trace, debug, info, warn, error and
 * fatal, in rising order.
 */
public interface Log
{
    /**
     * The levels must stay 1 to 6 in rising order. Other classes index arrays by level - 1, and
     * LogImpl compares levels with >=.
     */
    public static final short TRACE = 1;
    public static final short DEBUG = 2;
    public static final short INFO = 3;
    public static final short WARN = 4;
    public static final short ERROR = 5;
    public static final short FATAL = 6;

    public boolean isTraceEnabled ();

    public boolean isDebugEnabled ();

    public boolean isInfoEnabled ();

    public boolean isWarnEnabled ();

    public boolean isErrorEnabled ();

    public boolean isFatalEnabled ();

    public void trace (Object msg);

    public void trace (Object msg, Throwable t);

    public void debug (Object msg);

    public void debug (Object msg, Throwable t);

    public void info (Object msg);

    public void info (Object msg, Throwable t);

    public void warn (Object msg);

    public void warn (Object msg, Throwable t);

    public void error (Object msg);

    public void error (Object msg, Throwable t);

    public void fatal (Object msg);

    public void fatal (Object msg, Throwable t);
}
