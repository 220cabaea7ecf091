package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XProgressBar;
import com.belridex.ide.util.IdeUtils;
import com.belridex.log.AbstractLog;
import com.belridex.log.Log;
import com.belridex.log.LogFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A non-modal dialog showing the progress of a task, with a note line
 * and a cancel button. As a log factory, it shows info messages of its
 * logs as the note.
 */
public class ProgressDialog
    extends XDialog
    implements LogFactory
{
    private final JLabel _note;
    private final JProgressBar _bar;
    /**
     * Set by the cancel button. Nothing resets it.
     */
    private boolean _canceled = false;
    /**
     * Lets close win over a popup timer that is still pending.
     */
    private boolean _closed = false;
    /**
     * With the default 500 ms, a task that closes within half a second never shows the dialog.
     */
    private int _millisToPopup = 500;

    public ProgressDialog (Frame owner, String message, String note,
        int min, int max)
    {
        // false makes the dialog non-modal, so the caller keeps control and drives the progress.
        super (owner, message, false);
        _note = new XLabel (note);
        _bar = new XProgressBar (min, max);
        // The fixed 300 by 20 preferred size sets the bar's width, and pack sizes the dialog
        // around it.
        _bar.setPreferredSize (new Dimension (300, 20));
        JButton cancel = new XButton (IdeConstants.CANCEL);
        cancel.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent ae)
            {
                _canceled = true;
            }
        });

        // Three rows (message, bar, note) with 5 pixels between them.
        JPanel center = new XPanel (new GridLayout (3, 1, 0, 5));
        center.add (new XLabel (message));
        center.add (_bar);
        center.add (_note);
        JPanel buttons = new XPanel (new FlowLayout (FlowLayout.RIGHT));
        buttons.add (cancel);
        JPanel content = new XPanel (new BorderLayout ());
        content.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
        content.add (center, BorderLayout.CENTER);
        content.add (buttons, BorderLayout.SOUTH);
        setContentPane (content);
        // pack sizes the dialog to its content, so it must run after setContentPane and before
        // centring.
        pack ();
        IdeUtils.center (this, owner);
    }

    /**
     * Set how long {@link #show} waits before the dialog appears.
     */
    public void setMillisToPopup (int millis)
    {
        _millisToPopup = millis;
    }

    /**
     * Show the dialog after the popup delay, unless it is closed first.
     */
    public void show ()
    {
        // A zero or negative delay shows the dialog at once, with no timer.
        if (_millisToPopup <= 0)
        {
            super.show ();
            return;
        }
        // A Swing Timer fires on the event thread. ProgressDialog.super.show is called because
        // this show is overridden; calling it would only start another timer.
        Timer timer = new Timer (_millisToPopup, new ActionListener ()
        {
            public void actionPerformed (ActionEvent ae)
            {
                // If close ran before the delay ended, the dialog stays hidden.
                if (!_closed)
                    ProgressDialog.super.show ();
            }
        });
        // One-shot: the dialog is shown at most once per call to show.
        timer.setRepeats (false);
        timer.start ();
    }

    public int getMaximum ()
    {
        return _bar.getMaximum ();
    }

    public void setMaximum (int max)
    {
        _bar.setMaximum (max);
    }

    public int getProgress ()
    {
        return _bar.getValue ();
    }

    public void setProgress (int progress)
    {
        _bar.setValue (progress);
    }

    public void setNote (String note)
    {
        _note.setText (note);
    }

    /**
     * Return true once the user has pressed cancel.
     */
    public boolean isCanceled ()
    {
        return _canceled;
    }

    /**
     * Hide and dispose the dialog.
     */
    public void close ()
    {
        _closed = true;
        dispose ();
    }

    public Log getLog (String channel)
    {
        // Each call makes a new log, but all of them write to the same note line.
        return new AbstractLog ()
        {
            protected boolean isEnabled (short level)
            {
                return level >= INFO;
            }

            protected void log (short level, String msg, Throwable t)
            {
                // A later message replaces the earlier note. Any throwable is not shown.
                setNote (msg);
            }
        };
    }
}
