package com.belridex.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Stream that writes each line it is given to a {@link Log} at a fixed
 * level.
 */
public class LogOutputStream
    extends OutputStream
{
    private final Log _log;
    private final short _level;
    private final ByteArrayOutputStream _line = new ByteArrayOutputStream ();

    public LogOutputStream (Log log, int level)
    {
        _log = log;
        _level = (short) level;
    }

    public synchronized void write (int b)
    {
        // A line ends at '\n'; '\r' is dropped, so "\r\n" endings give the same message as "\n".
        if (b == '\n')
            flushLine ();
        else if (b != '\r')
            _line.write (b);
    }

    public synchronized void flush ()
    {
        // Only a pending partial line is logged, so repeated flushes or a close after a newline
        // add no blank message.
        if (_line.size () > 0)
            flushLine ();
    }

    public void close ()
    {
        flush ();
    }

    private void flushLine ()
    {
        AbstractLog.log (_log, _level, _line.toString (), null);
        _line.reset ();
    }
}
