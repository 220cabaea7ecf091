/*
 * Implements Extensions by forwarding every call, unchanged, to one wrapped Extensions instance
 * held for the object's lifetime. Nothing is stored, cached or checked here. A subclass can
 * therefore override single methods to change behaviour while the rest still read and write the
 * wrapped instance. Results and exceptions come straight from that instance.
 */
package kodo.meta;

import java.util.Collection;

/**
 * Simple Extensions delegate.
 *
 */
public class DelegatingExtensions
    implements Extensions {
    /**
     * The sole target of every call. It is final, so the wrapper stays bound to the same instance,
     * and all state lives there rather than in this class.
     */
    private final Extensions _exts;

    /**
     * No null check is made, so a null argument is accepted here and only fails with a
     * NullPointerException on the first forwarded call.
     */
    public DelegatingExtensions(Extensions exts) {
       _exts = exts;
    }

    public boolean isEmpty() {
        return _exts.isEmpty();
    }

    public String[] getExtensionVendors() {
        return _exts.getExtensionVendors();
    }

    public String[] getExtensionKeys() {
        return _exts.getExtensionKeys();
    }

    public String[] getExtensionKeys(String vendor) {
        return _exts.getExtensionKeys(vendor);
    }

    public boolean hasExtension(String key) {
        return _exts.hasExtension(key);
    }

    public boolean hasExtension(String vendor, String key) {
        return _exts.hasExtension(vendor, key);
    }

    public void addExtension(String key, Object val) {
        _exts.addExtension(key, val);
    }

    public void addExtension(String vendor, String key, Object val) {
        _exts.addExtension(vendor, key, val);
    }

    public boolean removeExtension(String key) {
        return _exts.removeExtension(key);
    }

    public boolean removeExtension(String vendor, String key) {
        return _exts.removeExtension(vendor, key);
    }

    public Object getObjectExtension(String key) {
        return _exts.getObjectExtension(key);
    }

    public Object getObjectExtension(String vendor, String key) {
        return _exts.getObjectExtension(vendor, key);
    }

    public String getStringExtension(String key) {
        return _exts.getStringExtension(key);
    }

    public String getStringExtension(String vendor, String key) {
        return _exts.getStringExtension(vendor, key);
    }

    public int getIntExtension(String key) {
        return _exts.getIntExtension(key);
    }

    public int getIntExtension(String vendor, String key) {
        return _exts.getIntExtension(vendor, key);
    }

    public double getDoubleExtension(String key) {
        return _exts.getDoubleExtension(key);
    }

    public double getDoubleExtension(String vendor, String key) {
        return _exts.getDoubleExtension(vendor, key);
    }

    public boolean getBooleanExtension(String key) {
        return _exts.getBooleanExtension(key);
    }

    public boolean getBooleanExtension(String vendor, String key) {
        return _exts.getBooleanExtension(vendor, key);
    }

    /**
     * The createIfNull flag is passed through untouched; whether a missing entry is created is
     * decided by the wrapped instance.
     */
    public Extensions getEmbeddedExtensions(String key, boolean createIfNull) {
        return _exts.getEmbeddedExtensions(key, createIfNull);
    }

    public Extensions getEmbeddedExtensions(String vendor, String key,
        boolean createIfNull) {
        return _exts.getEmbeddedExtensions(vendor, key, createIfNull);
    }

    public boolean removeEmbeddedExtensions(String key) {
        return _exts.removeEmbeddedExtensions(key);
    }

    public boolean removeEmbeddedExtensions(String vendor, String key) {
        return _exts.removeEmbeddedExtensions(vendor, key);
    }

    /**
     * Adds into the caller's collection instead of returning a new one, so the caller owns the
     * collection and anything already in it stays.
     */
    public void addExtensionKeys(Collection out) {
        _exts.addExtensionKeys(out);
    }

    public Collection getExtensionComments(String vendor, String key) {
        return _exts.getExtensionComments(vendor, key);
    }
}
