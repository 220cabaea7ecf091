package kodo.jdbc.ide.meta.editor;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.impl.FmdSgTeFactory;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

/**
 * Creates the {@link MappingEditor}s that edit the mapping of a class.
 */
public class MappingEditorFactory
    implements EditorFactory
{
    public static final String FACTORY_ID = "MAPPINGINFO$";
    /**
     * Editor ids are this prefix plus a fully qualified class name.
     */
    static final String ID_PREFIX = "$MI$";

    private final KodoWorkbench _workbench;
    private TypeEditorFactory _fields;

    public MappingEditorFactory (KodoWorkbench workbench)
    {
        _workbench = workbench;
    }

    public String getId ()
    {
        return FACTORY_ID;
    }

    public Editor getEditor (EditingPane pane, String id)
    {
        // Ids without the prefix are not this factory's, so no editor is made for them.
        if (id == null || !id.startsWith (ID_PREFIX))
            return null;

        try {
            // The class is loaded through the workbench's class loader without being initialized.
            // The name is whatever follows the prefix.
            Class cls = Class.forName (id.substring (ID_PREFIX.length ()),
                false, _workbench.getClassLoader ());
            ClassMetaData meta = getRepository ().getDelegate ().getMetaData
                (cls, _workbench.getClassLoader (), false);
            // A class with no metadata gets no editor. Any load or lookup failure is reported to
            // the workbench and also yields null.
            if (meta != null)
                return new MappingEditor (meta, this);
        } catch (Exception e) {
            _workbench.raiseError (e);
        }
        return null;
    }

    /**
     * The type editors offered for fields.
     */
    public synchronized TypeEditorFactory getFieldFactory ()
    {
        // Built on first use. Synchronized so that concurrent callers share one field factory.
        if (_fields == null)
            _fields = new FmdSgTeFactory (this, getRepository ());
        return _fields;
    }

    public KodoWorkbench getWorkbench ()
    {
        return _workbench;
    }

    IdeMappingRepository getRepository ()
    {
        return _workbench.getRepository ();
    }

    public static String getEditorId (String clsName)
    {
        // Inverse of the parsing in getEditor: "com.x.A" gives "$MI$com.x.A".
        return ID_PREFIX + clsName;
    }
}
