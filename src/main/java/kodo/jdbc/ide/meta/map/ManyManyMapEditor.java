package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * many-many-map: a map of persistent keys to persistent values held in a
 * join table with a foreign key for each.
 */
public class ManyManyMapEditor
    extends ManyEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (ManyManyMapEditor.class);

    /**
     * The element info describes the value side; the key side is a second reference added in
     * newComponents.
     */
    public ManyManyMapEditor (TableSelector[] tables, ColumnSelector[] cols)
    {
        super ("many-many-map", "table", "ref-column", _loc, "manymanymap",
            tables, cols);
        setMetaInfo ("meta-column", SLabel.get (_loc, "map-meta"));
        setElementInfo ("value-column", SLabel.get (_loc, "map-value-source"),
            SLabel.get (_loc, "map-value-target"));
    }

    /**
     * Appends a key-column reference, with its own source and target labels, to the components of
     * the base.
     */
    protected Collection newComponents ()
    {
        Collection all = super.newComponents ();
        all.add (newReference ("key-column", SLabel.get (_loc,
            "map-key-source"), SLabel.get (_loc, "map-key-target")));
        return all;
    }

    /**
     * Installs for maps whose keys and values are persistent objects.
     */
    public void install (Object uo, Collection installed)
    {
        if (!(uo instanceof FieldMetaData))
            return;
        FieldMetaData fmd = (FieldMetaData) uo;
        // Type code 13 with key and element type code 15. A key of code 15 with a simple value
        // goes to ManyNMapEditor; simple keys and values go to MapEditor.
        if (fmd.getTypeCode () == 13 && fmd.getKeyTypeCode () == 15
            && fmd.getElementTypeCode () == 15)
            installed.add (this);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos, TableSelector[] tables,
        ColumnSelector[] cols)
    {
        return new ManyManyMapEditor (tables, cols);
    }
}
