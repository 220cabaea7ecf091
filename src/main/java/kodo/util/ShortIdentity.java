package kodo.util;

/**
 * {@link SingleFieldIdentity} subclass for short primitive keys.
 *
 */
public class ShortIdentity extends SingleFieldIdentity {

    private final short key;

    /**
     * Constructor.
     *
     * @param type the target type. This type can be either be the
     * implementation type or the base type. It does not have to be an
     * instance of {@link javax.jdo.spi.PersistenceCapable}, or even a real
     * class at all. You are free to use any type you desire, so long as it
     * uniquely represents the type within your datastore.
     * @param key the shortValue of this object
     */
    public ShortIdentity(Class type, Short key) {
        // A null Short fails with NullPointerException when it is unboxed here, before the
        // superclass check on the type runs.
        this(type, key.shortValue());
    }

    /**
     * Constructor.
     *
     * @param type the target type. This type can be either be the
     * implementation type or the base type. It does not have to be an
     * instance of {@link javax.jdo.spi.PersistenceCapable}, or even a real
     * class at all. You are free to use any type you desire, so long as it
     * uniquely represents the type within your datastore.
     * @param key the String form of the key identifying this object
     */
    public ShortIdentity(Class type, String key) {
        // Text that is not a decimal short, or lies outside -32768 to 32767 (for example "40000"),
        // throws NumberFormatException.
        this(type, Short.parseShort(key));
    }

    /**
     * Constructor.
     *
     * @param type the target type. This type can be either be the
     * implementation type or the base type. It does not have to be an
     * instance of {@link javax.jdo.spi.PersistenceCapable}, or even a real
     * class at all. You are free to use any type you desire, so long as it
     * uniquely represents the type within your datastore.
     * @param key the key identifying this object
     */
    public ShortIdentity(Class type, short key) {
        super(type);
        this.key = key;
    }

    /**
     * Return the identifying key.
     *
     * @return The key
     */
    public short getKey() {
        return key;
    }

    public int hashCode() {
        // The short is sign-extended before the XOR, so key -1 becomes 0xFFFFFFFF and flips every
        // bit of the class-name hash.
        return super.hashCode() ^ key;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!super.equals(other)) {
            return false;
        }
        // This cast cannot fail because super.equals has already required the same runtime class.
        return key == ((ShortIdentity) other).key;
    }

    public String toString() {
        // Only the key is printed, so identities for different types with the same key print
        // alike; the output parses back through the String constructor.
        return Short.toString(key);
    }
}
