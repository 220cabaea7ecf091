package kodo.jdbc.meta;

/**
 * Test class without storage of its own.
 */
public class MapShape {
}
