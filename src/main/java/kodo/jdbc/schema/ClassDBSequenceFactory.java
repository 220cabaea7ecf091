package kodo.jdbc.schema;

import kodo.jdbc.meta.ClassMapping;

/**
 * <p>Database sequence factory with one row, and so one sequence, per
 * persistent class hierarchy.</p>
 *
 * @nojavadoc
 */
public class ClassDBSequenceFactory
    extends DBSequenceFactory {

    /**
     * The name of the least derived persistent class of the mapping.
     */
    protected String getKey(ClassMapping mapping) {
        if (mapping == null)
            return super.getKey(null);
        // Walks up to the root, so every class of a hierarchy shares one row and one range of
        // values.
        while (mapping.getPCSuperclassMapping() != null)
            mapping = mapping.getPCSuperclassMapping();
        return mapping.getDescribedType().getName();
    }
}
