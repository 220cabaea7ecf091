package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.TableSelector;

import serp.util.Localizer;

/**
 * Editor for collection mappings; it can offer an optional ordering
 * column.
 */
public class AbstractCollectionEditor
    extends ContainerEditor
{
    private String _orderAttr;
    private SLabel _orderLabel;

    public AbstractCollectionEditor (String type, String tableAttr,
        String colAttr, Localizer loc, String infoKey, TableSelector[] tables,
        ColumnSelector[] cols)
    {
        super (type, tableAttr, colAttr, loc, infoKey, tables, cols);
    }

    /**
     * Offer an optional column, named by attribute <code>attr</code>,
     * that keeps the order of the elements.
     */
    public void setOrderingInfo (String attr, SLabel label)
    {
        // A null attr, the default, offers no ordering column.
        _orderAttr = attr;
        _orderLabel = label;
    }

    protected Collection newComponents ()
    {
        Collection all = super.newComponents ();
        // Appended after the container's components, so it follows the meta column when both are
        // set.
        if (_orderAttr != null)
            all.add (newOptionalColumn (_orderAttr, _orderLabel));
        return all;
    }

    /**
     * Whether the field is an array or collection.
     */
    static boolean isCollection (int typeCode)
    {
        // Subclasses' install checks share this test.
        return typeCode == 11 || typeCode == 12;
    }
}
