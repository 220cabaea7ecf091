/*
 * Provides the "n-pc-map" mapping editor, which installs itself only for fields with type code 13,
 * element type code 27 and a key type code accepted by Mappings.isValue. Unlike the many-map
 * editors it sets no meta or element info in the constructor. Instead, newComponents adds two
 * single-column components, key-column then value-column, after the ContainerEditor components.
 * getInstallFactory ignores the repository and returns a new editor that serves as its own
 * factory.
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
 * n-pc-map
 */
public class NPCObjectMapEditor
    extends ContainerEditor
    implements InstallFactory {

    private static final Localizer _loc = Localizer.forPackage
        (NPCObjectMapEditor.class);

    private String _elementAttr;
    private SLabel _elementSourceLabel;
    private SLabel _elementTargetLabel;

    public NPCObjectMapEditor(TableSelector[] tables,
        ColumnSelector[] cols) {
        super("n-pc-map", "table", "ref-column", _loc, "npcmap",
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
        // All three checks must pass: a field with type code 13 and element code 27 but a key code
        // that isValue rejects is left out.
        if(fmd.getTypeCode() != 13)
            return;

        if (27 == fmd.getElementTypeCode()
            && Mappings.isValue(fmd.getKeyTypeCode())) {
            installed.add(this);
        }
    }


    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos,
        TableSelector[] tables,
        ColumnSelector[] cols) {
        return new NPCObjectMapEditor(tables, cols);
    }

}
