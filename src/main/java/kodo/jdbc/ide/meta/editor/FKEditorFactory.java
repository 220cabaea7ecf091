/*
 * Creates FKEditors for ids made of ID_PREFIX followed by a table name. getEditorId builds such an
 * id, and getEditor parses it back and looks the table up in the repository's schema group.
 */
package kodo.jdbc.ide.meta.editor;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

public class FKEditorFactory implements EditorFactory {

    public static final String FACTORY_ID = "FK$";
    static final String ID_PREFIX = "$FK$";

    private IdeMappingRepository _repos;

    public FKEditorFactory(IdeMappingRepository repos) {
        _repos = repos;
    }

    public String getId() {
        return FACTORY_ID;
    }

    public Editor getEditor(EditingPane pane, String id) {
        // Ids from other factories yield null; for example, "$FK$ORDERS" leads to
        // findTable("ORDERS").
        if (id == null || !id.startsWith(ID_PREFIX))
            return null;

        SchemaGroup group = _repos.getSchemaGroup();
        Table table = group.findTable(id.substring(ID_PREFIX.length()));
        // An id naming a table the group cannot find yields no editor.
        if (table != null)
            return new FKEditor(_repos.getSchemaGroup(), table, this);
        return null;
    }

    IdeMappingRepository getRepository() {
        return _repos;
    }

    public static String getEditorId(String tableName) {
        return new StringBuffer().append(ID_PREFIX).append(tableName).toString();
    }
}
