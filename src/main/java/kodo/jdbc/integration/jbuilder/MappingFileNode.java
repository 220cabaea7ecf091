/*
 * Project node for mapping files built from metadata files. createNewNode derives the mapping
 * file's location from the metadata file, attaches the node next to it and shows it. It then fills
 * the node by export or, after a schema dialog, by refreshing every class parsed from the metadata
 * file, and saves and refreshes the project. If the dialog is declined, writeDefault returns
 * false, and createNewNode returns null without saving.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.build.CopiedResource;
import com.borland.jbuilder.node.JavaFileNode;
import com.borland.jbuilder.node.XMLFileNode;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.Icon;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.integration.MappingSchemaSelect;
import kodo.jdbc.meta.FileMappingFactory;
import kodo.jdbc.meta.MappingTool;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataParser;

/**
 * Node representing mappings.
 */
public class MappingFileNode extends XMLFileNode implements CopiedResource {

    private JavaFileNode[] _files;

    public MappingFileNode(Project project, Node parent, Url url)
        throws DuplicateNodeException {
        super(project, parent, url);
    }

    public Icon getDisplayIcon() {
        return KodoTools.MAPPING_ICON;
    }

    public boolean writeDefault (JDOFileNode file, Browser browser) throws
        IOException {

        // The configuration gets the IDE class resolver and a file-based mapping factory before
        // the MappingTool is built, so the tool resolves classes and handles mappings through
        // them.
        JDBCConfiguration conf = ConfigurationPage.getConfiguration ();
        conf.setClassResolver(JBClassLoader.getResolver());
        FileMappingFactory factory = new FileMappingFactory ();
        conf.setMappingFactory(factory);
        factory.setConfiguration(conf);
        MappingTool tool = new MappingTool(conf);

        // Existence is recorded before the dialog, so a declined dialog detaches only a node whose
        // file did not exist before.
        boolean exist = ((FileNode) this).getUrl().getFileObject().exists();
        if (!MappingSchemaSelect.configureByDialog(browser, tool, "refresh")) {
            if (!exist) {
                // remove the mapping file node
                Node parent = getParent();
                // Detaching and checking the parent drops the new node from the project.
                this.setParent(null);
                parent.check();
            }
            return false;
        }

        // The parser fills the tool's innermost repository, so refresh sees every class from the
        // metadata file.
        JDOMetaDataParser parser = new JDOMetaDataParser(conf);
        parser.setClassLoader(conf.getClassResolverInstance().
            getClassLoader(null, null));
        parser.setEnvironmentClassLoader(conf.getClassResolverInstance().
            getClassLoader(null, null));
        parser.setRepository(tool.getRepository().getInnermostDelegate());
        parser.parse(((FileNode) file).getUrl().getFileObject());
        ClassMetaData[] metas = parser.getRepository().getMetaDatas();
        // Each parsed class is refreshed in turn; record then writes all the results.
        for(int i = 0; i < metas.length; i++) {
            tool.refresh(metas[i].getDescribedType());
        }

        tool.record();

        return true;
    }

    public void exportDefault (JDOFileNode file) throws Exception {
        JDBCConfiguration conf = ConfigurationPage.getConfiguration();

        JBClassLoader loader = new JBClassLoader();
        // One loader backs both the class resolver and the export run.
        conf.setClassResolver(JBClassLoader.getResolver(loader));
        // The metadata file's absolute path is the only argument to the export.
        String[] args = new String[] {
            ((FileNode) file).getUrl().getFileObject().getAbsolutePath()
        };
        
        MappingTool.run(conf, "export", args, new FileWriter(
            ((FileNode) this).getUrl().getFileObject()), "none", false, false, false,
            false, false, false, null, null, loader);
    }
    
    // local utils
    static MappingFileNode createNewNode (Browser browser, JDOFileNode jdo,
        boolean export) throws Exception {
        Project project = jdo.getProject ();
        Url url = MappingFileNode.assignUrl (jdo);
        // The cast relies on the "mapping" extension being registered to MappingFileNode in
        // KodoTools.
        MappingFileNode mapping = (MappingFileNode)project.getNode (url);
        // The mapping node is placed next to the metadata file under the same parent.
        mapping.setParent (jdo.getParent());
        mapping.makePersistent ();
        ProjectView view = browser.getProjectView();
        view.showNode (mapping);
        
        if (export) {
            mapping.exportDefault (jdo);
        }
        else if (!mapping.writeDefault (jdo, browser)) {
            return null;
        }
        
        mapping.save ();
        browser.setActiveNode (mapping, true);
        jdo.getProject ().fireChildrenChanged (mapping.getParent ());
        project.fireNodeChanged (mapping);
        project.check();
        project.refresh();
        view.refreshTree ();
        return mapping;
    }

    protected static Url assignUrl (JDOFileNode jdo) {
        String name;
        File dir;
        File file = ((FileNode) jdo).getUrl ().getFileObject ();
        dir = file.getParentFile ();
        name = file.getName ();
        // Removes the last four characters whatever they are, so "orders.jdo" becomes "orders" and
        // then "orders.mapping" in the same directory.
        name = name.substring (0, name.length () - ".jdo".length ());
        return new Url (new File (dir, name + ".mapping"));
    }
}
