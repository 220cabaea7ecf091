/*
 * Registers the tool's integration with the IDE and provides helpers that the other classes share.
 * initOpenTool registers the property group, the "jdo" and "mapping" file node types and the
 * actions. It also registers a builder that adds each metadata file node in a build to that
 * build's enhancer task. The class filters node arrays by type and creates the single property
 * group on first use. It also writes a project's properties file holding only the settings that
 * differ from a fresh configuration's defaults.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.node.JavaFileNode;
import com.borland.jbuilder.paths.ProjectPathSet;
import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.build.BuildSystem;
import com.borland.primetime.build.Builder;
import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.properties.PropertyGroup;
import com.borland.primetime.properties.PropertyManager;
import com.borland.primetime.vfs.Url;
import com.borland.primetime.vfs.VFSException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.Icon;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.Icons;

import serp.util.Localizer;

public class KodoTools {

    private static final Localizer _loc = Localizer.forPackage(KodoTools.class);

    /**
     * Used in the header line of the written file; the path lookup uses the same literal.
     */
    public static final String PROP_FILE_NAME = "kodo.properties";

    /**
     * Shared instance that actions such as MappingFileCreateAction pass to their superclass.
     */
    public static KodoTools KODO_TOOLS = new KodoTools();
    public static Object KODO_PROPERTY_TOPIC = "kodo.topic";
    public static String KODO_PROPERTY_CATEGORY = "kodo.props";
    /**
     * Every tool-specific icon below aliases this one small icon.
     */
    public static final Icon KODO_ICON = Icons.getIde().getIcon("kodosmall.gif");
    public static final Icon KODO_ENHANCE_ICON = KODO_ICON;
    public static final Icon KODO_CONFIGURE_ICON = KODO_ICON;
    public static final Icon KODO_CONFIGURE_GLOBAL_ICON = KODO_ICON;
    public static final Icon KODO_CONFIGURE_PROJECT_ICON = KODO_ICON;
    public static final Icon KODO_CONFIGURE_JDO_ICON = KODO_ICON;
    public static final Icon JDO_ICON = Icons.getMetaData().getIcon("metadata.gif");
    public static final Icon MAPPING_ICON = Icons.getMetaData().getIcon("mapping.gif");
 
    /**
     * Created by the first getPropertyGroup call and reused afterwards.
     */
    private static JBuilderKodoConfiguration group;

    public static void initOpenTool(byte major, byte minor) {
        // Any Throwable is printed and logged instead of being thrown, and the steps after the
        // failing one are skipped.
        try {
            // create and register kodo property group
            registerKodoPropertyGroup();

            // register the metadata and mapping file node types
            registerJDOFileNodeClass();

            // install actions
            Actions.installActions();

            // enhance the classes of the project's metadata files in each build
            BuildSystem.getInstance().registerBuilder(new Builder() {
                // Called for each node in a build; only metadata file nodes are added to the
                // build's JDOEnhancerTask.
                public void updateBuildProcess(BuildProcess process, Node node) {
                    if (node instanceof JDOFileNode)
                        ((JDOEnhancerTask) process.getBuildTask
                            (JDOEnhancerTask.class)).addJDOFileNode((JDOFileNode) node);
                }
            });
        }
        catch (Throwable t) {
            t.printStackTrace();
            JBLog.log("Error initializing Kodo tool", t);
        }
    }

    private static void registerKodoPropertyGroup() {
        PropertyManager.registerPropertyGroup(getPropertyGroup());
    }

    private static void registerJDOFileNodeClass() {
        // Maps the "jdo" and "mapping" extensions to their node classes, so project files with
        // those extensions open as these node types.
        FileNode.registerFileNodeClass("jdo", _loc.get("jdo-node-desc"),
            JDOFileNode.class, KodoTools.JDO_ICON);
        FileNode.registerFileNodeClass("mapping", _loc.get("mapping-node-desc"),
            MappingFileNode.class, KodoTools.MAPPING_ICON);
    }

    static JavaFileNode[] getJavaFileNodes (Node[] nodes) {
        // For example, a selection of a Java file and a metadata file returns an array holding
        // only the Java file's node.
        Collection javas = filterNodes (nodes, JavaFileNode.class);
        return (JavaFileNode[]) javas.toArray(new JavaFileNode[javas.size()]);
    }

    static JDOFileNode[] getJDOFileNodes (Node[] nodes) {
        Collection jdos = filterNodes (nodes, JDOFileNode.class);
        return (JDOFileNode[]) jdos.toArray(new JDOFileNode[jdos.size()]);
    }

    static MappingFileNode[] getMappingFileNodes(Node[] nodes) {
        Collection filtered = filterNodes(nodes, MappingFileNode.class);
        return (MappingFileNode[])filtered.toArray
            (new MappingFileNode[filtered.size()]);
    }

    /**
     * isAssignableFrom also matches subclasses; input order is kept, and an empty array gives an
     * empty collection.
     */
    static Collection filterNodes (Node[] nodes, Class filter) {
        Collection all = new ArrayList ();
        for (int i = 0; i < nodes.length; i++) {
            if (filter.isAssignableFrom(nodes[i].getClass())) {
                all.add(nodes[i]);
            }
        }
        return all;
    }

    //////////////////
    // Property groups
    //////////////////

    /**
     * Return the Kodo PropertyGroup
     */
    protected static PropertyGroup getPropertyGroup() {
        // Lazy creation means registration and later callers share one instance.
        if (group == null) {
            group = new JBuilderKodoConfiguration();
        }

        return group;
    }

    private static FileNode getPropertiesNode (Project project) {
        if (project == null) {
            return null;
        }
        // Casts the project to JBProject; the properties file is looked up at the root of its
        // default source path.
        ProjectPathSet src = ((JBProject) project).getPaths();
        Url root = src.getDefaultSourcePath();
        Url propUrl = root.getRelativeUrl("kodo.properties");

        FileNode node = project.getNode(propUrl);
        return node;
    }

    public static void saveProperties(Project project, JDBCConfiguration config)
        throws IOException, VFSException {
        FileNode propNode = getPropertiesNode(project);
        // With the shown lookup, null comes only from a null project.
        if (propNode == null) {
            throw new IOException("Could not create Kodo properties");
        }

        propNode.save();
        OutputStream stream = propNode.getOutputStream();
        PrintStream ps = new PrintStream(stream);
        // A header line is printed first; store with a null comment still writes its own date
        // comment line after it.
        ps.println(_loc.get("kodo-properties-header", PROP_FILE_NAME));

        Properties props = getWriteableProperties (config);
        props.store (ps, null);

        ps.flush();
        stream.close();
        propNode.save();
        // A node without a parent is attached to the project so it shows in the project view
        // before being made persistent.
        if (propNode.getParent() == null) {
            propNode.setParent(propNode.getProject());
        }
        propNode.makePersistent();
        // refresh the properties in the project view
        propNode.getProject().fireChildrenChanged(propNode.getParent());
        propNode.getProject().fireNodeChanged(propNode);

        propNode.getProject().check();
        project.refresh();
        Browser.getActiveBrowser().getProjectView().refreshTree ();

        JBLog.debug(20, "saveProperties: done: " + propNode);
        project.fireNodeChanged(propNode);
    }

    /**
     * Defaults come from a fresh JDBCConfigurationImpl(false), rendered the same way as the given
     * configuration.
     */
    private static Properties getWriteableProperties (JDBCConfiguration config) {
        // need to remove any default values
        Properties defaults = new JDBCConfigurationImpl (false).
            toProperties(false);
        Properties props = config.toProperties(false);

        Object key;
        Object value;
        Object def;
        for (Iterator i = props.keySet().iterator(); i.hasNext();) {
            key = i.next();
            value = props.get(key);
            def = defaults.get(key);
            
            // For example, a key whose value equals the default's value is dropped, but the
            // PersistenceManagerFactoryClass key is always kept, and so is a key with a null
            // value.
            if (!key.toString ().equals (
                "javax.jdo.PersistenceManagerFactoryClass") && 
                value != null && value.equals (def)) {
                // Removing through the key set iterator deletes the entry from props without a
                // ConcurrentModificationException.
                i.remove ();
            }
        }

        return props;
    }

    /////
    // Misc. util method(s)
    /////
    protected static HelpTopic getHelpTopic (final String anchor) {
        // The anchor is appended as the page fragment each time the address is requested.
        return new HelpTopic () {
            public String getUrlString () {
                String version = "3.4.1";
                return "http://www.vendor.example/Software/Documentation/" + version +
                    "/docs/manual.html#" + anchor;
            }
        };
    }
}
