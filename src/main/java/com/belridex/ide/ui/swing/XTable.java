package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.table.TableModel;

/**
 * Table built on AliasComponents.Table; constructors only forward their arguments
 * to super.
 */
public class XTable extends AliasComponents.Table
{
    public XTable ()
    {
	super ();
    }

    /**
     * LogTable passes a DefaultTableModel here, so its columns exist when it sets their widths.
     */
    public XTable (TableModel model)
    {
	super (model);
    }
}
