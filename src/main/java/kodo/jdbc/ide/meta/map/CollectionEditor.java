package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.SingleSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.meta.Mappings;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * collection: a collection of simple values held in a table of its own.
 */
public class CollectionEditor
    extends AbstractCollectionEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (CollectionEditor.class);

    public CollectionEditor (TableSelector[] tables, ColumnSelector[] cols)
    {
        // Mapping type "collection". The table and ref-column attribute names are handed to the
        // superclasses.
        super ("collection", "table", "ref-column", _loc, "collection",
            tables, cols);
        // Both optional columns are set, so the components come in this order: inherited, meta,
        // order, element.
        setOrderingInfo ("order-column", SLabel.get (_loc, "collection-order"));
        setMetaInfo ("meta-column", SLabel.get (_loc, "collection-meta"));
    }

    protected Collection newComponents ()
    {
        Collection all = super.newComponents ();
        SingleSchemaComponent comp = new SingleSchemaComponent
            (SingleSchemaComponent.COLUMN, "element-column", getMappingType ());
        comp.setLabel (SLabel.get (_loc, "collection-value"));
        comp.setSelectors (getColumnSelectors ());
        all.add (comp);
        return all;
    }

    /**
     * Installs for arrays and collections of simple values.
     */
    public void install (Object uo, Collection installed)
    {
        // Class metadata and other user objects get nothing.
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;
        // Only arrays and collections of value elements qualify; other element kinds get nothing
        // from this editor.
        if (isCollection (fmd.getTypeCode ())
            && Mappings.isValue (fmd.getElementTypeCode ()))
            installed.add (this);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols)
    {
        // A new editor is made on every call.
        return new CollectionEditor (tables, cols);
    }
}
