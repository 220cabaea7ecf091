package kodo.jdbc.ide.meta.repos;

import java.util.EventListener;

import kodo.meta.ClassMetaData;

/**
 * Hears metadata being added to or removed from a repository.
 */
public interface MetaDataListener
    extends EventListener
{
    /**
     * Gets the class metadata that was added; removedMetaData gets the metadata that was removed.
     */
    public void addedMetaData (ClassMetaData meta);

    public void removedMetaData (ClassMetaData meta);
}
