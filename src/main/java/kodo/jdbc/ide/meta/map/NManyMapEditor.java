/*
 * Supplies a mapping editor registered under the type "n-many-map". It offers itself for fields
 * whose element type code is 15 and whose key type code passes Mappings.isValue. The constructor
 * hands the mapping names and selectors to ManyEditor and sets meta and element column info.
 * newComponents then appends a key-column component to whatever the superclass builds. The editor
 * is its own InstallFactory, so getInstallFactory returns a fresh instance and install adds that
 * instance to the caller's collection.
 */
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
 * n-many-map
 */
public class NManyMapEditor
    extends ManyEditor
    implements InstallFactory {

    private static final Localizer _loc = Localizer.forPackage
        (NManyMapEditor.class);

    public NManyMapEditor(TableSelector[] tables,
        ColumnSelector[] cols) {
        super("n-many-map", "table", "ref-column", _loc, "nmanymap",
            tables, cols);
        setMetaInfo("meta-column", SLabel.get(_loc, "map-meta"));
        setElementInfo ("value-column", SLabel.get(_loc, "map-value-source"),
            SLabel.get(_loc, "map-value-target"));
    }

    public static InstallFactory getInstallFactory(JDOMetaDataRepository repos,
        TableSelector[] tables,
        ColumnSelector[] cols) {
        return new NManyMapEditor(tables, cols);
    }

    protected Collection newComponents() {
        Collection all = super.newComponents();

        // key
        SingleSchemaComponent comp = new SingleSchemaComponent(
            SingleSchemaComponent.COLUMN, "key-column");
        comp.setLabel(SLabel.get(_loc, "map-key"));
        all.add(comp);

        return all;
    }

    public void install(Object uo, Collection installed) {
        // Anything other than field metadata returns at once and leaves the installed collection
        // untouched.
        if (!(uo instanceof FieldMetaData))
            return;

        FieldMetaData fmd = (FieldMetaData) uo;
        if(fmd.getElementTypeCode() == 15
            && Mappings.isValue(fmd.getKeyTypeCode())) {
            installed.add(this);
        }
    }

}
