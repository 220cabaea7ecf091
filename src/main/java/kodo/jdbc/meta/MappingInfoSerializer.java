package kodo.jdbc.meta;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes the mapping data of a {@link MappingInfoRepository}.
 */
public interface MappingInfoSerializer {

    /**
     * The repository whose mapping data is written.
     */
    public MappingInfoRepository getRepository();

    public void setRepository(MappingInfoRepository repos);

    /**
     * Start over with an empty repository.
     */
    public void clear();

    /**
     * Write the mapping data of each class to its own source file.
     */
    public void serialize()
        throws IOException;

    /**
     * Write all mapping data to the given file; the flags choose whether a backup is kept and
     * whether the output is indented.
     */
    public void serialize(File file, boolean backup, boolean pretty)
        throws IOException;

    /**
     * Write all mapping data to the given writer, which the caller keeps open and closes.
     */
    public void serialize(Writer out, boolean pretty)
        throws IOException;
}
