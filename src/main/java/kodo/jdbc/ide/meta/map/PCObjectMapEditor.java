/*
 * Provides the "pc-map" editor for fields with type code 13 whose element and key type codes are
 * both 27. It builds on ContainerEditor, passing the table and ref-column attributes.
 * newComponents appends a key-column component and then a value-column component, each labelled
 * from this package's localizer. The editor is its own InstallFactory, so getInstallFactory
 * returns a fresh instance and install adds that same instance when the field matches.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.SingleSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * pc-map
 */
public class PCObjectMapEditor
    extends ContainerEditor
    implements InstallFactory {

    private static final Localizer _loc = Localizer.forPackage
        (PCObjectMapEditor.class);

    private String _elementAttr;
    private SLabel _elementSourceLabel;
    private SLabel _elementTargetLabel;

    public PCObjectMapEditor(TableSelector[] tables,
        ColumnSelector[] cols) {
        super("pc-map", "table", "ref-column", _loc, "pc-map",
            tables, cols);
    }

    protected Collection newComponents() {
        Collection all = super.newComponents();

        // key
        SingleSchemaComponent comp = new SingleSchemaComponent(
            SingleSchemaComponent.COLUMN, "key-column");
        comp.setLabel(SLabel.get(_loc, "pc-map-key"));
        all.add(comp);

        // value
        comp = new SingleSchemaComponent(
            SingleSchemaComponent.COLUMN, "value-column");
        comp.setLabel(SLabel.get(_loc, "pc-map-value"));
        all.add(comp);

        return all;
    }

    public void install(Object uo, Collection installed) {
        if (!(uo instanceof FieldMetaData))
            return;

        FieldMetaData fmd = (FieldMetaData) uo;
        if(fmd.getTypeCode() != 13)
            return;

        // Only an exact 27 on both element and key passes; element 27 with a key code of 15, for
        // instance, adds nothing.
        if (27 == fmd.getElementTypeCode()
            && 27 == fmd.getKeyTypeCode()) {
            installed.add(this);
        }
    }


    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos,
        TableSelector[] tables,
        ColumnSelector[] cols) {
        return new PCObjectMapEditor(tables, cols);
    }
}
