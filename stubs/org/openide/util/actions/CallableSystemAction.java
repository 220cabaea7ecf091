// Stand-in of the NetBeans 3 Open API (host not served): an action shown in menus and toolbars.
package org.openide.util.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JMenuItem;

/**
 * An action run from its menu items and toolbar button.
 */
public abstract class CallableSystemAction extends SystemAction
    implements Presenter.Menu, Presenter.Popup, Presenter.Toolbar {

    public abstract void performAction ();

    public void actionPerformed (ActionEvent ev) {
        performAction ();
    }

    public JMenuItem getMenuPresenter () {
        JMenuItem item = new JMenuItem (getName (), getIcon ());
        item.addActionListener (this);
        return item;
    }

    public JMenuItem getPopupPresenter () {
        JMenuItem item = new JMenuItem (getName ());
        item.addActionListener (this);
        return item;
    }

    public Component getToolbarPresenter () {
        JButton button = new JButton (getIcon ());
        button.setToolTipText (getName ());
        button.addActionListener (this);
        return button;
    }
}
