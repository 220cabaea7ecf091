/*
 * A project node for JDO metadata XML files that can generate, read and create such files.
 * createNewNode picks a file name from the chosen Java sources with assignUrl, makes the node
 * persistent in the project, fills it through writeDefault and saves it. writeDefault loads each
 * source's class, generates metadata and serializes it. parse and parseClasses read the file back
 * into a metadata repository using a loader supplied by the caller. Class names come from the
 * IDE's parsed source model, through getSourceFile and getClassName. Validation is turned off on
 * each path that builds metadata.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.build.CopiedResource;
import com.borland.jbuilder.jot.JotClass;
import com.borland.jbuilder.jot.JotFile;
import com.borland.jbuilder.jot.JotPackages;
import com.borland.jbuilder.jot.JotSourceFile;
import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.node.JavaFileNode;
import com.borland.jbuilder.node.XMLFileNode;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ProjectView;
import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.InvalidUrlException;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataGenerator;
import kodo.meta.JDOMetaDataParser;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.meta.JDOMetaDataSerializer;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * An XMLFile that contains JDO definitions.
 */
public class JDOFileNode
	extends XMLFileNode
	implements CopiedResource {

	/**
	 * Cache for this class's Class object, filled on first use while _loc is initialized.
	 */
	static Class jdoFileNodeClass;

	private static final Localizer _loc =
		Localizer.forPackage(jdoFileNodeClass == null ? (jdoFileNodeClass = classForName("kodo.jdbc.integration.jbuilder.JDOFileNode")) : jdoFileNodeClass);

	public JDOFileNode(Project project, Node parent, Url url)
		throws DuplicateNodeException {
		super(project, parent, url);
	}

	public Icon getDisplayIcon() {
		return KodoTools.JDO_ICON;
	}

	public void writeDefault(JavaFileNode[] files)
		throws IOException {
		JDOConfiguration conf = ConfigurationPage.getConfiguration();
		JDOMetaDataGenerator gen = conf.newMetaDataGenerator();
		JDOMetaDataRepository repos = new JDOMetaDataRepositoryImpl(conf);
		// Validation is turned off for the repository here and for each generated class below.
		repos.setValidate(ClassMetaData.VALIDATE_NONE);
		gen.setAssumePCSuperclass(false);

		JBClassLoader loader = new JBClassLoader();
		for (int i = 0; i < files.length; i++) {
			Class type;
			try {
				// Loads the class without initializing it. Any failure, including a null name when
				// the source declares no class, becomes an IOException and stops the whole write.
				type = Class.forName(getClassName(files[i]),
					false,
					loader);
			} catch (Exception e) {
				throw new IOException(e.toString());
			}

			ClassMetaData meta = gen.generateMetaData(type, false);
			// Each generated metadata entry records this node's file as its source.
			meta.setSourceFile(this.getUrl().getFileObject());
			meta.setValidate(ClassMetaData.VALIDATE_NONE);
			repos.addMetaData(meta);
		}

		JDOMetaDataSerializer ser = new JDOMetaDataSerializer(conf);
		ser.addMetaDatas(repos);
		ser.serialize();
	}

	private void touchJavaFile()
		throws IOException {
		return;
	}

	/**
	 * Marks the Java node's editor buffer as modified; nothing is saved here.
	 */
	private static void modifyBuffer(JavaFileNode jNode)
		throws IOException {
		// marks the buffer as dirty
		jNode.getBuffer().setModified(true);
	}

	public void save()
		throws InvalidUrlException, IOException {
		// A failure here is logged and not rethrown, so the save below still runs.
		try {
			touchJavaFile();
		} catch (Exception e) {
			JBLog.log(e.getMessage(), e);
		}

		super.save();
	}

	public void saveAs(Url url)
		throws InvalidUrlException, IOException, DuplicateNodeException {
		try {
			touchJavaFile();
		} catch (Exception e) {
			JBLog.log(e.getMessage(), e);
		}

		super.saveAs(url);
	}

	public Class[] parseClasses(ClassLoader loader)
		throws IOException {
		JDOMetaDataRepository repos = parse(loader);
		ClassMetaData[] metas = repos.getMetaDatas();

		Class[] classes = new Class[metas.length];
		// The classes come back in the order that getMetaDatas returns.
		for (int i = 0; i < metas.length; i++)
			classes[i] = metas[i].getDescribedType();

		return classes;
	}

	public JDOMetaDataRepository parse(ClassLoader loader)
		throws IOException {
		JDOMetaDataParser parser =
			new JDOMetaDataParser(ConfigurationPage.getConfiguration());
		// The same loader resolves both environment classes and described classes.
		parser.setEnvironmentClassLoader(loader);
		parser.setClassLoader(loader);
		parser.getRepository().
			setValidate(ClassMetaData.VALIDATE_NONE);
		parser.getRepository().getGenerator().
			setIgnoreNonPersistent(false);

		parser.parse(((FileNode) this).getUrl().getFileObject());
		return parser.getRepository();
	}

	/**
	 * Interactively create a new node for the specified JavaFileNodes.
	 */
	static JDOFileNode createNewNode(Browser browser, JavaFileNode[] files)
		throws InvalidUrlException, IOException, DuplicateNodeException,
		   Exception {

		// files must hold at least one node; the project and, through assignUrl, the directory
		// come from the first one.
		Project project = files[0].getProject();
		Url jdoUrl = assignUrl(files);

		JBLog.debug(10,
			"Creating JDO:  [" + jdoUrl + "]");

		// The cast requires the project to return a JDOFileNode for this URL; any other node type
		// causes a ClassCastException.
		JDOFileNode jdo = (JDOFileNode) project.getNode(jdoUrl);
		((Node) jdo).makePersistent();

		ProjectView view = browser.getProjectView();
		view.showNode(jdo);

		// The content is generated before save, so the first save writes the generated metadata.
		jdo.writeDefault(files);
		jdo.save();

		// After the node is selected, the project and its tree are refreshed so the new file
		// appears.
		browser.setActiveNode(jdo, true);
		project.fireNodeChanged(jdo);
		project.check();
		project.refresh();
		view.refreshTree();

		return jdo;
	}

	protected static Url assignUrl(JavaFileNode[] files) {
		File dir = ((FileNode) files[0]).getUrl().getFileObject().
			getParentFile();
		// Example: a single Order.java gives dir/Order.jdo; several files in one package give
		// dir/package.jdo; files from more than one package give dir/system.jdo. dir is always the
		// first file's directory.
		if (files.length == 1) {
			return new Url(new File(dir,
				Strings.getClassName(getClassName(files[0])) + ".jdo"));
		}

		Set packages = new HashSet();
		for (int i = 0; i < files.length; i++)
			packages.add(Strings.getPackageName(getClassName(files[i])));

		if (packages.size() == 1)
			return new Url(new File(dir, "package.jdo"));

		return new Url(new File(dir, "system.jdo"));
	}

	static JotSourceFile getSourceFile(JavaFileNode node) {
		Project project =
			Browser.getActiveBrowser().getActiveProject();
		JotPackages jpackages =
			((JBProject) project).getJotPackages();

		Url jurl = ((FileNode) node).getUrl();
		JotSourceFile jsf = jpackages.getSourceFile(jurl);
		// Asks the source model to re-read the file if needed before its classes are read.
		jpackages.checkReread(jsf);
		return jsf;
	}

	static String getClassName(JotSourceFile jsf) {
		((JotFile) jsf).getPackage();
		JotClass[] classes = ((JotFile) jsf).getClasses();

		// Returns null when the source declares no classes; otherwise the name of the first
		// declared class only.
		if (classes.length == 0)
			return null;

		String jname = classes[0].getName();

		return jname;
	}

	static String getClassName(JavaFileNode node) {
		return getClassName(getSourceFile(node));
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked error, so this can run
	 * inside a static field initializer.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
