package kodo.jdbc.ide.meta.editor;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

/**
 * Produces instances of {@link VisualizationEditor}.
 * 
 */
public class VisualizationEditorFactory
    implements EditorFactory
{
    /**
     * Id under which the pane asks this factory for editors.
     */
    public static final String FACTORY_ID = "VISUAL$";

    private final IdeMappingRepository _repos;
    private VisualizationEditor _editor;

    /**
     * Static, so one lock is shared by every factory instance.
     */
    private static Object _lock = new Object();

    public VisualizationEditorFactory(IdeMappingRepository repos)
    {
        _repos = repos;
    }

    public String getId()
    {
        return FACTORY_ID;
    }

    public Editor getEditor(EditingPane pane, String id)
    {
        // Any id other than VisualizationEditor.ID gets null.
        if (!VisualizationEditor.ID.equals(id))
            return null;

        // Each call replaces the tracked editor, so later requests go only to the newest one.
        _editor = new VisualizationEditor(pane, this);
        return _editor;
    }

    
    /**
     * Requests the given class metadatas be added to the editor.
     */
    public void requestEditor(EditingPane pane, ClassMetaData[] metas)
    {
        synchronized (_lock)
        {
            pane.addEditorById(FACTORY_ID, VisualizationEditor.ID);
            _editor.addToGraph(metas);
        }
    }

    /**
     * Tells the editor to remove the classes represented by
     * the given metadatas.
     */
    public void removeFromEditor(ClassMetaData[] metas)
    {
        synchronized (_lock)
        {
            if (_editor == null)
                return;

            _editor.removeFromGraph(metas);
        }
    }

    /**
     * The editor is closing, set the current editor to null.
     */
    void closeEditor()
    {
        // After this, removeFromEditor does nothing until getEditor runs again.
        _editor = null;
    }

    /**
     * Returns the {@link IdeMappingRepository} that we selected metas
     * from in the first place.
     */
    IdeMappingRepository getRepository()
    {
        return _repos;
    }
}
