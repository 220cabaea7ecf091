package kodo.jdbc.schema;

import javax.sql.DataSource;

import kodo.jdbc.meta.ClassMapping;

/**
 * <p>Factory that {@link kodo.jdbc.meta.ClassMapping}s use to obtain
 * sequence values.</p>
 *
 * @nojavadoc
 */
public interface SequenceFactory {
    void addSchema(ClassMapping classmapping, SchemaGroup schemagroup);

    /**
     * Values are obtained per ClassMapping through the given DataSource. Both data methods may
     * throw any Exception.
     */
    long getNext(ClassMapping classmapping, DataSource datasource)
            throws Exception;

    boolean ensureCapacity(int i, ClassMapping classmapping, DataSource datasource)
            throws Exception;
}
