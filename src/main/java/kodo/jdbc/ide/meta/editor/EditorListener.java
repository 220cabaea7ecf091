package kodo.jdbc.ide.meta.editor;

/**
 * Notified when the {@link EditingPane} saves an editor.
 */
public interface EditorListener {

    /**
     * The editor of the given id, made by the given factory, was saved.
     */
    public void editorSaved (String factoryId, String editorId);
}
