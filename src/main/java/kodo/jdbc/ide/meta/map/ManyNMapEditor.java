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
 * many-n-map: a map of persistent keys to simple values; the key is a
 * foreign key in the map table.
 */
public class ManyNMapEditor
    extends ManyEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (ManyNMapEditor.class);

    /**
     * Here the element info describes the key, which is a foreign key; the value is a plain column
     * added in newComponents.
     */
    public ManyNMapEditor (TableSelector[] tables, ColumnSelector[] cols)
    {
        super ("many-n-map", "table", "ref-column", _loc, "manynmap", tables,
            cols);
        setMetaInfo ("meta-column", SLabel.get (_loc, "map-meta"));
        setElementInfo ("key-column", SLabel.get (_loc, "map-key-source"),
            SLabel.get (_loc, "map-key-target"));
    }

    /**
     * The value is a single column rather than a reference, and it uses the same column selectors
     * as the rest of this editor.
     */
    protected Collection newComponents ()
    {
        Collection all = super.newComponents ();
        SingleSchemaComponent comp = new SingleSchemaComponent
            (SingleSchemaComponent.COLUMN, "value-column", getMappingType ());
        comp.setLabel (SLabel.get (_loc, "map-value"));
        comp.setSelectors (getColumnSelectors ());
        all.add (comp);
        return all;
    }

    /**
     * Installs for maps of persistent keys to simple values.
     */
    public void install (Object uo, Collection installed)
    {
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;
        // Same map and key test as ManyManyMapEditor; only the value test differs.
        if (fmd.getTypeCode () == 13 && fmd.getKeyTypeCode () == 15
            && Mappings.isValue (fmd.getElementTypeCode ()))
            installed.add (this);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols)
    {
        return new ManyNMapEditor (tables, cols);
    }
}
