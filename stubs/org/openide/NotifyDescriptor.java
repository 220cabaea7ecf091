// Stand-in of the NetBeans 3 Open API (host not served): a message for a dialog.
package org.openide;

import javax.swing.JOptionPane;

/**
 * A message, with the option buttons to show for it.
 */
public class NotifyDescriptor {

    public static final int DEFAULT_OPTION = JOptionPane.DEFAULT_OPTION;
    public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;
    public static final Object YES_OPTION = new Integer (JOptionPane.YES_OPTION);
    public static final Object OK_OPTION = new Integer (JOptionPane.OK_OPTION);

    private final Object _message;
    private final int _optionType;

    public NotifyDescriptor (Object message, int optionType) {
        _message = message;
        _optionType = optionType;
    }

    public Object getMessage () {
        return _message;
    }

    public int getOptionType () {
        return _optionType;
    }

    /**
     * A plain message with an OK button.
     */
    public static class Message extends NotifyDescriptor {

        public Message (Object message) {
            super (message, DEFAULT_OPTION);
        }
    }

    /**
     * A question to confirm.
     */
    public static class Confirmation extends NotifyDescriptor {

        public Confirmation (Object message, int optionType) {
            super (message, optionType);
        }
    }
}
