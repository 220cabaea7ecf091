package kodo.beans;

/**
 * Access to one field of a class.
 */
public interface FieldAccessor {

    public String getName();

    /**
     * The declared type of the field.
     */
    public Class getType();

    /**
     * The value of the field in the given instance.
     */
    public Object getValue(Object instance);
}
