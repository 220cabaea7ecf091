/*
 * Callbacks that EventSchemaGroup and its schemas and tables call after a schema, table, column or
 * foreign key has been added or removed, one method for each element kind and direction.
 */
package kodo.jdbc.ide.schema;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.Table;

/**
 * Listener for changes in a {@link EventSchemaGroup}.
 */
public interface SchemaChangeListener
{
    public void schemaAdded (Schema schema);
    public void schemaRemoved (Schema schema);
    public void tableAdded (Table table);
    public void tableRemoved (Table table);
    public void columnAdded (Column col);
    public void columnRemoved (Column col);
    public void fkAdded (ForeignKey fk);
    public void fkRemoved (ForeignKey fk);
}
