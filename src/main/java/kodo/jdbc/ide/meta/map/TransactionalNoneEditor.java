package kodo.jdbc.ide.meta.map;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.NoneEditor;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * Field editor of type "none": the field is not stored, as for
 * transactional fields. It applies to every field.
 */
public class TransactionalNoneEditor
    extends NoneEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (TransactionalNoneEditor.class);

    public String getLabel ()
    {
        return _loc.get ("transnone");
    }

    public String getTypeDescription ()
    {
        return _loc.get ("transnone-desc");
    }

    /**
     * There is no type test, so this editor is installed for every field metadata, alongside any
     * type-specific editors.
     */
    public void install (Object uo, Collection installed)
    {
        if (uo instanceof FieldMetaData)
            installed.add (this);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols)
    {
        // The repository and selectors are not used, because there is no table or column to pick.
        return new TransactionalNoneEditor ();
    }
}
