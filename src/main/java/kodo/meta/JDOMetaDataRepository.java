package kodo.meta;

import kodo.conf.JDOConfiguration;
import kodo.util.ImplHelper;

/**
 * <P>Central repository for caching and accessing MetaData.
 * The MetaDataRepository finds the metadata for classes and fields.</P>
 *
 */
public interface JDOMetaDataRepository
    extends ImplHelper.RegisterClassListener {

    /**
     * Configuration.
     */
    public JDOConfiguration getConfiguration ();

    /**
     * Metadata loader.
     */
    public MetaDataLoader getMetaDataLoader ();

    /**
     * Metadata loader.
     */
    public void setMetaDataLoader (MetaDataLoader mdLdr);

    /**
     * Metadata generator.
     */
    public JDOMetaDataGenerator getGenerator ();

    /**
     * Metadata generator.
     */
    public void setGenerator (JDOMetaDataGenerator gen);

    /**
     * Retrieve the metadata mode.
     */
    public int getValidate ();

    /**
     * Set the metadata mode.
     */
    public void setValidate (int validate);

    /**
     * Retrieve whether validation of extension metadata is on.
     */
    public boolean getValidateExtensionKeys ();

    /**
     * Set whether validation of extension metadata is on.
     */
    public void setValidateExtensionKeys (boolean val);

    /**
     * Retrieve the {@link ClassMetaData} for the specified class,
     * if any.
     */
    public ClassMetaData getMetaData (Class type, ClassLoader envLoader,
        boolean mustExist);

    /**
     * Find metadata for an embedded field.
     */
    public ClassMetaData getEmbeddedMetaData (ClassMetaData owner,
        int idx);

    /**
     * Retrieve all {@link ClassMetaData}s loaded.
     */
    public ClassMetaData[] getMetaDatas ();

    /**
     * Whether the given class has registered class data with this repository.
     */
    public boolean hasMetaData (Class cls);

    /**
     * Register the given class metadata.
     */
    public void addMetaData (ClassMetaData meta);

    /**
     * Remove the given class.
     *
     * @return true if existed
     */
    public boolean removeMetaData (ClassMetaData meta);

    /**
     * Remove the metadata info for the given type.
     *
     * @return true if existed
     */
    public boolean removeMetaData (Class type);

    /**
     * Get the metadata for the given object id.
     */
    public ClassMetaData getMetaData (Object oid, ClassLoader envLoader,
        boolean required);

    /**
     * Retrieve all class metadatas matching the given declared type.
     *
     * @param declared the declared type
     * @param assignable whether to include classes assignable
     * to the declared type
     */
    public ClassMetaData[] getMetaDatas (Class declared, boolean assignable,
        ClassLoader loader, boolean mustExist);

    /**
     * Clear all metadata infos in this repository.
     */
    public void clear ();
}
