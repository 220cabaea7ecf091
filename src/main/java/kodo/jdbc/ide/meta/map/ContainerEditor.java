package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.OptionalSchemaComponent;
import kodo.jdbc.ide.meta.TableSelector;

import serp.util.Localizer;

/**
 * Editor for container mappings held in a table of their own, joined to
 * the owner by a foreign key. It can offer an optional meta column.
 */
public class ContainerEditor
    extends ForeignKeyEditor
{
    private String _metaAttr;
    private SLabel _metaLabel;

    public ContainerEditor (String type, String tableAttr, String colAttr,
        Localizer loc, String infoKey, TableSelector[] tables,
        ColumnSelector[] cols)
    {
        super (type, tableAttr, colAttr, loc, infoKey, tables, cols);
    }

    /**
     * Offer an optional column, named by attribute <code>attr</code>,
     * that records the type of the stored values.
     */
    public void setMetaInfo (String attr, SLabel label)
    {
        // A null attr, the default, offers no meta column.
        _metaAttr = attr;
        _metaLabel = label;
    }

    protected Collection newComponents ()
    {
        Collection all = super.newComponents ();
        // The meta column is appended after the foreign key editor's components.
        if (_metaAttr != null)
            all.add (newOptionalColumn (_metaAttr, _metaLabel));
        return all;
    }

    /**
     * An optional column component for the given attribute.
     */
    protected OptionalSchemaComponent newOptionalColumn (String attr,
        SLabel label)
    {
        // It uses the same column selectors as the mapping's other columns.
        OptionalSchemaComponent comp = new OptionalSchemaComponent
            (OptionalSchemaComponent.COLUMN, attr, getMappingType ());
        comp.setLabel (label);
        comp.setSelectors (getColumnSelectors ());
        return comp;
    }
}
