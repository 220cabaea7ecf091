/*
 * Context-menu action that creates a mapping file for each selected metadata file. On the
 * project-view path, getContextAction(Browser, Node[]) stores the selected metadata nodes on this
 * instance and returns it. On the editor path, it stores the active node and returns a small
 * always-enabled action that calls perform. perform builds each mapping node through
 * MappingFileNode.createNewNode and opens each one created. The stored array carries state from
 * the menu request to perform.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.actions.UpdateAction;
import com.borland.primetime.editor.EditorContextActionProvider;
import com.borland.primetime.editor.EditorPane;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.Node;
import com.borland.primetime.vfs.InvalidUrlException;
import com.belridex.ide.ui.ExceptionPanel;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Action;

import kodo.jdbc.integration.Integration;

import serp.util.Localizer;

/**
 * Action class that implement Kodo menu items associated with the context
 * menu of metadata files.
 */
public class MappingFileCreateAction extends SafeBrowserAction
    implements ContextActionProvider, EditorContextActionProvider {

    private static final Localizer _loc = Localizer.forPackage(MappingFileCreateAction.class);

    /**
     * Overwritten by each context-action request and read by perform.
     */
    private JDOFileNode[] _files;

    public MappingFileCreateAction() {
        super(KodoTools.KODO_TOOLS, _loc.get("mappingcreate-action"), 'C',
            _loc.get("mappingcreate-action"),
            Integration.getIntegration().getIcon("AddMappingTool.gif"),
            _loc.get("mappingcreate-action"),
            _loc.get("mappingcreate-action"));
    }
        
    public void setJDOFileNodes (JDOFileNode[] files) {
        _files = files;
    }
    
    public void perform(Browser browser) throws InvalidUrlException, IOException,
        DuplicateNodeException, Exception {
        // A null result means the schema dialog was declined; such files are skipped and the
        // others are activated and opened.
        for (int i = 0; i < _files.length; i++) {
            // Passes false so the content comes from the mapping tool's refresh in writeDefault
            // rather than from an export.
            MappingFileNode file = MappingFileNode.createNewNode (browser, _files[i], false);
            if (file != null) {
                browser.setActiveNode(file, true);         
                browser.openNodes(new Node[]{file}, file);
            }
        }
    }  
    
    public Action getContextAction (Browser browser, Node[] nodes) {
        JDOFileNode[] jdos = KodoTools.getJDOFileNodes(nodes);
            
        // Returning null leaves the item off the menu when no metadata files are selected.
        if (jdos.length > 0) {
            setJDOFileNodes (jdos);
            return this;
        }
        
        return null;
    }  
    
    public Action getContextAction (EditorPane editor) {
        Node node = Browser.getActiveBrowser().getActiveNode();
        
        // Offered only when the active node is a metadata file.
        if (!(node instanceof JDOFileNode)) {
            return null;
        }
        
        MappingFileCreateAction.this.setJDOFileNodes(
            new JDOFileNode[] {(JDOFileNode)node});
        
        // Any exception from perform is shown in a dialog carrying the exception text.
        return new UpdateAction (getShortText()) {
            public void update (Object source) {
                setEnabled (true);
            }
            
            public void actionPerformed (ActionEvent event) {
                try {
                    MappingFileCreateAction.this.perform(
                        Browser.getActiveBrowser());
                }
                catch (Exception e) {
                    ExceptionPanel.showErrorDialog(null, e.toString(), e);
                }
            }
        };
    }
    
    public int getPriority () {
        return 59;
    }
}
