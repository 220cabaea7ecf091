/*
 * Provides the "pc-n-map" editor, which installs itself for fields with type code 13, key type
 * code 27 and an element type code accepted by Mappings.isValue. It mirrors the n-pc-map editor
 * with the key and element conditions swapped. After the ContainerEditor components, newComponents
 * adds a key-column and a value-column component. getInstallFactory returns a new instance that is
 * its own factory, and install adds that instance to the caller's collection.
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
 * pc-n-map
 */
public class PCObjectNMapEditor
    extends ContainerEditor
    implements InstallFactory {

    private static final Localizer _loc = Localizer.forPackage
        (PCObjectNMapEditor.class);

    private String _elementAttr;
    private SLabel _elementSourceLabel;
    private SLabel _elementTargetLabel;

    public PCObjectNMapEditor(TableSelector[] tables,
        ColumnSelector[] cols) {
        super("pc-n-map", "table", "ref-column", _loc, "pcnmap",
            tables, cols);
    }

    protected Collection newComponents() {
        Collection all = super.newComponents();

        // key
        SingleSchemaComponent comp = new SingleSchemaComponent(
            SingleSchemaComponent.COLUMN, "key-column");
        comp.setLabel(SLabel.get(_loc, "map-key"));
        all.add(comp);

        // element
        comp = new SingleSchemaComponent(
            SingleSchemaComponent.COLUMN, "value-column");
        comp.setLabel(SLabel.get(_loc, "map-pcvalue"));
        all.add(comp);

        return all;
    }

    public void install(Object uo, Collection installed) {
        if (!(uo instanceof FieldMetaData))
            return;

        FieldMetaData fmd = (FieldMetaData) uo;
        if(fmd.getTypeCode() != 13)
            return;

        // The key must be exactly 27, while the element only needs to pass isValue; key 27 with
        // element 27 is installed only if isValue accepts 27.
        if (27 == fmd.getKeyTypeCode()
            && Mappings.isValue(fmd.getElementTypeCode())) {
            installed.add(this);
        }
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos,
        TableSelector[] tables,
        ColumnSelector[] cols) {
        return new PCObjectNMapEditor(tables, cols);
    }
}
