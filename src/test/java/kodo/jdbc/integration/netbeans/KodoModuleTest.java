package kodo.jdbc.integration.netbeans;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import org.junit.Test;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;

import static org.junit.Assert.*;

/**
 * The installed module's Kodo menu, toolbar and popup, enabled on metadata
 * and mapping files.
 */
public class KodoModuleTest {

    @Test
    public void testMenu () throws Exception {
        DataObject jdo = NbHost.write ("nbmenu/package.jdo", "<jdo/>");
        DataObject mapping = NbHost.write ("nbmenu/package.mapping",
            "<mapping/>");
        DataObject text = NbHost.write ("nbmenu/notes.txt", "");
        // The loaders pick the data object type by file extension; the .txt file is a plain
        // object.
        assertTrue (jdo instanceof JDODataObject);
        assertTrue (mapping instanceof MappingDataObject);

        KodoMenuAction action = (KodoMenuAction) SystemAction.get
            (KodoMenuAction.class);
        JMenu menu = (JMenu) action.getMenuPresenter ();
        assertEquals ("Kodo", menu.getText ());
        assertNotNull (menu.getIcon ());
        // A null name is the separator, since it is not a menu item.
        String[] names = { "Enhance", null, "Refresh Mappings",
            "Drop Mappings", "Build Schema" };
        assertEquals (names.length, menu.getMenuComponentCount ());
        for (int i = 0; i < names.length; i++) {
            Component item = menu.getMenuComponent (i);
            assertEquals (names[i], (item instanceof JMenuItem)
                ? ((JMenuItem) item).getText () : null);
        }
        // The popup and the toolbar have the same entries as the menu.
        assertEquals (names.length, ((JMenu) action.getPopupPresenter ()).
            getMenuComponentCount ());
        assertEquals (names.length, ((JToolBar) action.
            getToolbarPresenter ()).getComponentCount ());

        // Enabled when metadata and mapping files are selected, and not on a plain text file.
        assertTrue (action.enable (new Node[]{ jdo.getNodeDelegate (),
            mapping.getNodeDelegate () }));
        assertFalse (action.enable (new Node[]{ text.getNodeDelegate () }));
        // Enhance applies to metadata files only, not to mapping files.
        assertFalse (((EnhancerAction) SystemAction.get (EnhancerAction.
            class)).enable (new Node[]{ mapping.getNodeDelegate () }));
        // Called only to show it does not throw on a metadata node.
        KodoModule.refreshNode (jdo.getNodeDelegate ());
    }
}
