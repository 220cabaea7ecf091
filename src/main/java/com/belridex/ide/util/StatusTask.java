package com.belridex.ide.util;

/**
 * A running task shown on a {@link Status} line until it is done.
 */
public class StatusTask
{
    private final Status _status;
    private final String _msg;

    /**
     * Only classes in this package can create tasks.
     */
    StatusTask (Status status, String msg)
    {
        _status = status;
        _msg = msg;
    }

    /**
     * The message shown while this task runs.
     */
    public String getMsg ()
    {
        return _msg;
    }

    /**
     * Removes this task from its status line.
     */
    public void done ()
    {
        _status.removeStatusTask (this);
    }
}
