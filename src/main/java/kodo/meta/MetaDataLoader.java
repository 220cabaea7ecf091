package kodo.meta;

/**
 * Used to load meta-data.
 *
 */
public interface MetaDataLoader
{
    /**
     * Set the class loader to use.
     */
    public void setClassLoader (ClassLoader loader);
    
    /**
     * Set the environment class loader to use.
     */
    public void setEnvironmentClassLoader (ClassLoader loader);

    /**
     * Set the repository to populate.
     */
    public void setRepository (JDOMetaDataRepository repos);

    /**
     * Load meta-data for given type.
     */
    public void load (Class type);

    /**
     * Clear any loaded meta-data.
     */
    public void clear ();
}
