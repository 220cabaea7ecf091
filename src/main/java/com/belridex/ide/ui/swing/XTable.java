package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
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

    public XTable (TableModel model)
    {
	super (model);
    }

    public XTable (TableModel model, TableColumnModel columns)
    {
	super (model, columns);
    }

    public XTable (TableModel model, TableColumnModel columns, ListSelectionModel selection)
    {
	super (model, columns, selection);
    }

    public XTable (int rows, int cols)
    {
	super (rows, cols);
    }

    public XTable (Vector data, Vector names)
    {
	super (data, names);
    }

    public XTable (Object [][] data, Object [] names)
    {
	super (data, names);
    }
}
