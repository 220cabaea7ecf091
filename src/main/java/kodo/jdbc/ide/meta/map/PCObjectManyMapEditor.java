/*
 * Provides the "pc-many-map" editor, a ManyEditor configured with meta-column and value-column
 * element info. It also adds a key-column component labelled from map-pckey. install accepts a
 * field only when its type code is 13, its element type code is 15 and its key type code is 27.
 * The editor is its own InstallFactory; getInstallFactory ignores the repository argument and
 * returns a new instance.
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
 * pc-many-map
 */
public class PCObjectManyMapEditor
    extends ManyEditor
    implements InstallFactory {

    private static final Localizer _loc = Localizer.forPackage
        (PCObjectManyMapEditor.class);

    public PCObjectManyMapEditor(TableSelector[] tables,
        ColumnSelector[] cols) {
        super("pc-many-map", "table", "ref-column", _loc, "pcmanymap", tables,
            cols);
        setMetaInfo("meta-column", SLabel.get(_loc, "map-meta"));
        setElementInfo("value-column", SLabel.get(_loc, "map-value-source"),
            SLabel.get(_loc, "map-value-target"));
    }

   protected Collection newComponents() {
        Collection all = super.newComponents();

        // key
        SingleSchemaComponent comp = new SingleSchemaComponent(
            SingleSchemaComponent.COLUMN, "key-column");
        comp.setLabel(SLabel.get(_loc, "map-pckey"));
        all.add(comp);

        return all;
    }

    public void install(Object uo, Collection installed) {
        if (!(uo instanceof FieldMetaData))
            return;

        FieldMetaData fmd = (FieldMetaData) uo;
        // Fields of any other type code return before the element or key codes are read.
        if (fmd.getTypeCode() != 13)
            return;

        // Both codes must match exactly: element 15 with any key other than 27 is skipped.
        if (fmd.getElementTypeCode() == 15
            && fmd.getKeyTypeCode() == 27) {
            installed.add(this);
        }
    }


    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos,
        TableSelector[] tables,
        ColumnSelector[] cols) {
        return new PCObjectManyMapEditor(tables, cols);
    }
}
