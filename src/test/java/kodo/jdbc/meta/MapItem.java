package kodo.jdbc.meta;

/**
 * Horizontally mapped test class.
 */
public class MapItem {

    public String label;
}
