package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.visual.GraphComponent;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.meta.visual.GraphDetail;
import kodo.jdbc.ide.meta.visual.GraphLegend;
import kodo.jdbc.ide.meta.visual.GraphManager;
import kodo.jdbc.ide.meta.visual.KodoGraphUI;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Shows the classes chosen for visualization with their mappings as a
 * graph. Its context pane changes the graph detail, shows the legend and
 * imports tables of the schema.
 */
public class VisualizationEditor
    implements Editor {

    private static final Localizer _loc = Localizer.forPackage
        (VisualizationEditor.class);
    private static final IconManager _icon = IconManager.forClass
        (KodoWorkbench.class);

    /**
     * The id of the single visualization editor.
     */
    public static final String ID = "$VISUAL$";

    private final KodoWorkbench _workbench;
    private final VisualizationEditorFactory _factory;
    private final GraphDetail _detail;
    private final GraphManager _manager;
    private final GraphComponent _graph;
    private final JComponent _component;

    public VisualizationEditor (EditingPane pane,
        VisualizationEditorFactory factory) {
        _workbench = pane.getWorkbench ();
        _factory = factory;
        _detail = new GraphDetail (_workbench.getWorkbenchConfiguration ());
        _manager = new GraphManager (_workbench, factory.getRepository (),
            _detail);
        // The graph starts with no classes; they are added later through addToGraph.
        _graph = new GraphComponent (_manager.generateGraph
            (new ClassMetaData[0]), new KodoGraphUI (_manager, true));
        // Paired with unmanage in notifyClose.
        _manager.manage (_graph);
        _component = new XScrollPane (_graph);
    }

    /**
     * Add the classes of the given metadatas to the graph.
     */
    public void addToGraph (ClassMetaData[] metas) {
        _manager.addToGraph (metas);
        // The layout is rebuilt after each change so that new nodes are placed.
        _graph.rebuildLayout ();
    }

    /**
     * Remove the classes of the given metadatas from the graph.
     */
    public void removeFromGraph (ClassMetaData[] metas) {
        // Classes are removed one at a time, then the layout is rebuilt once.
        for (int i = 0; i < metas.length; i++)
            _manager.removeClass (metas[i]);
        _graph.rebuildLayout ();
    }

    public GraphComponent getGraphComponent () {
        return _graph;
    }

    public JComponent getComponent () {
        return _component;
    }

    public String getLabel () {
        return _loc.get ("visual-label");
    }

    public Icon getIcon () {
        return _icon.getIcon ("visualize.gif");
    }

    public String getId () {
        return ID;
    }

    public EditorFactory getFactory () {
        return _factory;
    }

    /**
     * Empty: this editor keeps no changes of its own to write.
     */
    public void save () {
    }

    public void notifyActivate () {
    }

    public void notifyClose () {
        // The manager releases the graph before the factory is told that the editor is closed.
        _manager.unmanage ();
        _factory.closeEditor ();
    }

    public ContextPane getContextPane () {
        // A new context pane is made each time one is asked for.
        return new Context ();
    }

    /**
     * Buttons for the graph detail, the legend and the import of tables.
     */
    private class Context
        implements ContextPane, ActionListener {

        public JComponent activate (EditingPane pane, Editor editor) {
            JPanel panel = new XPanel (new GridLayout (3, 1, 4, 4));
            // Each key is both the localizer key of the button label and its action command.
            String[] keys = { "visual-detail", "visual-legend",
                "visual-import" };
            for (int i = 0; i < keys.length; i++) {
                JButton button = new XButton (_loc.get (keys[i]));
                button.setActionCommand (keys[i]);
                button.addActionListener (this);
                panel.add (button);
            }
            JPanel top = new XPanel ();
            top.add (panel);
            return top;
        }

        public void passivate () {
        }

        public void actionPerformed (ActionEvent ae) {
            String cmd = ae.getActionCommand ();
            if ("visual-detail".equals (cmd)) {
                // The graph is regenerated only when the dialog reports a change.
                if (_detail.configureByDialog (_graph))
                    _manager.regenerateGraph ();
            } else if ("visual-legend".equals (cmd))
                new GraphLegend (_workbench.getManager ().getFrame ()).show
                    (_graph);
            else
                VisualTableImporter.handleImport (_workbench, _manager);
            // This runs after every command, even when the detail dialog changed nothing.
            _graph.rebuildLayout ();
        }
    }
}
