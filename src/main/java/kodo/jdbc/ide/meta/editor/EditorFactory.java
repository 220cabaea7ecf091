package kodo.jdbc.ide.meta.editor;

/**
 * Creates the {@link Editor}s of one kind for an {@link EditingPane}.
 */
public interface EditorFactory
{
    /**
     * The id under which the pane knows this factory.
     */
    public String getId ();

    /**
     * The editor for the given editor id, or null if the id is not
     * this factory's or names nothing.
     */
    public Editor getEditor (EditingPane pane, String id);
}
