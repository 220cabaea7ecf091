package kodo.jdbc.integration.netbeans;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.integration.MappingSchemaSelect;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.schema.DynamicSchemaFactory;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataParser;

import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.windows.InputOutput;

import serp.util.Localizer;

/**
 * Base action for mapping tool work.
 *
 */
public abstract class MappingToolAction
    extends AbstractAction {

    private static Localizer _loc =
	Localizer.forPackage(MappingToolAction.class);

    private String _start;

    public MappingToolAction(String name, String icon, String startMsg) {
	super(name, icon);
	_start = startMsg;
    }

    protected String getStartString() {
	return _start;
    }

    protected boolean configureSchema() {
	return true;
    }

    /**
     * Handle the incoming nodes, and get the user's choices about
     * running actions and updating the schema.
     */
    protected final void handleNodes(Node[] nodes, InputOutput io) 
	throws Exception {
	// The returned settings object is discarded; the call is kept only for its effect before the
	// static configuration is read.
	KodoSettings.getDefault();
	JDBCConfiguration conf = KodoSettings.getJDBCConfiguration();
	// The resolver must be installed before the tool and parser are built, since both take class
	// loaders from the configuration.
	conf.setClassResolver(NbDynamicClassLoader.getResolver());
	MappingTool tool = new MappingTool(conf);
	// When configureSchema is true and the user cancels the dialog, nothing is parsed or recorded.
	if (configureSchema()
	    && !MappingSchemaSelect.configureByDialog(null, tool,
	        getDefaultSchemaAction()))
	    return;
	// Runs after the schema dialog so subclasses can replace what the dialog set up, such as the
	// schema group in BuildSchema.
	initializeTool(tool, conf);
	JDOMetaDataParser parser = new JDOMetaDataParser(conf);
	parser.setClassLoader(conf.getClassResolverInstance()
	    .getClassLoader(null, null));
	parser.setEnvironmentClassLoader(conf.getClassResolverInstance().
	    getClassLoader(null, null));
	// The parser fills the tool's innermost repository, so the metadata it parses is what
	// handleTool works on.
	parser.setRepository(tool.getRepository().getInnermostDelegate());
	parser.getRepository().setValidate(ClassMetaData.VALIDATE_NONE);
	JDODataObject jdo;
	for (int i = 0; i < nodes.length; i++) {
	    // Each node is cast to a JDODataObject; a node without that cookie fails here with a null
	    // pointer exception.
	    jdo = (JDODataObject) nodes[i].getCookie(JDODataObject.class);
	    parser.parse(FileUtil.toFile(((DataObject) jdo).getPrimaryFile()));
	}
	// Holds every metadata in the repository, not only the metadata parsed from these nodes.
	ClassMetaData[] metas = parser.getRepository().getMetaDatas();
	Class[] classes = new Class[metas.length];
	for (int i = 0; i < metas.length; i++)
	    classes[i] = metas [i].getDescribedType();
	// The tool records only when handleTool reports it has actions to write.
	if (handleTool(tool, classes))
	    tool.record();

	// need to refresh nodes which have functionality based on 
	// conf object.
	for (int i = 0; i < nodes.length; i++) {
	    KodoModule.refreshNode(nodes[i]);
	}
    }


    /** 
     * Return the default schema action.
     * the default is "refresh".
     */
    protected String getDefaultSchemaAction() {
	return "refresh";
    }

    /** 
     * Return true if it is possible for classNodes to be passed to
     * handleNodes.
     * the default is false.
     */
    protected boolean allowClassNodes() {
	return false;
    }


    /**
     * Initialize mapping tool. The default is to do nothing.
     */
    protected void initializeTool(MappingTool tool, JDBCConfiguration conf) {
    }


    /**
     * Handle the incoming array of classes, and return true
     * if the mapping tool has recorded actions to be written
     * to file.
     */
    protected abstract boolean handleTool(MappingTool tool, Class[] classes);

    /**
     * Refresh mapping information based on classes and user options.
     */
    public static class Refresh extends MappingToolAction {
	
	public Refresh() {
	    this(_loc.get("refresh-action-name"), 
		_loc.get("refresh-action-icon"), 
		_loc.get("refresh-action-start"));
	}

	/**
	 * Lets subclasses reuse refresh behaviour under their own name, icon and start message.
	 */
	protected Refresh(String name, String icon, String startMsg) {
	    super(name, icon, startMsg);
	}
	 
	/**
	 * Always returns true so the refreshed mappings are recorded.
	 */
	protected boolean handleTool(MappingTool tool, Class[] classes) {
	    for (int i = 0; i < classes.length; i++)
		tool.refresh(classes [i]);

	    return true;
	}
    }

    /**
     * Build schema based on classes and user options.
     */
    public static class BuildSchema extends MappingToolAction {
	
	public BuildSchema() {
	    super(_loc.get("buildschema-action-name"), 
		_loc.get("buildschema-action-icon"), 
		_loc.get("buildschema-action-start"));
	}

	/**
	 * A dynamic schema factory lets the tool build schema for the given classes from the
	 * configuration alone.
	 */
	protected void initializeTool(MappingTool tool, JDBCConfiguration conf) {
	    DynamicSchemaFactory factory =
		new DynamicSchemaFactory();
	    factory.setConfiguration(conf);
	    tool.setSchemaGroup(factory);
	}

	protected boolean handleTool(MappingTool tool, Class[] classes) {
	    for (int i = 0; i < classes.length; i++)
		tool.buildSchema(classes [i]);

	    return true;
	}

	/**
	 * Defaults the schema dialog to adding new schema rather than refreshing it.
	 */
	protected String getDefaultSchemaAction() {
	    return "add";
	}
    }

    /**
     * Drop mapping information based on classes and user options.
     */
    public static class Drop extends MappingToolAction {
	
	public Drop() {
	    super(_loc.get("drop-action-name"),
		_loc.get("drop-action-icon"),
		_loc.get("drop-action-start"));
	}

	/**
	 * Skips the schema dialog, so a drop runs without asking the user for schema choices.
	 */
	protected boolean configureSchema() {
	    return false;
	}
	
	protected boolean handleTool(MappingTool tool, Class[] classes) {
	    for (int i = 0; i < classes.length; i++)
		tool.drop(classes [i]);

	    return true;		
	}
    }
}
