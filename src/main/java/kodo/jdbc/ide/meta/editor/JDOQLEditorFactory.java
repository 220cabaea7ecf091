/*
 * Builds a JDOQLEditor for any id that starts with ID_PREFIX; the rest of the id is not parsed,
 * and the editor keeps the whole id. Each time it builds one, it looks up the query menu in the
 * workbench's menus and may add a separator and the new browser's controller items to it.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.ui.SMenu;

import javax.swing.JMenu;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.util.ClassResolver;

import serp.util.Localizer;

public class JDOQLEditorFactory
    implements EditorFactory {

    private static final Localizer _loc = Localizer.forPackage(JDOQLEditorFactory.class);

    public static final String MENU = _loc.get("query-menu");
    public static final String FACTORY_ID = "JDOQL$";

    static final String ID_PREFIX = "$JQL$";

    private final KodoWorkbench _workbench;
    private final ClassResolver _resolver;

    public JDOQLEditorFactory(KodoWorkbench workbench, ClassResolver resolver) {
        _workbench = workbench;
        _resolver = resolver;
    }

    public String getId() {
        return FACTORY_ID;
    }

    /**
     * Ids with another prefix, or a null id, yield null.
     */
    public Editor getEditor(EditingPane pane, String id) {
        if (id == null || !id.startsWith(ID_PREFIX))
            return null;

        JDOQLEditor editor = new JDOQLEditor(this, _resolver, id);
        // Looked up by the localized MENU label; a missing entry, or one that is not a JMenu,
        // leaves the menu alone.
        SMenu jdoqlMenu = _workbench.getManager().getMenu().get(MENU);
        if (jdoqlMenu != null && jdoqlMenu.getItem() instanceof JMenu) {
            JMenu menu = (JMenu) jdoqlMenu.getItem();
            // Items are added only while the menu holds fewer than two, and the separator itself
            // raises the count, so later editors usually leave the menu as it is.
            if (jdoqlMenu != null && menu.getItemCount() < 2) {
                menu.addSeparator();
                editor.getJDOQueryBrowser().getController().installMenu(menu);
            }
        }
        return editor;
    }

    /**
     * Read from the workbench on each call rather than stored here.
     */
    IdeMappingRepository getRepository() {
        return _workbench.getRepository();
    }

    /**
     * For example, getEditorId("Foo") returns "$JQL$Foo".
     */
    public static String getEditorId(String clsName) {
        return new StringBuffer().append(ID_PREFIX).append(clsName).toString();
    }
}
