package com.belridex.ide.util;

import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import serp.util.Localizer;

/**
 * This class is the status line found at the bottom of 
 * most windows. It will show messages that may be 
 * persistant or executing, which if needed can display
 * visual feedback on the executing transactions.
 */
public class Status extends Thread 
{
	private static final Localizer _loc = 
		Localizer.forPackage (Status.class);

	/**
	 * Poll interval of the run loop, in milliseconds.
	 */
	private static final long ACTIVE  = 500;
	private static final long PASSIVE = 500; 

	/**
	 * A single space rather than an empty string keeps the label's height when no message is
	 * shown.
	 */
	private static final String EMPTY = " ";
	private boolean _run = false;

	// GUI elements;
	private JPanel 		_statusPane;
	private JLabel 		_status;	
	private Color		_active  = IdeUtils.getColor (_loc, "status-active");
	private Color		_passive;	

	private List	_tasks = new ArrayList ();
	private int _last = 0;
	private StatusTask _task = null;

	public Status ()
	{
		// Daemon, so a running status thread does not keep the JVM alive.
		setDaemon (true);
		setPriority (Thread.MIN_PRIORITY);

		GridBagConstraints gbc = new GridBagConstraints ();

		gbc.gridx = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		_statusPane = new XPanel ();
		_statusPane.setLayout (new GridBagLayout ());

		_status = new XLabel(EMPTY);
		Font font = _status.getFont ();
		// The status text uses a font one point smaller than the label default.
		font = font.deriveFont (font.getSize() - 1f);

		_status.setFont (font);
		_status.setBorder (BorderFactory.createLoweredBevelBorder ());
		_statusPane.add (_status, gbc);

		_passive = _status.getForeground ();
	}

	/** 
	 * Call this method once to get the component that was created,
	 * this can then be added to the frame. 
	 */
	public JComponent getComponent ()
	{
		return _statusPane;
	}

	/**
	 * Tasks are shown in the order they are added; only the oldest one still present is displayed.
	 */
	public StatusTask addTask (String msg)
	{
		StatusTask t = new StatusTask (this, msg);
		synchronized (_tasks)
		{
			_tasks.add (t);
		}
		return t;
	}

	synchronized void removeStatusTask (StatusTask t)
	{
		synchronized (_tasks)
		{
			_tasks.remove(t);
		}
	}


	/**
	 * Halts the updating of the Status.
	 */
	public void halt ()
	{
		_run = false;
		interrupt ();
	}

	public void run ()
	{
		// Guards against run being entered a second time while the thread is already active.
		if (_run)
			throw new IllegalStateException ();

		_run = true;

		while (_run)
		{
			// Interrupting the thread, as halt does, ends it while it is waiting here.
			try { Thread.sleep (ACTIVE); }
			catch (InterruptedException ie) { return; }

			// get message
			boolean update = false;
			boolean active = false;
			String toChange = null;
			synchronized (_tasks)
			{
				int tasks = _tasks.size();
				if (tasks > 0)
				{
					// get first task
					StatusTask task = (StatusTask) _tasks.get(0);
					// The label is refreshed only when the head task changes, so a task whose
					// message changes later is not redisplayed.
					if (_task != task)
					{
						active = true;
						update = true;
						toChange = task.getMsg();
						_task = task;
					}
					// _last remembers that tasks existed so the label is blanked once the list
					// empties.
					_last = tasks;
				}
				else if (tasks == 0 && _last != 0)
				{
					// Here active stays false, so the blank text is drawn in the passive color.
					update = true;
					toChange = EMPTY;
					_last = 0;
				}
			}

			if (update)
			{
				try
				{
					final String label = toChange;
					final boolean isActive = active;
					// The label is changed only on the event dispatch thread; waiting for it keeps
					// polls from overlapping with updates.
					SwingUtilities.invokeAndWait (new Runnable ()
					{
						public void run ()
						{
							update (label, isActive);
						}
					});
				}
				catch (Exception ie)
				{
					// An interrupt or a failure in the update stops the polling thread for good.
					break;
				}
			}
		}
	}

	private void update (String msg, boolean active)
	{
		if (active)
			_status.setForeground (_active);
		else
			_status.setForeground (_passive);
			
		_status.setText (msg);
		_status.repaint ();
	}					
}
