/*
 * Provides the "one-one" editor, built on ForeignKeyEditor with a column attribute and no table
 * attribute of its own. newComponents adds an optional reference section: a ReferenceComponent
 * over table and ref-column, wrapped in an AdvancedComponent keyed on "table". Unlike its
 * siblings, the editor does not install itself. getInstallFactory returns a private Factory that
 * owns one editor and adds it for each field whose type code is 15.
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
 * one-one
 */
public class OneOneEditor
    extends ForeignKeyEditor {

    private static final Localizer _loc = Localizer.forPackage
        (OneOneEditor.class);

    public OneOneEditor(TableSelector[] tables,
        ColumnSelector[] cols) {
        super("one-one", null, "column", _loc, "oneone",
            tables, cols);
    }


    protected Collection newComponents() {
        Collection comps = super.newComponents();

        ReferenceComponent ref = new ReferenceComponent(null, "table",
            "ref-column", getTableSelectors(), getColumnSelectors());
        ref.setSourceLabel(SLabel.get(_loc, "oneone-source"));
        AdvancedComponent comp = new AdvancedComponent(
            SLabel.get(_loc, "oneone-enable"), "table", ref);
        comps.add(comp);

        return comps;
    }




    public static InstallFactory getInstallFactory
        (JDOMetaDataRepository repos,
        TableSelector[] tables,
        ColumnSelector[] cols) {
        return new Factory(tables, cols);
    }

    private static class Factory
        implements InstallFactory {

        /**
         * Created once per factory, so every matching field receives the same editor instance.
         */
        private OneOneEditor _one;

        Factory(TableSelector[] tables, ColumnSelector[] cols) {
            _one = new OneOneEditor(tables, cols);
        }

        public void install(Object uo, Collection installed) {
            if (!(uo instanceof FieldMetaData))
                return;

            FieldMetaData fmd = (FieldMetaData) uo;
            if(fmd.getTypeCode() != 15)
                return;

            installed.add(_one);
        }
    }

}
