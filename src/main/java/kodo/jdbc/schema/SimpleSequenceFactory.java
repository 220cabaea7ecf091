package kodo.jdbc.schema;

import javax.sql.DataSource;

import kodo.jdbc.meta.ClassMapping;

/**
 * <p>Sequence factory that counts in memory, shared by the whole JVM;
 * values start at 1 each time the JVM starts.</p>
 *
 * @nojavadoc
 */
public class SimpleSequenceFactory
    implements SequenceFactory {

    private static long _next = 1;

    public void addSchema(ClassMapping mapping, SchemaGroup group) {
    }

    public long getNext(ClassMapping mapping, DataSource ds) {
        // Locks on the class because the counter is static and shared by every instance.
        synchronized (SimpleSequenceFactory.class) {
            return _next++;
        }
    }

    public boolean ensureCapacity(int count, ClassMapping mapping,
        DataSource ds) {
        // Values come from memory, so there is always capacity.
        return true;
    }
}
