/*
 * Renders each node of the metadata tree. After the superclass formats the label, it picks an icon
 * from the node type that the tree's MetaDataTreeModel reports and resets the font to plain. It
 * then italicizes abstract classes and relabels classes not assignable to PersistenceCapable.
 * Last, it wraps an invalid node's icon in a warning overlay.
 */
package kodo.jdbc.ide.meta.explorer;

import com.belridex.ide.ui.swing.XDefaultTreeCellRenderer;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.WarningIcon;

import java.awt.Component;
import java.awt.Font;
import java.lang.reflect.Modifier;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

import kodo.jdbc.ide.meta.KodoWorkbench;

import serp.util.Localizer;

/**
 * JTree Cell renderer that knows how to add the appropriate icon for
 * a metadata's type.
 * {@link MetaDataTreeModel.MetaDataNode} knows how to describe itself.
 */
class MetaTreeCellRenderer
    extends XDefaultTreeCellRenderer {

    private static final Localizer _loc = Localizer.forPackage
        (MetaTreeCellRenderer.class);
    /**
     * Icons are looked up relative to KodoWorkbench and shared by every renderer instance.
     */
    private static IconManager _icon = IconManager.forClass
        (KodoWorkbench.class);

    private MetaDataTreeModel getModel(JTree tree) {
        // The cast assumes the tree's model is a MetaDataTreeModel; any other model throws
        // ClassCastException.
        return (MetaDataTreeModel) tree.getModel();
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean selected, boolean expanded, boolean leaf, int row,
        boolean hasFocus) {

        // do this to generate proper label formatting, etc
        super.getTreeCellRendererComponent(tree, value, selected, expanded,
            leaf, row, hasFocus);

        String prefix = null;
        // Cleared first because this component is reused for every row, so a node that sets no
        // icon would otherwise keep the previous row's icon.
        setIcon(null);
        switch (getModel(tree).getType((TreeNode) value)) {
            case MetaDataTreeModel.ROOT:
            case MetaDataTreeModel.PACKAGE:
                // Root and package nodes share folder icons, for example an expanded package gets
                // packageopen.gif.
                prefix = expanded
                    ? "packageopen"
                    : "packageclosed";
                setIcon(_icon.getIcon(prefix + ".gif"));
                break;
            case MetaDataTreeModel.META:
            case MetaDataTreeModel.FIELD: {
                Icon icon = ((MetaDataTreeModel.MetaDataNode)
                    value).getIcon();
                // A node may supply no icon, in which case the row stays iconless.
                if (icon != null)
                    setIcon(icon);
                break;
            }
        }

        // set font: abstrat classes must be made italic
        Font f = getFont();
        // Fallback order is the renderer's font, then the look-and-feel tree font, then 12-point
        // monospaced.
        if (f == null)
            f = UIManager.getFont("Tree.font");
        if (f == null)
            f = new Font("Monospaced", Font.PLAIN, 12);
        // Reset to plain on each call so that an italic font set for an earlier abstract-class row
        // does not carry over.
        setFont(f.deriveFont(Font.PLAIN));
        try {
            if (value instanceof MetaDataTreeModel.ClassNode) {
                Class type = ((MetaDataTreeModel.ClassNode) value).
                    getClassMetaData().getDescribedType();
                if (Modifier.isAbstract(type.getModifiers()))
                    setFont(f.deriveFont(Font.ITALIC));
                // The localized unenhanced label is built from the node's own text.
                if (!javax.jdo.spi.PersistenceCapable.class.isAssignableFrom
                    (type))
                    setText(_loc.get("unenhanced-label",
                        value.toString()));
            }
        } catch (Exception e) {
        }

        // invalid overlay
        if (value instanceof MetaDataTreeModel.ValidationNode &&
            ((MetaDataTreeModel.ValidationNode) value).isInvalid() &&
            getIcon() != null &&
            !(getIcon() instanceof WarningIcon))
            setIcon(new WarningIcon(getIcon()));

        return this;
    }
}
