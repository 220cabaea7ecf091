package kodo.jdbc.schema;

import kodo.jdbc.conf.JDBCConfiguration;

/**
 * <p>Supplies the schema group that mappings use, and stores it when the
 * mapping tool changes it.</p>
 *
 * @nojavadoc
 */
public interface SchemaFactory {

    /**
     * Set the configuration; called before the schema is read or stored.
     */
    public void setConfiguration(JDBCConfiguration conf);

    /**
     * Return the schema group.
     */
    public SchemaGroup readSchema();

    /**
     * Record the given schema group.
     */
    public void storeSchema(SchemaGroup group);
}
