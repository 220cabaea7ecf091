/*
 * Base for editors whose component list, built by MultipleEditor, gains one single-column schema
 * component for a configurable attribute. Subclasses such as BlobEditor and ClobEditor call
 * super.newComponents first, append their own parts, and reuse the column selectors through
 * getColumnSelectors.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.SingleSchemaComponent;

import serp.util.Localizer;

/**
 * Convenience class for MappingInfoEditors that add a single schema
 * column component.
 *
 */
public class ColumnEditor
    extends MultipleEditor
{
    private final ColumnSelector[] _cols;
    private final String _attr;
    private final SLabel _colLabel;

    public ColumnEditor(String type, String attr, Localizer loc,
        String infoKey, String helpKey, ColumnSelector[] cols)
    {
        super(type, loc, infoKey);
        _attr = attr;
        // The column label is resolved once here from the help key, so every component built later
        // shares it.
        _colLabel = SLabel.get(loc, helpKey);
        _cols = cols;
    }

    protected Collection newComponents()
    {
        // The parent's components come first, and the column component is appended after them.
        Collection all = super.newComponents();
        // 3 selects the column kind of schema component
        SingleSchemaComponent comp = new SingleSchemaComponent
            (SingleSchemaComponent.COLUMN, _attr, getMappingType());
        comp.setLabel(_colLabel);
        comp.setSelectors(_cols);
        all.add(comp);
        return all;
    }

    protected ColumnSelector[] getColumnSelectors()
    {
        return _cols;
    }
}
