package kodo.util;

/**
 * Application identity object for classes with a single primary key field
 * of type <code>long</code> (or the object wrapper <code>Long</code>).
 */
public class LongIdentity
    extends SingleFieldIdentity
{
    private final long key;

    public LongIdentity(Class cls, Long key) {
        this(cls, key.longValue());
    }

    public LongIdentity(Class cls, String key) {
        // Throws NumberFormatException when the string is not a valid long.
        this(cls, Long.parseLong(key));
    }

    public LongIdentity(Class cls, long key) {
        super(cls);
        this.key = key;
    }

    public long getKey() {
        return key;
    }

    public int hashCode() {
        // The high and low 32-bit halves are folded together. For example, a key of 2^32 + 1 gives
        // 1 ^ 1 = 0 before being XORed with the parent hash.
        return super.hashCode() ^ (int) (key ^ (key >>> 32));
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!super.equals(o))
            return false;
        return key == ((LongIdentity) o).key;
    }

    public String toString() {
        return Long.toString(key);
    }
}
