package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTextArea;
import com.belridex.log.Log;
import com.belridex.log.LogFactoryImpl;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A scrolling text area that shows log messages at or above its
 * verbosity level; used by {@link LogPanelFactory}.
 */
public class LogPanel
{
    private final JTextArea _text = new XTextArea ();
    private final JComponent _scroll = new XScrollPane (_text);
    /**
     * By default, messages below INFO are not shown.
     */
    private short _verbosity = Log.INFO;

    public LogPanel ()
    {
        _text.setEditable (false);
    }

    public JComponent getComponent ()
    {
        return _scroll;
    }

    /**
     * The lowest level shown, one of the {@link Log} levels.
     */
    public short getVerbosity ()
    {
        return _verbosity;
    }

    public void setVerbosity (short verbosity)
    {
        _verbosity = verbosity;
    }

    public boolean isEnabled (short level)
    {
        // Levels compare as numbers: a message shows when its level is at least the verbosity.
        return level >= _verbosity;
    }

    /**
     * Append the message, with the stack trace of the given throwable if
     * any.
     */
    public void log (short level, String msg, Throwable t)
    {
        // The text is built on the calling thread. Only the append is handed to the event thread,
        // so log may be called from any thread.
        StringWriter buf = new StringWriter ();
        buf.write ("[" + LogFactoryImpl.getLevelName (level) + "] " + msg
            + "\n");
        if (t != null)
            t.printStackTrace (new PrintWriter (buf, true));
        final String text = buf.toString ();
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                _text.append (text);
                // Moving the caret to the end keeps the newest message in view.
                _text.setCaretPosition (_text.getDocument ().getLength ());
            }
        });
    }

    /**
     * Clear the messages shown.
     */
    public void reset ()
    {
        // Queued like the appends, so a reset runs in order after messages already queued.
        SwingUtilities.invokeLater (new Runnable ()
        {
            public void run ()
            {
                _text.setText ("");
            }
        });
    }
}
