package kodo.jdbc.schema;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * <p>Writes schema components.</p>
 *
 * @nojavadoc
 */
public interface SchemaSerializer {

    /**
     * Add all tables of the given group.
     */
    public void addTables(SchemaGroup group);

    /**
     * Write the added tables to the file, backing up an existing file
     * if asked.
     */
    public void serialize(File file, boolean backup, boolean pretty)
        throws IOException;

    /**
     * Write the added tables to the given writer instead of a file.
     */
    public void serialize(Writer out, boolean pretty)
        throws IOException;
}
