package kodo.jdbc.ide.meta.repos;

import java.io.File;
import java.util.EventListener;

/**
 * Hears metadata files being mounted in or unmounted from the repository.
 */
public interface FileRepositoryListener
    extends EventListener
{
    /**
     * Gets the file that was mounted; fileRemoved gets the file that was unmounted.
     */
    public void fileAdded (File file);

    public void fileRemoved (File file);
}
