package kodo.jdbc.ide.meta.editor;

/**
 * Supplies the attribute keys available to a mapping type, for the
 * {@link VisualizationValidator}.
 */
public interface VisualizationContext {

    /**
     * The attribute keys of the given mapping type; keys marked optional
     * start with "!". The second entry names the key that holds the
     * mapping's table, if any.
     *
     * @param all whether to list the keys of every mapping type
     */
    public String[] getAvailable (String mappingType, boolean all);
}
