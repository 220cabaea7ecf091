package kodo.util;

/**
 * Application identity object for classes with a single primary key field
 * of type <code>int</code> (or the object wrapper <code>Integer</code>).
 */
public class IntIdentity
    extends SingleFieldIdentity
{
    private final int key;

    public IntIdentity(Class cls, Integer key) {
        this(cls, key.intValue());
    }

    public IntIdentity(Class cls, String key) {
        // A non-numeric string throws NumberFormatException from parseInt.
        this(cls, Integer.parseInt(key));
    }

    public IntIdentity(Class cls, int key) {
        super(cls);
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public int hashCode() {
        // The key's bits are XORed into the parent hash, which keeps equal identities hashing
        // alike.
        return super.hashCode() ^ key;
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!super.equals(o))
            return false;
        // The cast relies on super.equals having already rejected objects of another identity
        // type.
        return key == ((IntIdentity) o).key;
    }

    public String toString() {
        return Integer.toString(key);
    }
}
