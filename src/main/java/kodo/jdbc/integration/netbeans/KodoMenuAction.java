/*
 * Builds a NetBeans submenu, popup submenu and toolbar that group the Kodo enhancer and
 * mapping-tool actions. The fixed _actions array feeds all three presenters. Each one walks the
 * array in order, turns a null entry into a separator and adds only those actions that offer the
 * matching presenter interface. The action is enabled for nodes the superclass accepts and for
 * nodes that carry a MappingDataObject cookie.
 */
package kodo.jdbc.integration.netbeans;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import org.openide.awt.Actions;
import org.openide.awt.JMenuPlus;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.Presenter;
import org.openide.util.actions.SystemAction;
import org.openide.windows.InputOutput;

import serp.util.Localizer;

/**
 * A menu of Kodo actions.
 *
 * @nojavadoc
 */
public class KodoMenuAction extends AbstractAction implements Presenter.Menu,
    Presenter.Toolbar, Presenter.Popup {

    /**
     * Messages come from the package's localized resources. The Class object is resolved once
     * through classForName and cached in kodoMenuActionClass, and later reads reuse the cached
     * value.
     */
    private static Localizer _loc = Localizer.forPackage
	((KodoMenuAction.kodoMenuActionClass == null) ?
	    (kodoMenuActionClass = classForName
		("kodo.jdbc.integration.netbeans.KodoMenuAction"))
	    : KodoMenuAction.kodoMenuActionClass);

    private static final String NAME =
	_loc.get("menu-action-name");

    /**
     * The order here is the display order: the enhancer, a separator (the null entry), then the
     * refresh, drop and build-schema mapping actions. SystemAction.get returns the shared instance
     * of each class, so every presenter built from this array reuses the same action objects.
     */
    private static final SystemAction[] _actions = new SystemAction[]
    {
	SystemAction.get ((KodoMenuAction.enhancerActionClass == null) ?
	    (enhancerActionClass = classForName
		("kodo.jdbc.integration.netbeans.EnhancerAction"))
	    : KodoMenuAction.enhancerActionClass),
	null,
	SystemAction.get ((KodoMenuAction.refreshActionClass == null) ?
	    (refreshActionClass = classForName
		("kodo.jdbc.integration.netbeans.MappingToolAction$Refresh"))
	    : KodoMenuAction.refreshActionClass),
	SystemAction.get ((KodoMenuAction.dropActionClass == null) ?
	    (dropActionClass = classForName
		("kodo.jdbc.integration.netbeans.MappingToolAction$Drop"))
	    : KodoMenuAction.dropActionClass),
	SystemAction.get ((KodoMenuAction.buildSchemaActionClass == null) ?
	    (buildSchemaActionClass = classForName
		("kodo.jdbc.integration.netbeans.MappingToolAction$BuildSchema"))
	    : KodoMenuAction.buildSchemaActionClass),
    };

    public KodoMenuAction() {
        // The display name and the icon are both read from localized keys.
        super(_loc.get("menu-action-name"), _loc.get("menu-action-icon"));
    }

    public org.openide.util.HelpCtx getHelpCtx() {
	return HelpCtx.DEFAULT_HELP;
    }

    protected String getStartString ()
    {
	throw new AbstractMethodError ();
    }

    protected boolean enableClasses() {
	return false;
    }
    
    protected boolean enableNode(Node node) {
        if ( super.enableNode(node) )
			return true;
        
        // A node also enables the action when it exposes a MappingDataObject cookie. That cookie
        // class is looked up by name on first use and cached in a static field.
        if ( node.getCookie ((mappingDataObjectClass == null) ?
	    (mappingDataObjectClass = classForName
		("kodo.jdbc.integration.netbeans.MappingDataObject"))
	    : mappingDataObjectClass) != null )
        	return true;
        return false;
    }
    
    protected void handleNodes (Node[] nodes, InputOutput io)
    {
	throw new AbstractMethodError ();
    }

    /**
     * Retrieves a menu presenter for this object.
     */    
    public JMenuItem getMenuPresenter() {
        return createMenu (true);
    }
    
    /**
     * Retrieves a popup presenter for this object.
     */    
    public JMenuItem getPopupPresenter() {
        return createMenu (false);
    }

    /**
     * Returns either a menu or popup menu.
     *
     * @param menu true if it should be a menu, false if it should be a
     *        popup
     */
    private JMenuItem createMenu (boolean menu)
    {
        JMenu theMenu = new JMenuPlus();
        theMenu.setName (getName());

        // Only the main-menu variant processes a mnemonic from the name and gets an icon. Popup
        // text is set without mnemonic handling and without an icon.
        if (menu ) {
            Actions.setMenuText(theMenu, getName(), true);
            theMenu.setIcon(getIcon());
        }
        else
            Actions.setMenuText(theMenu, getName(), false);

        // A separator is added for every null entry, even when a neighbouring action is skipped
        // for lacking the needed presenter interface. A skipped action can therefore leave two
        // separators side by side.
        for (int i = 0; i < _actions.length; i++) {
            if (_actions[i] == null) {
                theMenu.addSeparator();
            } else {
                if (menu && _actions[i] instanceof Presenter.Menu)
                    theMenu.add(((Presenter.Menu)_actions[i]).getMenuPresenter());
                else if (! menu && _actions[i] instanceof Presenter.Popup)
                    theMenu.add(((Presenter.Popup)_actions[i]).getPopupPresenter());
            }
        }

	return theMenu;
    }

    /**
     * Return a toolbar representation of this menu.
     */
    public Component getToolbarPresenter() {
        // Mirrors createMenu over the same array, adding each action's own toolbar component.
        // Actions without Presenter.Toolbar are left out, but separators are still added.
        JToolBar toolbar = new JToolBar();
        toolbar.setName(getName());
        for (int i=0; i < _actions.length; ++i) {
            if ( _actions[i] == null ) {
                toolbar.addSeparator();
            } else {
                if ( _actions[i] instanceof Presenter.Toolbar )
                    toolbar.add(((Presenter.Toolbar)_actions[i]).getToolbarPresenter());
            }
        }
        return toolbar;
    }

    static Class kodoMenuActionClass;
    static Class enhancerActionClass;
    static Class refreshActionClass;
    static Class dropActionClass;
    static Class buildSchemaActionClass;
    static Class mappingDataObjectClass;

    /**
     * Shared by the lazy lookups above. A missing class becomes NoClassDefFoundError carrying the
     * original message, so callers in field initializers need no checked-exception handling.
     */
    static Class classForName (String className) {
        try {
            return Class.forName (className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage ());
        }
    }
}
