package kodo.beans;

/**
 * Access to the fields of a class.
 */
public interface ClassAccessor {

    /**
     * The class accessed.
     */
    public Class getType();

    /**
     * The accessors of the fields, in field index order.
     */
    public FieldAccessor[] getFieldAccessors();
}
