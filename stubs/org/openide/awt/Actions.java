// Stand-in of the NetBeans 3 Open API (host not served): menu helpers.
package org.openide.awt;

import javax.swing.AbstractButton;

/**
 * Helpers for menu items.
 */
public class Actions {

    /**
     * Set the text of the button; an '&amp;' in it marks the mnemonic,
     * which is used only if asked for.
     */
    public static void setMenuText (AbstractButton item, String text,
        boolean useMnemonic) {
        int i = text.indexOf ('&');
        if (i < 0 || i == text.length () - 1) {
            item.setText (text);
            return;
        }
        item.setText (text.substring (0, i) + text.substring (i + 1));
        if (useMnemonic)
            item.setMnemonic (text.charAt (i + 1));
    }
}
