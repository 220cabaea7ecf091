/*
 * Provides the "pc-collection" editor for fields whose type code is 11 or 12 and whose element
 * type code is 27. The constructor passes the mapping names to AbstractCollectionEditor and
 * registers order-column and meta-column info with their labels. newComponents then appends a
 * single element-column component after the superclass components. The editor acts as its own
 * InstallFactory, so getInstallFactory returns one new instance and install adds that instance
 * itself.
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
 * pc-collection
 */
public class PCObjectCollectionEditor
    extends AbstractCollectionEditor
    implements InstallFactory {

    private static final Localizer _loc = Localizer.forPackage
        (PCObjectCollectionEditor.class);

    private String _elementAttr;
    private SLabel _elementSourceLabel;
    private SLabel _elementTargetLabel;

    public PCObjectCollectionEditor(TableSelector[] tables,
        ColumnSelector[] cols) {
        super("pc-collection", "table", "ref-column", _loc, "pccollection",
            tables, cols);
        setOrderingInfo("order-column", SLabel.get(_loc, "collection-order"));
        setMetaInfo("meta-column", SLabel.get(_loc, "collection-meta"));
    }

    protected Collection newComponents() {
        Collection all = super.newComponents();

        // element
        SingleSchemaComponent comp = new SingleSchemaComponent(
            SingleSchemaComponent.COLUMN, "element-column");
        comp.setLabel(SLabel.get(_loc, "collection-pcvalue"));
        all.add(comp);

        return all;
    }

    public void install(Object uo, Collection installed) {
        if (!(uo instanceof FieldMetaData))
            return;

        FieldMetaData field = (FieldMetaData) uo;
        // Type code 11 or 12 passes this gate; any other code returns before the element check, so
        // type 13 with element 27 is not installed.
        if(field.getTypeCode() != 11
            && field.getTypeCode() != 12)
            return;

        if(27 != field.getElementTypeCode())
            return;
        installed.add(this);
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos,
        TableSelector[] tables,
        ColumnSelector[] cols) {
        return new PCObjectCollectionEditor(tables, cols);
    }
}
