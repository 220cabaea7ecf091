package com.belridex.ide.util;

import com.belridex.ide.ui.swing.XOptionPane;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Modal message, confirm, option and input dialogs in the manner of
 * JOptionPane's static methods, built from {@link XOptionPane}s.
 */
public class Dialogs
{
    public static void showMessageDialog (Component parent, Object msg)
    {
        // Titles come from the look and feel, so they follow its locale.
        showMessageDialog (parent, msg,
            UIManager.getString ("OptionPane.messageDialogTitle"),
            JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showMessageDialog (Component parent, Object msg,
        String title, int messageType)
    {
        showOptionDialog (parent, msg, title, JOptionPane.DEFAULT_OPTION,
            messageType, null, null, null);
    }

    public static int showConfirmDialog (Component parent, Object msg)
    {
        return showConfirmDialog (parent, msg,
            UIManager.getString ("OptionPane.titleText"),
            JOptionPane.YES_NO_CANCEL_OPTION);
    }

    public static int showConfirmDialog (Component parent, Object msg,
        String title, int optionType)
    {
        return showConfirmDialog (parent, msg, title, optionType,
            JOptionPane.QUESTION_MESSAGE);
    }

    public static int showConfirmDialog (Component parent, Object msg,
        String title, int optionType, int messageType)
    {
        return showOptionDialog (parent, msg, title, optionType, messageType,
            null, null, null);
    }

    /**
     * Returns the index of the chosen option, or the chosen option value
     * when options is null; JOptionPane.CLOSED_OPTION if the dialog was
     * closed.
     */
    public static int showOptionDialog (Component parent, Object msg,
        String title, int optionType, int messageType, Icon icon,
        Object[] options, Object initial)
    {
        JOptionPane pane = new XOptionPane (msg, messageType, optionType,
            icon, options, initial);
        Object value = show (pane, parent, title);
        // Null when the dialog was closed from its window rather than with a button.
        if (value == null)
            return JOptionPane.CLOSED_OPTION;
        // Without custom options, the pane's value is an Integer option constant such as
        // YES_OPTION.
        if (options == null)
            return (value instanceof Integer) ? ((Integer) value).intValue ()
                : JOptionPane.CLOSED_OPTION;
        // With custom options, the value is the chosen option object; its index is returned.
        for (int i = 0; i < options.length; i++)
            if (options[i].equals (value))
                return i;
        return JOptionPane.CLOSED_OPTION;
    }

    public static String showInputDialog (Component parent, Object msg,
        String title, int messageType)
    {
        return (String) showInputDialog (parent, msg, title, messageType,
            null, null, null);
    }

    /**
     * Returns the entered or selected value, or null if cancelled.
     */
    public static Object showInputDialog (Component parent, Object msg,
        String title, int messageType, Icon icon, Object[] selections,
        Object initial)
    {
        JOptionPane pane = new XOptionPane (msg, messageType,
            JOptionPane.OK_CANCEL_OPTION, icon);
        // Null selections give a text field; otherwise the user picks from the selections.
        pane.setWantsInput (true);
        pane.setSelectionValues (selections);
        pane.setInitialSelectionValue (initial);
        show (pane, parent, title);
        Object value = pane.getInputValue ();
        // The input value stays UNINITIALIZED_VALUE when the user cancels or closes the dialog.
        return (value == JOptionPane.UNINITIALIZED_VALUE) ? null : value;
    }

    /**
     * Shows the pane in a modal dialog and returns the pane's value.
     */
    private static Object show (JOptionPane pane, Component parent,
        String title)
    {
        JDialog dialog = pane.createDialog (parent, title);
        pane.selectInitialValue ();
        // Blocks until the user closes the modal dialog.
        dialog.setVisible (true);
        // Releases the dialog's native resources; the pane still holds the result.
        dialog.dispose ();
        return pane.getValue ();
    }
}
