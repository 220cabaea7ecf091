package kodo.jdbc.meta;

/**
 * Embedded test class.
 */
public class MapAddress {

    public String street;
    public String city;
}
