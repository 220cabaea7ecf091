/*
 * Identifies an object by a class plus a single byte key; the string form is the key's decimal
 * text, and equality and hashing add the key to the superclass's checks.
 */
package kodo.util;

/**
 * Identity class for single-field identities of type byte.
 */
public class ByteIdentity
    extends SingleFieldIdentity {

    private final byte _key;

    public ByteIdentity(Class cls, Byte key) {
        this(cls, key.byteValue());
    }

    public ByteIdentity(Class cls, String key) {
        // Text outside -128..127, such as "200", makes parseByte throw NumberFormatException.
        this(cls, Byte.parseByte(key));
    }

    public ByteIdentity(Class cls, byte key) {
        super(cls);
        _key = key;
    }

    /**
     * Return the key of this identity.
     */
    public byte getKey() {
        return _key;
    }

    public String toString() {
        return Byte.toString(_key);
    }

    public int hashCode() {
        // The byte is sign-extended before the XOR, so key -1 flips every bit of the superclass
        // hash.
        return super.hashCode() ^ _key;
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!super.equals(o))
            return false;
        return _key == ((ByteIdentity) o)._key;
    }
}
