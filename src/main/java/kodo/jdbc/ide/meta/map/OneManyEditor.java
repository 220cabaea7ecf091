package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * one-many: a collection of persistent objects whose table holds the
 * foreign key to the owner.
 */
public class OneManyEditor
    extends AbstractCollectionEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (OneManyEditor.class);

    /**
     * No element info is set, because the elements' own table holds the foreign key. Only the
     * order and meta columns are set.
     */
    public OneManyEditor (TableSelector[] tables, ColumnSelector[] cols)
    {
        super ("one-many", "table", "ref-column", _loc, "onemany", tables,
            cols);
        setOrderingInfo ("order-column", SLabel.get (_loc, "collection-order"));
        setMetaInfo ("meta-column", SLabel.get (_loc, "collection-meta"));
    }

    /**
     * Installs for arrays and collections of persistent objects.
     */
    public void install (Object uo, Collection installed)
    {
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;
        // Same test as ManyManyEditor, so a matching field gets both editors installed.
        if (isCollection (fmd.getTypeCode ())
            && fmd.getElementTypeCode () == 15)
            installed.add (this);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols)
    {
        return new OneManyEditor (tables, cols);
    }
}
