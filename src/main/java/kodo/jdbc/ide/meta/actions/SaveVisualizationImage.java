package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.ui.FilePicker;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JComponent;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.editor.VisualizationEditor;

import serp.util.Localizer;

/**
 * Saves the graph of the active visualization editor as a PNG image.
 */
public class SaveVisualizationImage
    extends AbstractWorkbenchAction {

    private static final Localizer _loc = Localizer.forPackage
        (SaveVisualizationImage.class);

    public static final String NAME = _loc.get ("savevisual-label");
    private static final Icon ICON = getIcon (SaveVisualizationImage.class);

    public SaveVisualizationImage (WorkbenchController workbench) {
        super (NAME, ICON, workbench);
    }

    /**
     * Enabled while a visualization editor is the active editor.
     */
    public boolean isActionEnabled () {
        return getEditingPane () != null && getEditingPane ().
            getCurrentEditor () instanceof VisualizationEditor;
    }

    protected void safeActionPerformed ()
        throws Exception {
        // Checked again because the active editor may have changed since the action was last
        // enabled.
        if (!isActionEnabled ())
            return;
        File file = FilePicker.saveFile (NAME, _loc.get
            ("savevisual-filter-desc"), ".png");
        // Null means the file picker was cancelled.
        if (file == null)
            return;
        writeImage (((VisualizationEditor) getEditingPane ().
            getCurrentEditor ()).getGraphComponent (), file);
    }

    /**
     * Paint the given component into a PNG file.
     */
    static void writeImage (JComponent comp, File file)
        throws IOException {
        // At least 1 by 1, because BufferedImage rejects a zero width or height, which a component
        // that is not laid out yet has.
        BufferedImage image = new BufferedImage (Math.max (1, comp.
            getWidth ()), Math.max (1, comp.getHeight ()),
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics ();
        // The background is filled first because a new RGB image starts black, and a component
        // that is not opaque would let that black show through.
        g.setColor (comp.getBackground ());
        g.fillRect (0, 0, image.getWidth (), image.getHeight ());
        comp.paint (g);
        g.dispose ();
        ImageIO.write (image, "png", file);
    }
}
