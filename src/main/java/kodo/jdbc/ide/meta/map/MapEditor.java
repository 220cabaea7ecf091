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
 * map: a map of simple keys to simple values held in a table of its own.
 */
public class MapEditor
    extends ContainerEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (MapEditor.class);

    /**
     * No element info is set: key and value are both plain columns added in newComponents.
     */
    public MapEditor (TableSelector[] tables, ColumnSelector[] cols)
    {
        super ("map", "table", "ref-column", _loc, "map", tables, cols);
        setMetaInfo ("meta-column", SLabel.get (_loc, "map-meta"));
    }

    /**
     * Appends the key column and then the value column to whatever the base supplies.
     */
    protected Collection newComponents ()
    {
        Collection all = super.newComponents ();
        all.add (newColumn ("key-column", "map-key"));
        all.add (newColumn ("value-column", "map-value"));
        return all;
    }

    /**
     * attr is the mapping attribute; key is the localizer key of the label, not a map key.
     */
    private SingleSchemaComponent newColumn (String attr, String key)
    {
        SingleSchemaComponent comp = new SingleSchemaComponent
            (SingleSchemaComponent.COLUMN, attr, getMappingType ());
        comp.setLabel (SLabel.get (_loc, key));
        comp.setSelectors (getColumnSelectors ());
        return comp;
    }

    /**
     * Installs for maps whose keys and values are simple values.
     */
    public void install (Object uo, Collection installed)
    {
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;
        // Both key and value must pass Mappings.isValue.
        if (fmd.getTypeCode () == 13
            && Mappings.isValue (fmd.getKeyTypeCode ())
            && Mappings.isValue (fmd.getElementTypeCode ()))
            installed.add (this);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols)
    {
        return new MapEditor (tables, cols);
    }
}
