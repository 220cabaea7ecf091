/*
 * Prints the selected editor's component as a single page. The action takes the editing pane's
 * selected component and strips any wrapping scroll panes and single-child panels. It hands the
 * result to GenericComponentPrintable, which shows the print dialog and draws the component,
 * shrunk if needed to fit the printable area.
 */
package kodo.jdbc.ide.meta.editor;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.actions.AbstractWorkbenchAction;

import serp.util.Localizer;

public class PrintAction
    extends AbstractEditorAction
{
    private static final Localizer _loc = Localizer
        .forPackage (PrintAction.class);

    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (PrintAction.class);

    public PrintAction (WorkbenchController workbench)
    {
        super (_loc.get ("print-action"), ICON, workbench);
    }

    public void safeActionPerformed ()
    {
        Component editor = getEditorComponent (getWorkbench ());
        // With no selected editor there is nothing to print, so the action does nothing.
        if (editor == null)
            return;

        new GenericComponentPrintable (editor).print ();
    }

    public static Component getEditorComponent (WorkbenchController workbench)
    {
        Component editor = workbench.getEditingPane ()
            .getSelectedComponent ();

        // unwrap any JScrollPane or single-child JPanel
        while (true)
        {
            if (editor instanceof JScrollPane)
                editor = ((JScrollPane) editor).getViewport ().getView ();
            else if (editor instanceof JPanel)
            {
                // A panel with zero or several children is printed as a whole. For example, a
                // scroll pane whose view is a panel holding one table unwraps down to that table.
                if (((JPanel) editor).getComponentCount () != 1)
                    break;
                editor = ((JPanel) editor).getComponent (0);
            }
            else
                break;
        }

        return editor;
    }

    /** Implementation of a {@link Printable} object capable of
      * printing a single {@link Component} pretty much exactly
      * as it appears on screen.
      */
    public class GenericComponentPrintable
        implements Printable
    {
        private Component toPrint;

        public GenericComponentPrintable (Component toPrint)
        {
            this.toPrint = toPrint;
        }

        public void print ()
        {
            PrinterJob printJob = PrinterJob.getPrinterJob ();
            // Without a printer job there is nothing to print to.
            if (printJob == null)
                return;

            printJob.setPrintable (this);
            // Printing runs only when the user confirms the dialog; cancelling returns quietly.
            if (printJob.printDialog ())
            {
                try
                {
                    printJob.print ();
                }
                catch (PrinterException pe)
                {
                    getWorkbench ().raiseError (pe);
                }
            }
        }

        public int print (Graphics g, PageFormat pageFormat, int pageIndex)
        {
            // All content goes on one page, so only index 0 is drawn.
            if (pageIndex > 0)
                return NO_SUCH_PAGE;

            double scale = 1.0;
            double pageWidth = pageFormat.getImageableWidth ();
            double pageHeight = pageFormat.getImageableHeight ();
            // Scaling only shrinks and never enlarges. For example, a 1000x500 component on a
            // 500x700 area gets 0.5; if the height also overflowed, the smaller ratio would win so
            // both dimensions fit.
            if (toPrint.getWidth () >= pageWidth)
                scale = pageWidth / toPrint.getWidth ();
            if (toPrint.getHeight () >= pageHeight)
                scale = Math.min (scale, pageHeight / toPrint.getHeight ());

            Graphics2D g2d = (Graphics2D) g;
            // The origin moves to the imageable corner before scaling, so the margins stay
            // unscaled.
            g2d.translate (pageFormat.getImageableX (), pageFormat.getImageableY ());

            try
            {
                // Double buffering is turned off so the component paints straight onto the printer
                // graphics; the finally block turns it back on even if painting throws.
                disableDoubleBuffering (toPrint);
                g2d.scale (scale, scale);
                toPrint.print (g2d);
            }
            finally
            {
                enableDoubleBuffering (toPrint);
            }

            return PAGE_EXISTS;
        }

        /** Disable double buffering for the given {@link Component}. */
        public void disableDoubleBuffering (Component c)
        {
            // The setting applies to every component painted through this repaint manager, not
            // only the given one.
            RepaintManager currentManager = RepaintManager.currentManager (c);
            currentManager.setDoubleBufferingEnabled (false);
        }

        /** Enable double buffering for the given {@link Component}. */
        public void enableDoubleBuffering (Component c)
        {
            RepaintManager currentManager = RepaintManager.currentManager (c);
            currentManager.setDoubleBufferingEnabled (true);
        }
    }
}
