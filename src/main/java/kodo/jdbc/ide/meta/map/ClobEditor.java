/*
 * Edits "clob" mappings with the same parts as BlobEditor: the inherited single column component
 * plus an advanced reference to another table and column. Unlike BlobEditor, install adds this
 * editor only for FieldMetaData objects whose type code is the CLOB code. Any other object leaves
 * the collection unchanged.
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
 * This class implements the {@link InstallFactory} to add itself
 * to {@link FieldMetaData}s of CLOB type, and supports clob mapping
 * entries.
 *
 */
public class ClobEditor
    extends ColumnEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (ClobEditor.class);

    private TableSelector[] _tables;

    public ClobEditor(TableSelector[] tables, ColumnSelector[] sels)
    {
        super("clob", "column", _loc, "clob", "columnsel", sels);
        _tables = tables;
    }

    public void install(Object uo, Collection installed)
    {
        // Non-field objects, null included, are filtered out before the cast, so the cast cannot
        // throw.
        if (!(uo instanceof FieldMetaData))
            return;

        // 9 is the CLOB type code
        if (((FieldMetaData) uo).getTypeCode() == 9)
            installed.add(this);
    }

    protected Collection newComponents()
    {
        Collection all = super.newComponents();
        // Same reference layout as BlobEditor, with clob-specific labels taken from this class's
        // localizer.
        ReferenceComponent ref = new ReferenceComponent
            (null, "table", "ref-column", _tables, getColumnSelectors());
        ref.setSourceLabel(SLabel.get(_loc, "clob-source"));
        AdvancedComponent comp = new AdvancedComponent
            (SLabel.get(_loc, "clob-enable"), "table", ref);
        all.add(comp);
        return all;
    }

    /**
     * The repository argument is unused; each call returns a new editor bound to the given
     * selectors.
     */
    public static InstallFactory getInstallFactory(JDOMetaDataRepository repos,
        TableSelector[] tables, ColumnSelector[] cols)
    {
        return new ClobEditor(tables, cols);
    }
}
