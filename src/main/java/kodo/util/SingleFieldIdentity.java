package kodo.util;

import java.io.Serializable;

/**
 * <p>Base identity class for classes with only a single primary key
 * field.</p>
 *
 */
public class SingleFieldIdentity implements Serializable {

    /**
     * Being transient, this is null after deserialization; hashCode and equals then rely on the
     * class name instead.
     */
    private final transient Class targetClass;
    private final String targetClassName;

    /**
     * Constructor.
     *
     * @param type the target type. This type can be either be the
     * implementation type or the base type. It does not have to be an
     * instance of {@link javax.jdo.spi.PersistenceCapable}, or even a real
     * class at all. You are free to use any type you desire, so long as it
     * uniquely represents the type within your datastore.
     */
    protected SingleFieldIdentity(Class type) {
        if (type == null)
            throw new NullPointerException();

        this.targetClass = type;
        this.targetClassName = type.getName();
    }

    /**
     * Return the identifying class.
     *
     * @return The instance class
     */
    public Class getTargetClass() {
        return targetClass;
    }

    /**
     * Return the name of the associated type for this identity.
     *
     * @return The instance class name
     */
    public String getTargetClassName() {
        return targetClassName;
    }

    public int hashCode() {
        // Hashing the name alone keeps the hash the same whether or not targetClass survived
        // serialization, which matches the name fallback in equals.
        return targetClassName.hashCode();
    }

    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (other == null)
            return false;
        // The identity class must match exactly, so a ShortIdentity never equals another identity
        // subclass with the same target and key value.
        if (!getClass().equals(other.getClass()))
            return false;

        SingleFieldIdentity id = (SingleFieldIdentity) other;

        // if both classes are not null, then use them
        if (targetClass != null && id.targetClass != null)
            return targetClass.equals(id.targetClass);
        // This is reached when either side was deserialized and lost its Class.
        return targetClassName.equals(id.targetClassName);
    }
}
