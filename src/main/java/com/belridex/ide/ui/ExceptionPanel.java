package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTextArea;
import com.belridex.ide.util.IdeUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import serp.util.Localizer;

/**
 * Panel for listing a set of exceptions.
 */
public class ExceptionPanel extends XPanel
	implements ActionListener
{
	private static final Localizer _loc = Localizer.forPackage (ExceptionPanel.class);

	private static final Color ERROR = IdeUtils.getColor (_loc, "exception-dialog-error");

	private final Throwable[] _errors;
	private final JTextArea _log;

	private final JPanel _details;
	private final JButton _next;
	private final JButton _prev;
	private final CollapsibleTile _tile;

	// the index of the currently displayed error
	private int _index = 0;

	//////////////////////////////////////////////////////////////////////
	// Constructor.
	//////////////////////////////////////////////////////////////////////

	/**
	 * Constructs a new ExceptionPanel for a single exception, using its
	 * message as the panel message.
	 *
	 * @param t Error to include details of.
	 */
	public ExceptionPanel (Throwable t)
	{
		// The message may be null if the throwable has none.
		this (t.getMessage (), new Throwable[] { t });
	}

	/**
	 * Constructs a new ExceptionPanel with a specified message and
	 * an array of exceptions for the details section. 
	 *
	 * @param msg Message text to include at the top of panel data.
	 * @param errors Array of errors to include details of.
	 */
	public ExceptionPanel (String msg, Throwable[] errors)
	{
		this (msg, false, errors);
	}

	/**
	 * Constructs a new ExceptionPanel with a specified message and
	 * an array of exceptions for the details section. If enableQuit
	 * is true, then the quit button is enabled for the dialog showing
	 * the panel.
	 *
	 * @param msg Message text to include at the top of panel data.
	 * @param enableQuit If true then quit button is enabled.
	 * @param errors Array of errors to include details of.
	 */
	public ExceptionPanel (String msg, boolean enableQuit, Throwable[] errors)
	{
		// A null or empty array is kept as is, and refresh then fails on the first element.
		_errors = compactErrors (errors);

		setLayout (new BorderLayout ());
		JPanel messageArea = new XPanel (new BorderLayout ());
		JLabel label = new XLabel (UIManager.getIcon ("OptionPane.errorIcon"));
		label.setBorder (BorderFactory.createEmptyBorder (20, 20, 20, 20));
		messageArea.add (label, BorderLayout.WEST);
		messageArea.setOpaque (false);

		JTextArea area = new XTextArea (msg);
		area.setLineWrap (true);
		area.setEditable (false);
		area.setWrapStyleWord (true);
		// set font from property messageFont if set, otherwise no action
		Font messageFont = UIManager.getFont ("OptionPane.messageFont");
		if (messageFont != null)
		{
			area.setFont (messageFont);
		}
		area.setForeground (ERROR);
		// same background as panel
		area.setBackground (getBackground ());
		JScrollPane scroll = new XScrollPane (area,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
		scroll.setOpaque (false);
		// A fixed size keeps a long message from stretching the dialog; the text scrolls
		// vertically instead.
		forceSize (scroll, 400, 100);
		messageArea.add (scroll, BorderLayout.CENTER);
		add (messageArea, BorderLayout.NORTH);

		// create detail pane with a collapsible tile
		_details = new XPanel (new BorderLayout ());

		_tile = new CollapsibleTile
			(_loc.get ("exception-showdetails"), _details, true);
		// Toggling the tile resizes the window to fit the shown or hidden details.
		_tile.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				resetSize ();
			}
		});

		_log = new XTextArea ();
		_log.setLineWrap (false);
		_log.setEditable (false);
		_log.setWrapStyleWord (false);
		// same background as panel
		_log.setBackground (getBackground ());
		Font font = UIManager.getFont ("List.font");
		if (font != null)
		{
			_log.setFont (font);
		}

		JScrollPane logScroll = new XScrollPane (_log,
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		_details.add (logScroll, BorderLayout.CENTER);

		// add previous-next buttons
		if (_errors.length > 1)
		{
			JPanel buttons = new XPanel (new BorderLayout ());
			_prev = new XButton (_loc.get ("exception-dialog-previous"));
			_prev.setMnemonic (KeyEvent.VK_P);
			_prev.addActionListener (this);
			buttons.add (_prev, BorderLayout.WEST);

			_next = new XButton (_loc.get ("exception-dialog-next"));
			_next.setMnemonic (KeyEvent.VK_N);
			_next.addActionListener (this);
			buttons.add (_next, BorderLayout.EAST);

			_details.add (buttons, BorderLayout.SOUTH);
		}
		else
		{
			_prev = null;
			_next = null;
		}

		_index = 0;
		add (_tile, BorderLayout.CENTER);

		JPanel okCancel = new XPanel ();

		// add quit button if flag to add is true
		if (enableQuit)
		{
			JButton quit = new XButton (_loc.get ("exception-dialog-quit"));
			quit.addActionListener (new ActionListener ()
			{
				public void actionPerformed (ActionEvent e)
				{
					// Quitting ends the whole process with status 123.
					System.exit (123);
				}
			});
			okCancel.add (quit);
		}

		final JButton cont = new XButton
			(_loc.get ("exception-dialog-continue"));

		cont.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				// just exit this window
				((JDialog)SwingUtilities.getAncestorOfClass (JDialog.class,
					ExceptionPanel.this)).dispose ();
			}
		});

		okCancel.add (cont);
		addAncestorListener (new AncestorListener ()
		{
			public void ancestorRemoved (AncestorEvent event)
			{
			}

			public void ancestorMoved (AncestorEvent event)
			{
			}

			public void ancestorAdded (AncestorEvent event)
			{
				// Focus and default-button status can be set only once the panel is in a window
				// with a root pane.
				cont.setSelected (true);
				cont.requestFocus ();
				cont.requestDefaultFocus ();
				// make the continue button the default once the panel is shown
				JRootPane root = SwingUtilities.getRootPane (cont);
				if (root != null)
					root.setDefaultButton (cont);
			}
		});

		add (okCancel, BorderLayout.SOUTH);
		refresh ();
	}

	private Throwable[] compactErrors (Throwable[] errors)
	{
		if (errors == null)
			return errors;
		// Duplicates are found with equals and the first occurrence's order is kept; the list
		// search makes this quadratic in the error count.
		if (errors.length <= 1)
			return errors;

		// drop duplicate errors
		List errorList = new ArrayList ();
		for (int i = 0; i < errors.length; i++)
		{
			if (!errorList.contains (errors[i]))
				errorList.add (errors[i]);
		}
		return (Throwable[])errorList.
			toArray (new Throwable[errorList.size ()]);
	}

	//////////////////////////////////////////////////////////////////////
	// sizing
	//////////////////////////////////////////////////////////////////////

	private void resetSize()
	{
		if (_tile == null)
			return;
		Window window = SwingUtilities.getWindowAncestor (_tile);
		if (window == null)
			return;

		window.getSize ();

		// resize the window to match the tile state
		if (_tile.isCollapsed ())
		{
			// Collapsed is 500 by 170 and expanded 500 by 300, and the title toggles to match.
			forceSize (window, 500, 170);
			_tile.setTitle (_loc.get ("exception-showdetails"));
		}
		else
		{
			forceSize (window, 500, 300);
			_tile.setTitle (_loc.get ("exception-hidedetails"));
		}

		window.pack ();
		window.repaint ();
	}

	/**
	 * Force the size of a component.
	 */
	private static void forceSize (JComponent c, int width, int height)
	{
		Dimension size = new Dimension (width, height);
		c.setMaximumSize (size);
		c.setMinimumSize (size);
		c.setPreferredSize (size);
		c.setSize (size);
		c.repaint ();
	}

	/**
	 * Force the size of a window.
	 */
	private static void forceSize (Window c, int width, int height)
	{
		// Only a JDialog's content pane gets the fixed size; other windows are just packed.
		if (c instanceof JDialog)
			forceSize ((JComponent)((JDialog)c).getContentPane (), width, height);
		if (c != null)
		{
			c.pack ();
			c.repaint ();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// action listener
	//////////////////////////////////////////////////////////////////////

	/**
	 * Shows the current error.
	 */
	private void refresh ()
	{
		Throwable t = _errors[_index];
		StringWriter error = new StringWriter ();
		t.printStackTrace (new PrintWriter (error, true));

		// convert tabs to spaces
		StringBuffer message = new StringBuffer (error.toString ());
		// Each tab becomes two spaces; the loop then steps past the first inserted space, which is
		// not a tab.
		for (int index = 0; index < message.length (); index++)
		{
			if (message.charAt (index) == '\t')
			{
				message.delete (index, index + 1);
				message.insert (index, "  ");
			}
		}

		// set panel text and scroll back to the start
		_log.setText (message.toString ());
		_log.setCaretPosition (0);
		if (_prev != null)
			_prev.setEnabled (_index > 0);
		if (_next != null)
			_next.setEnabled (_index < _errors.length - 1);
	}

	public void actionPerformed (ActionEvent ae)
	{
		// Any source other than the next button is treated as the previous button.
		if (_next != null && ae.getSource ().equals (_next))
		{
			if (_index < (_errors.length - 1))
				_index++;
			else
				return;
		}
		else
		{
			if (_index > 0)
				_index--;
			else
				return;
		}
		refresh ();
	}

	/**
	 * Show an error dialog for the given parent and throwable.
	 */
	public static void showErrorDialog (Component parent, String msg,
		Throwable t)
	{
		// The throwable is expanded into an array before display.
		showErrorDialog (parent, msg, IdeUtils.parseThrowable (t));
	}

	/**
	 * Show an error dialog for the given parent and collection of exceptions.
	 */
	public static void showErrorDialog (Component parent, String msg, Throwable[] errors)
	{
		ExceptionPanel panel = new ExceptionPanel (msg, errors);
		
		showMessageDialog (parent, panel, msg, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Show an error dialog for the given parent and collection of exceptions.
	 */
	public static void showErrorDialog (Component parent, String title, String msg, Throwable[] errors)
	{
		ExceptionPanel panel = new ExceptionPanel (msg, errors);
		
		showMessageDialog (parent, panel, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Brings up an error dialog whose details are an exception panel.
	 *
	 * @param parent Component to use for locating Frame.
	 * @param panel ExceptionPanel to use for dialog display.	
	 * @param title Title for window.
	 */
	private static void showMessageDialog (Component parent,
		ExceptionPanel panel, String title, int type)
	{
		showOptionDialog (parent, panel, title,
			JOptionPane.DEFAULT_OPTION, type, null, null, null);
	}

	/**
	 * Brings up an error dialog whose details are an exception panel.
	 *
	 * @param parent Component to use for locating Frame.
 	 * @param type Message type to be passed to dialog.	
	 * @param msg Message text to include at the top of panel data.
	 * @param title Title for window.
	 * @param errors Errors to pass to ExceptionPanel.
	 */
	public static void showThrowables (Component parent, int type,
		String msg, String title, Throwable[] errors)
	{
		ExceptionPanel panel = new ExceptionPanel (msg, errors);

		showMessageDialog (parent, panel, title, type);
	}

	/**
	 * Create and show a modal JDialog with the given text and
	 * Exception details.
	 *
	 * @param parentComponent determines the Frame in which the dialog is
	 *		displayed; may be null
	 * @param panel ExceptionPanel to be used as the dialog content
	 * @param title the title string for the dialog
	 * @param optionType an int designating the options available on the dialog
	 *		(not used)
	 * @param messageType an int designating the message type (not used)
	 * @param icon an icon for the dialog (not used)
	 * @param options the possible selections of the dialog (not used)
	 * @param initialValue the default selection for the dialog (not used)
	 */
	public static void showOptionDialog (Component parentComponent, ExceptionPanel panel,
		String title, int optionType, int messageType,
		Icon icon, Object[] options, Object initialValue)
	{
		// build the dialog directly, with 'panel' as its content
		Frame frame = null;
		if (parentComponent != null)
		{
			Window window = SwingUtilities.
				getWindowAncestor (parentComponent);
			// Only a Frame ancestor is used as owner; a dialog ancestor yields an unowned dialog.
			if (window instanceof Frame)
				frame = (Frame)window;
		}

		// The dialog is modal, so show blocks until it closes, and the following dispose runs
		// afterwards.
		JDialog dialog = new XDialog (frame, title, true);		
		dialog.setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
		Container content = dialog.getContentPane ();
		content.add (panel);

		dialog.pack ();
		
		// print stacktraces for each error to stderr
		for (int i = 0; panel._errors != null && i < panel._errors.length; i++)
		{
			panel._errors[i].printStackTrace ();
		}

		// Sizes the window for the initially collapsed tile before centering it.
		panel.resetSize ();

		IdeUtils.center (dialog, parentComponent);
		
		dialog.show ();
		dialog.dispose();
	}

	public static void main (String[] args)
	{
		showThrowables (null,
			JOptionPane.ERROR_MESSAGE,
			"This is a test error",
			"This is a test title",
			new Throwable[]
			{
				exception ("Some Exception", 60),
				exception ("Some Other Exception", 100),
				exception ("Some Third Exception", 200)
			});
	}

	/**
	 * Recurses num plus one times before creating the exception, so its stack trace shows that
	 * many extra frames.
	 */
	private static Exception exception (String name, int num)
	{
		if (num < 0)
			return new Exception (name);
		num--;
		return exception (name, num);
	}
}
