package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XToolBar;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A panel with a {@link AddRemoveTable} and buttons to add or remove
 * entries.
 */
public class AddRemoveTablePanel
    extends XPanel
{
    private final AddRemoveTable _table;


    /**
     * Default constructor. Provides a table and buttons with default icons.
     */
    public AddRemoveTablePanel()
    {
        this(new AddRemoveTable());
    }

    /**
     * Constructor. Provides buttons with default icons.
     *
     * @param table the table to display in the center of the panel
     */
    public AddRemoveTablePanel(AddRemoveTable table)
    {
        this(new XScrollPane(table), table);
    }

    /**
     * Constructor. Provides buttons with default icons.
     *
     * @param internal the internal component to display in the panel
     * @param table the table to display in the center of the panel
     */
    public AddRemoveTablePanel(JComponent internal, AddRemoveTable table)
    {
        this(internal, table, true, true);
    }

    /**
     * Constructor. Provides the given table and plus/minus buttons with
     * default icons.
     *
     * @param internal the internal component to display in the panel
     * @param table the table to display in the center of the panel
     * @param addremove whether to show the add and remove buttons
     * @param move whether to show the move up and move down buttons
     */
    public AddRemoveTablePanel(JComponent internal, AddRemoveTable table,
        boolean addremove, boolean move)
    {
        // Each icon is null when its button group is turned off, and the null makes the main
        // constructor leave that button out. The class object is looked up once and cached in
        // panelClass so the four image lookups share it.
        this(internal, table,
            (!addremove) ? null : new ImageIcon((panelClass == null ? (
                panelClass = loadClass("com.belridex.ide.ui.AddRemoveTablePanel"))
                : panelClass).getResource("plus.gif")),
            (!addremove) ? null : new ImageIcon((panelClass == null ? (
                panelClass = loadClass("com.belridex.ide.ui.AddRemoveTablePanel"))
                : panelClass).getResource("minus.gif")),
            (!move) ? null : new ImageIcon((panelClass == null ? (
                panelClass = loadClass("com.belridex.ide.ui.AddRemoveTablePanel"))
                : panelClass).getResource("up.gif")),
            (!move) ? null : new ImageIcon((panelClass == null ? (
                panelClass = loadClass("com.belridex.ide.ui.AddRemoveTablePanel"))
                : panelClass).getResource("down.gif")));
    }

    /**
     * Constructor. Provides the given table and plus/minus buttons with
     * the given icons.
     *
     * @param internal the internal component to display in the panel
     * @param table the table to display in the center of the panel
     */
    public AddRemoveTablePanel(JComponent internal, AddRemoveTable table,
        Icon addIcon, Icon removeIcon, Icon moveUpIcon, Icon moveDownIcon)
    {
        // A null icon leaves its button out, so any subset of the four buttons can appear; they
        // are added top to bottom in the order add, remove, up, down.
        _table = table;

        setLayout(new BorderLayout());

        add(internal, BorderLayout.CENTER);

        JToolBar buttonPanel = new XToolBar(SwingConstants.VERTICAL);
        buttonPanel.setFloatable(false);
        add(buttonPanel, BorderLayout.EAST);

        Action addAction = table.getAddAction();
        Action removeAction = table.getRemoveAction();
        Action moveUpAction = table.getMoveUpAction();
        Action moveDownAction = table.getMoveDownAction();

        if (addIcon != null) {
            JButton addButton = new XButton();

            // An icon already set on the table's action is kept; the given icon is only a
            // fallback. Setting it on the action changes every other component bound to that
            // action as well.
            if (addAction.getValue(Action.SMALL_ICON) == null)
                addAction.putValue(Action.SMALL_ICON, addIcon);

            addButton.setAction(addAction);
            buttonPanel.add(addButton);
        }

        if (removeIcon != null) {
            JButton removeButton = new XButton();

            if (removeAction.getValue(Action.SMALL_ICON) == null)
                removeAction.putValue(Action.SMALL_ICON, removeIcon);

            removeButton.setAction(removeAction);
            buttonPanel.add(removeButton);
        }

        if (moveUpIcon != null) {
            JButton moveUpButton = new XButton();

            if (moveUpAction.getValue(Action.SMALL_ICON) == null)
                moveUpAction.putValue(Action.SMALL_ICON, moveUpIcon);

            moveUpButton.setAction(moveUpAction);
            buttonPanel.add(moveUpButton);
        }

        if (moveDownIcon != null) {
            JButton moveDownButton = new XButton();

            if (moveDownAction.getValue(Action.SMALL_ICON) == null)
                moveDownAction.putValue(Action.SMALL_ICON, moveDownIcon);

            moveDownButton.setAction(moveDownAction);
            buttonPanel.add(moveDownButton);
        }
    }


    /**
     * Return the internal table.
     */
    public AddRemoveTable getTable()
    {
        return _table;
    }


	/**
	 * Turns a missing class into an error, so a failed lookup stops construction rather than
	 * returning null.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
/**
 * Cache for this class, filled on first use by the four-argument constructor.
 */
static Class panelClass;
}
