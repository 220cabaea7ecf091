package kodo.jdbc.ide.meta.visual;

public interface Grouped
{
    /**
     * The group this entity belongs to.
     */
    Object getGroup();
}
