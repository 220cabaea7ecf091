/*
 * Draws each node of a schema tree by letting the superclass render it, then asking the tree's
 * SchemaGroupTreeModel for the node's type and swapping in the icon named after that type.
 */
package kodo.jdbc.ide.schema;

import com.belridex.ide.ui.swing.XDefaultTreeCellRenderer;
import com.belridex.ide.util.IconManager;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

/** 
 * Renders items from schema group trees.
 *
 */
public class SchemaTreeCellRenderer
    extends XDefaultTreeCellRenderer {

    /**
     * Shared by every renderer; icons are looked up from it by file name on each render call.
     */
    private static IconManager _icon = IconManager.forClass
        (SchemaTreeCellRenderer.class);

    /**
     * Return the model for this tree.
     */
    private SchemaGroupTreeModel getModel (JTree tree) {
        // The cast is unchecked, so this renderer only works on trees whose model is a
        // SchemaGroupTreeModel.
        return (SchemaGroupTreeModel) tree.getModel();
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean selected, boolean expanded, boolean leaf, int row,
        boolean hasFocus) {
        // Runs first so text, colours and the default icon are set before the icon is replaced
        // below.
        super.getTreeCellRendererComponent(tree, value, selected,
            expanded, leaf, row, hasFocus);
        // pick the icon by the type of schema object the node wraps
        String prefix = null;
        // getType throws IllegalArgumentException for any node that is not one of the model's own
        // nodes.
        switch (getModel(tree).getType((TreeNode) value)) {
            case SchemaGroupTreeModel.GROUP:
                prefix = "group";
                break;
            case SchemaGroupTreeModel.SCHEMA:
                prefix = "schema";
                break;
            case SchemaGroupTreeModel.TABLE:
                prefix = "table";
                break;
            case SchemaGroupTreeModel.COLUMN:
                prefix = "column";
                break;
            case SchemaGroupTreeModel.FK:
                prefix = "fk";
                break;
            default:
                // An unknown type keeps the icon the superclass set.
                return this;
        }
        // For example, a table node gives "table.gif".
        setIcon(_icon.getIcon(prefix + ".gif"));
        return this;
    }
}
