package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.ReferenceComponent;
import kodo.jdbc.ide.meta.TableSelector;

import serp.util.Localizer;

/**
 * Editor for mappings whose join table also holds a foreign key to the
 * related class: the element foreign key is edited as a reference.
 */
public class ManyEditor
    extends AbstractCollectionEditor
{
    private String _elementAttr;
    private SLabel _elementSourceLabel;
    private SLabel _elementTargetLabel;

    public ManyEditor (String type, String tableAttr, String colAttr,
        Localizer loc, String infoKey, TableSelector[] tables,
        ColumnSelector[] cols)
    {
        super (type, tableAttr, colAttr, loc, infoKey, tables, cols);
    }

    /**
     * Edit the foreign key to the related class under attribute
     * <code>attr</code>, with labels for its local and target columns.
     */
    public void setElementInfo (String attr, SLabel source, SLabel target)
    {
        // A null attr, the default, adds no reference.
        _elementAttr = attr;
        _elementSourceLabel = source;
        _elementTargetLabel = target;
    }

    protected Collection newComponents ()
    {
        Collection all = super.newComponents ();
        // Added last, after any meta and ordering columns from the superclasses.
        if (_elementAttr != null)
            all.add (newReference (_elementAttr, _elementSourceLabel,
                _elementTargetLabel));
        return all;
    }

    /**
     * A reference component for the foreign key under the given attribute.
     */
    protected ReferenceComponent newReference (String attr, SLabel source,
        SLabel target)
    {
        // The reference gets both the table and the column selectors. Its labels are set after
        // construction.
        ReferenceComponent ref = new ReferenceComponent (getMappingType (),
            null, attr, getTableSelectors (), getColumnSelectors ());
        ref.setSourceLabel (source);
        ref.setTargetLabel (target);
        return ref;
    }
}
