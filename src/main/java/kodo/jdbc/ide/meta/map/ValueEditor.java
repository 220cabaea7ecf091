/*
 * Provides the "value" editor, a ColumnEditor for fields whose type code Mappings.isValue accepts,
 * with the column chosen through the given column selectors. newComponents adds an optional
 * AdvancedComponent keyed on "table" that wraps a ReferenceComponent over table and ref-column.
 * The table selectors are held here because only the column selectors go to the superclass.
 * getInstallFactory returns a new instance that is its own factory.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.AdvancedComponent;
import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.ReferenceComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.meta.Mappings;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * value
 */
public class ValueEditor
    extends ColumnEditor
    implements InstallFactory {

    private static final Localizer _loc = Localizer.forPackage
        (ValueEditor.class);

    protected TableSelector[] _tables;

    public ValueEditor(TableSelector[] tables,
        ColumnSelector[] sels) {
        super("value", "column", _loc, "value", "columnsel", sels);
        _tables = tables;
    }

    public void install(Object uo, Collection installed) {
        if (!(uo instanceof FieldMetaData))
            return;

        // Non-field objects have already returned, so the cast cannot fail.
        if (Mappings.isValue(((FieldMetaData) uo).getTypeCode()))
            installed.add(this);
    }

    protected Collection newComponents() {
        Collection all = super.newComponents();

        ReferenceComponent ref = new ReferenceComponent(null, "table",
            "ref-column", _tables, getColumnSelectors());
        ref.setSourceLabel(SLabel.get(_loc, "value-source"));
        AdvancedComponent comp = new AdvancedComponent(
            SLabel.get(_loc, "value-enable"), "table", ref);
        all.add(comp);

        return all;
    }

    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos,
        TableSelector[] tables,
        ColumnSelector[] cols) {
        return new ValueEditor(tables, cols);
    }
}
