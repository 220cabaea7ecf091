package kodo.jdbc.ide.schema;

import kodo.jdbc.schema.SchemaGroup;

/**
 * Supplies the schema that the screens show and select from.
 */
public interface SchemaProvider
{
    /**
     * Implementations choose where the group comes from; screens only read it.
     */
    public SchemaGroup getSchemaGroup ();
}
