package kodo.jdbc.ide.meta;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.tree.TreeSelectionModel;

import kodo.jdbc.ide.schema.SchemaGroupTreeModel;
import kodo.jdbc.ide.schema.SchemaProvider;
import kodo.jdbc.ide.schema.SchemaSelect;

import serp.util.Localizer;

/**
 * Selects a table or a column of the provider's schema in a dialog.
 */
public class SchemaSelector
    implements ColumnSelector, TableSelector
{
    private static final Localizer _loc = Localizer.forPackage
        (SchemaSelector.class);

    private final SchemaProvider _provider;
    private final Component _owner;
    private final int _type;
    private final String _label;
    /**
     * Null until something is picked. A cancelled show() leaves it unchanged, so the getters
     * return the last value picked.
     */
    private String _value;

    /**
     * @param type {@link SchemaGroupTreeModel#TABLE} or
     * {@link SchemaGroupTreeModel#COLUMN}
     */
    public SchemaSelector (SchemaProvider provider, Component owner,
        int type, String label)
    {
        _provider = provider;
        _owner = owner;
        _type = type;
        _label = label;
    }

    public String getLabel ()
    {
        return _label;
    }

    /**
     * Tables are selected by full name, columns by simple name.
     */
    public boolean show ()
    {
        // Any type other than TABLE is treated as a column.
        String msg = _loc.get ((_type == SchemaGroupTreeModel.TABLE)
            ? "schemasel-table" : "schemasel-column");
        String[] sel;
        if (_type == SchemaGroupTreeModel.TABLE)
            sel = SchemaSelect.selectFullNamesByDialog (_provider.
                getSchemaGroup (), JOptionPane.getFrameForComponent (_owner),
                _label, msg, TreeSelectionModel.SINGLE_TREE_SELECTION, _type);
        else
            sel = SchemaSelect.selectNamesByDialog (_provider.
                getSchemaGroup (), JOptionPane.getFrameForComponent (_owner),
                _label, msg, TreeSelectionModel.SINGLE_TREE_SELECTION, _type);
        // A null or empty result counts as a cancel. The dialog allows only a single selection, so
        // only the first name is used.
        if (sel == null || sel.length == 0)
            return false;
        _value = sel[0];
        return true;
    }

    /**
     * Both getters return the same value; which one means anything depends on the type given to
     * the constructor.
     */
    public String getTableName ()
    {
        return _value;
    }

    public String getColumnName ()
    {
        return _value;
    }
}
