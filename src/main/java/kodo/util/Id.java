package kodo.util;

import java.io.Serializable;

/**
 * Data store identity: the persistent type and a numeric key.
 */
public class Id
    implements Serializable
{
    private final Class _type;
    private final long _key;

    public Id(Class type, long key) {
        _type = type;
        _key = key;
    }

    /**
     * The persistent type this id belongs to.
     */
    public Class getType() {
        return _type;
    }

    /**
     * The numeric key.
     */
    public long getKey() {
        return _key;
    }

    public int hashCode() {
        // Only the key is hashed. equals lets ids of related types match, so hashing the type
        // would give equal ids different hashes.
        return (int) (_key ^ (_key >>> 32));
    }

    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Id))
            return false;
        // ids of one class hierarchy share a key space, so a base type
        // id equals the id of the same key made for a subclass
        Id id = (Id) other;
        return _key == id._key && (_type == id._type || (_type != null
            && id._type != null && (_type.isAssignableFrom(id._type)
            || id._type.isAssignableFrom(_type))));
    }

    public String toString() {
        // Example: key 17 with type a.B gives "17-a.B", and with a null type gives "17-".
        return _key + "-" + (_type == null ? "" : _type.getName());
    }
}
