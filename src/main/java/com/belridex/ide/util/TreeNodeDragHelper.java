/*
 * Starts a drag from a JTree, using a translucent picture of the node under the pointer as the
 * drag image. The node is rendered with the tree's own cell renderer into an ARGB image at half
 * opacity, and a gradient is laid behind its text before the image, transferable and listener are
 * handed to startDrag.
 */
package com.belridex.ide.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TreeNodeDragHelper {
    public static void dragGestureRecognized(DragGestureEvent event, JTree tree, DragSourceListener dsl, Transferable transferable) {
	Point                  origin   = event.getDragOrigin();
	TreePath               path     = tree.getPathForLocation(origin.x, origin.y);
	// A press outside any node starts no drag.
	if (path == null) {
	    return;
	}
	Rectangle              bounds   = tree.getPathBounds(path);
	// The renderer's component is cast to JLabel and drawn unselected and without focus; row 0 is
	// passed for every node.
	JLabel label = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
		path.getLastPathComponent(),
		false,
		tree.isExpanded(path),
		tree.getModel().isLeaf(path.getLastPathComponent()),
		0,
		false
		);

	// The label sits in no layout, so it must be sized explicitly or painting would draw nothing.
	label.setSize((int) bounds.getWidth(), (int) bounds.getHeight());

	BufferedImage image    = new BufferedImage((int) bounds.getWidth(), (int) bounds.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
	Graphics2D    graphics = image.createGraphics();

	// paint the icon and text
	graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
	label.paint(graphics);

	Icon icon = label.getIcon();
	// Horizontal offset where the text begins, past the icon and its gap, so the gradient starts
	// at the text.
	int startTextAt   = (icon == null) ? 0 : (icon.getIconWidth() + label.getIconTextGap());


	// DST_OVER paints the gradient behind the label pixels already drawn instead of over them.
	graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OVER, 0.5f));
	graphics.setPaint(new GradientPaint(
	    startTextAt, 0f, SystemColor.controlShadow,
	    tree.getWidth(), 0f, new Color(255, 255, 255, 0)));
	// Filling to the tree's width is clipped to the image bounds.
	graphics.fillRect(startTextAt, 0, tree.getWidth(), image.getHeight());
	graphics.dispose();

	// A null cursor leaves the default drag cursor; the point is the image's offset from the
	// pointer.
	event.startDrag(
	    null,
	    image,
	    new Point(5, 5),
	    transferable,
	    dsl);
    }
}
