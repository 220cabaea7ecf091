package kodo.jdbc.meta;

/**
 * Vertical subclass for mapping tests.
 */
public class MapManager
    extends MapEmployee {

    public int bonus;
}
