/*
 * Turns editor ids back into metadata editors. getEditor strips the id prefix to get a class name,
 * loads that class through the workbench class loader, and looks up its metadata in the repository
 * delegate. It then wraps the metadata in a MetaDataEditor that keeps this factory for later
 * repository access. getEditorId builds ids in the same form.
 */
package kodo.jdbc.ide.meta.editor;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

public class MetaDataEditorFactory 
    implements EditorFactory
{
    private static final Localizer _loc = Localizer
        .forPackage (MetaDataEditorFactory.class);

    public static final String FACTORY_ID = "METADATA$";
    static final String ID_PREFIX = "$MD$";

    private final KodoWorkbench _workbench;

    public MetaDataEditorFactory (KodoWorkbench workbench)
    {
        _workbench = workbench;
    }

    public String getId ()
    {
        return FACTORY_ID;
    }

    public Editor getEditor (EditingPane pane, String id)
    {
        // A null id, or one without the prefix, yields null rather than an error.
        if (id == null || !id.startsWith (ID_PREFIX))
            return null;

        // For example "$MD$com.example.Foo" gives the class name "com.example.Foo".
        String clsName = id.substring (ID_PREFIX.length ());

        Class cls;
        try
        {
            // Passing false loads the class without running its static initializers.
            cls = Class.forName (clsName, false,
                _workbench.getClassLoader ());

            ClassMetaData meta = getRepository ().getDelegate ()
                .getMetaData (cls, _workbench.getClassLoader (), false);

            if (meta == null)
                return null;
            
            return new MetaDataEditor (meta, this);
        }
        catch (Exception e)
        {
            // Any failure, such as an unknown class name, is reported to the workbench together
            // with the class name, and the method then falls through to return null.
            _workbench.raiseError (_loc.get ("meta-factory-error", clsName), e);
        }

        return null;
    }

    IdeMappingRepository getRepository ()
    {
        return _workbench.getRepository ();
    }

    public static String getEditorId (String clsName)
    {
        return ID_PREFIX + clsName;
    }
}
