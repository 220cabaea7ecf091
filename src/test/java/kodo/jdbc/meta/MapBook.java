package kodo.jdbc.meta;

/**
 * Subclass of a horizontally mapped class.
 */
public class MapBook
    extends MapItem {

    public int pages;
}
