/*
 * Edits "blob" mappings: the single column component inherited from ColumnEditor, plus an advanced
 * section that references another table and column. As an install factory it adds itself for every
 * user object it is offered, without checking the object's type. The static getInstallFactory
 * ignores the repository and builds a new editor from the given selectors.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.AdvancedComponent;
import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.ReferenceComponent;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * This class implements the {@link InstallFactory} to add itself
 * to every user object, and supports blob mapping entries.
 *
 */
public class BlobEditor
    extends ColumnEditor
    implements InstallFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (BlobEditor.class);

    protected TableSelector[] _tables;

    public BlobEditor(TableSelector[] tables, ColumnSelector[] sels)
    {
        // Arguments in ColumnEditor order: "blob" is both mapping type and info key, "column" is
        // the edited attribute, and "columnsel" is the help key for the column label.
        super("blob", "column", _loc, "blob", "columnsel", sels);
        _tables = tables;
    }

    public void install(Object uo, Collection installed)
    {
        installed.add(this);
    }

    protected Collection newComponents()
    {
        Collection all = super.newComponents();
        // Pairs the "table" and "ref-column" attribute names with the table selectors and with the
        // same column selectors used for the main column.
        ReferenceComponent ref = new ReferenceComponent
            (null, "table", "ref-column", _tables, getColumnSelectors());
        ref.setSourceLabel(SLabel.get(_loc, "blob-source"));
        // Places the reference inside an advanced section under a localized enable label, passing
        // the "table" attribute name to it.
        AdvancedComponent comp = new AdvancedComponent
            (SLabel.get(_loc, "blob-enable"), "table", ref);
        all.add(comp);
        return all;
    }

    public static InstallFactory getInstallFactory(JDOMetaDataRepository repos,
        TableSelector[] tables, ColumnSelector[] cols)
    {
        return new BlobEditor(tables, cols);
    }
}
