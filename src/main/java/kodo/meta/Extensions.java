package kodo.meta;

import java.util.Collection;

/**
 * Vendor extensions attached to metadata. Methods without a vendor use
 * the <code>kodo</code> vendor.
 */
public interface Extensions {

    /**
     * Whether there are no extensions and no embedded extensions.
     */
    public boolean isEmpty ();

    /**
     * The vendors that have extensions here.
     */
    public String[] getExtensionVendors ();

    /**
     * The keys of the kodo vendor.
     */
    public String[] getExtensionKeys ();

    /**
     * An empty array when the vendor has no extensions.
     */
    public String[] getExtensionKeys (String vendor);

    public boolean hasExtension (String key);

    public boolean hasExtension (String vendor, String key);

    /**
     * Replaces any existing value under the key.
     */
    public void addExtension (String key, Object val);

    public void addExtension (String vendor, String key, Object val);

    /**
     * Returns whether a value was set and has now been removed.
     */
    public boolean removeExtension (String key);

    public boolean removeExtension (String vendor, String key);

    public Object getObjectExtension (String key);

    public Object getObjectExtension (String vendor, String key);

    public String getStringExtension (String key);

    public String getStringExtension (String vendor, String key);

    /**
     * Absent keys give 0 in ExtensionsImpl, which parses the text form.
     */
    public int getIntExtension (String key);

    public int getIntExtension (String vendor, String key);

    public double getDoubleExtension (String key);

    public double getDoubleExtension (String vendor, String key);

    /**
     * True only for the text true, in any case.
     */
    public boolean getBooleanExtension (String key);

    public boolean getBooleanExtension (String vendor, String key);

    /**
     * The extensions nested in the given extension.
     */
    public Extensions getEmbeddedExtensions (String key, boolean createIfNull);

    /**
     * With createIfNull false, a missing entry gives null instead of creating it.
     */
    public Extensions getEmbeddedExtensions (String vendor, String key,
        boolean createIfNull);

    public boolean removeEmbeddedExtensions (String key);

    public boolean removeEmbeddedExtensions (String vendor, String key);

    /**
     * Add the <code>kodo</code> extension keys this object understands.
     */
    public void addExtensionKeys (Collection out);

    /**
     * The live collection of comments for the given extension.
     */
    public Collection getExtensionComments (String vendor, String key);
}
