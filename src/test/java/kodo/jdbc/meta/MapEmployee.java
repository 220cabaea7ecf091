package kodo.jdbc.meta;

/**
 * Flat subclass for mapping tests.
 */
public class MapEmployee
    extends MapPerson {

    public double salary;
}
