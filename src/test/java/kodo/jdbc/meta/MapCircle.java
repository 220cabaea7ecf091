package kodo.jdbc.meta;

/**
 * Subclass of a class without storage.
 */
public class MapCircle
    extends MapShape {

    public double radius;
}
