/*
 * Provides the "pc" editor, a ColumnEditor for fields whose type code is 27, which picks a column
 * through the given column selectors. newComponents appends an AdvancedComponent keyed on "table"
 * that wraps a ReferenceComponent over table and ref-column, so a referenced table can be chosen
 * optionally. The table selectors are kept in a field because ColumnEditor receives only the
 * column selectors, and newComponents needs both.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.AdvancedComponent;
import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.ReferenceComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * pc
 */
public class PCObjectOneOneEditor
    extends ColumnEditor
    implements InstallFactory {

    private static final Localizer _loc = Localizer.forPackage
        (PCObjectOneOneEditor.class);

    /**
     * Set once in the constructor and read only by newComponents in this class.
     */
    protected TableSelector[] _tables;

    public PCObjectOneOneEditor(TableSelector[] tables,
        ColumnSelector[] sels) {
        super("pc", "column", _loc, "pc", "columnsel", sels);
        _tables = tables;
    }

    public void install(Object uo, Collection installed) {
        if (!(uo instanceof FieldMetaData))
            return;

        FieldMetaData field = (FieldMetaData) uo;
        if(27 == field.getTypeCode())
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
        return new PCObjectOneOneEditor(tables, cols);
    }
}
