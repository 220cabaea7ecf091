package kodo.meta.noenhance;

/**
 * This class is used to test enhancement of an enum type specified
 * as a persistence capable class.
 *
 */
public enum RegisteredEnum {

    TRUE ,
    FALSE ;

    /**
     * The constructor is private as Java requires for enums, so only TRUE and FALSE exist.
     */
    private RegisteredEnum() {
    }
}
