/*
 * Turns editor ids made of a prefix and a table's full name into TableEditor instances, looking
 * the name up in the repository's schema group; getEditorId builds ids in this form.
 */
package kodo.jdbc.ide.meta.editor;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

public class TableEditorFactory 
    implements EditorFactory
{
    public static final String FACTORY_ID = "TABLE$";
    static final String ID_PREFIX = "$TAB$";

    private IdeMappingRepository _repos;

    public TableEditorFactory (IdeMappingRepository repos)
    {
        _repos = repos;
    }

    public String getId ()
    {
        return FACTORY_ID;
    }

    public Editor getEditor (EditingPane pane, String id)
    {
        // A null id, or one without the prefix, yields null.
        if (id == null || !id.startsWith (ID_PREFIX))
            return null;

        SchemaGroup group = _repos.getSchemaGroup ();
        Table table = group.findTable (id.substring (ID_PREFIX.length ()));
        // An unknown table name also yields null rather than an error.
        if (table != null)
            return new TableEditor (_repos.getWorkbench (), table, this);

        return null;
    }

    IdeMappingRepository getRepository ()
    {
        return _repos;
    }

    public static String getEditorId (String tableName)
    {
        return ID_PREFIX + tableName;
    }
}
