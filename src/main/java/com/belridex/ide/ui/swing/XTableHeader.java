/*
 * Table header that forwards either no argument or a column model to AliasComponents.TableHeader.
 */
package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

import javax.swing.table.TableColumnModel;

public class XTableHeader extends AliasComponents.TableHeader
{
    public XTableHeader ()
    {
	super ();
    }

    public XTableHeader (TableColumnModel model)
    {
	super (model);
    }
}
