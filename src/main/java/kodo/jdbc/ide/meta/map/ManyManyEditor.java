package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * many-many: a collection of persistent objects held in a join table.
 */
public class ManyManyEditor
    extends ManyEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (ManyManyEditor.class);

    /**
     * Besides the join table and its reference to the owner, sets an order column, a meta column
     * and an element column with separate source and target labels.
     */
    public ManyManyEditor (TableSelector[] tables, ColumnSelector[] cols)
    {
        super ("many-many", "table", "ref-column", _loc, "manymany", tables,
            cols);
        setOrderingInfo ("order-column", SLabel.get (_loc, "collection-order"));
        setMetaInfo ("meta-column", SLabel.get (_loc, "collection-meta"));
        setElementInfo ("element-column", SLabel.get (_loc,
            "collection-element-source"), SLabel.get (_loc,
            "collection-element-target"));
    }

    /**
     * Installs for arrays and collections of persistent objects.
     */
    public void install (Object uo, Collection installed)
    {
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;
        // Same test as OneManyEditor, so a field that passes gets both editors installed.
        if (isCollection (fmd.getTypeCode ())
            && fmd.getElementTypeCode () == 15)
            installed.add (this);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols)
    {
        return new ManyManyEditor (tables, cols);
    }
}
