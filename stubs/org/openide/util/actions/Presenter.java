// Stand-in of the NetBeans 3 Open API (host not served): actions shown in menus and toolbars.
package org.openide.util.actions;

import java.awt.Component;

import javax.swing.JMenuItem;

/**
 * Gives the component showing an action.
 */
public interface Presenter {

    /**
     * Shown in the main menu.
     */
    interface Menu extends Presenter {

        JMenuItem getMenuPresenter ();
    }

    /**
     * Shown in a popup menu.
     */
    interface Popup extends Presenter {

        JMenuItem getPopupPresenter ();
    }

    /**
     * Shown in a toolbar.
     */
    interface Toolbar extends Presenter {

        Component getToolbarPresenter ();
    }
}
