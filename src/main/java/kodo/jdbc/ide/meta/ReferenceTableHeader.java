/*
 * A table header that shows the owning ReferenceComponent's source and target label descriptions
 * as tooltips over columns 0 and 1.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.ui.swing.XTableHeader;

import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

/**
 * <p>A {@link javax.swing.table.JTableHeader} that renders column
 * tooltips.</p>
 *
 */
class ReferenceTableHeader
    extends XTableHeader {

    private final ReferenceComponent owner;

    ReferenceTableHeader(ReferenceComponent owner,
        TableColumnModel columnModel) {
        super(columnModel);
        this.owner = owner;
    }

    public String getToolTipText(MouseEvent me) {
        // Columns are found by mouse position; other columns, and -1 outside any column, fall back
        // to the default tooltip.
        int col = columnAtPoint(me.getPoint());
        switch (col) {
        case 0:
            return owner._sourceLabel.getDesc();
        case 1:
            return owner._targetLabel.getDesc();
        default:
            return super.getToolTipText(me);
        }
    }
}
