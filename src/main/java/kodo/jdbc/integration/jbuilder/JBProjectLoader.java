/*
 * Builds URLClassLoaders from a JBuilder project's full class path and source path, and uses them
 * to load the Class behind a compiled class-file node. getClassLoader gets its URLs from
 * getProjectClassPath, which can put either path list first. getClass finds the fully qualified
 * name by walking from the .class file up to the project's output directory. It then loads that
 * class through a new project loader without initializing it. The output directory is the
 * project's "OutPath" property, resolved against the project path's file.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.jbuilder.node.ClassFileNode;
import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * <p>Classloader for a JBuilder project.</p>
 */
public class JBProjectLoader
	extends URLClassLoader {

	public JBProjectLoader(URL[] urls) {
		super(urls);
	}

	/**
	 * Return a classloader for the specified JBuilder project.  The classloader is
	 * based on the project's class path and source path.
	 */
	public static JBProjectLoader getClassLoader(Project project)
		throws MalformedURLException {
		// By default, class path entries come before source path entries.
		return getClassLoader(project, false);
	}

	public static JBProjectLoader getClassLoader(Project project,
		boolean prefixSource)
		throws MalformedURLException {
		// The cast requires a JBProject; any other Project type causes a ClassCastException.
		URL[] cp = getProjectClassPath((JBProject) project, prefixSource);

		return new JBProjectLoader(cp);
	}

	public static File getProjectOutputFile(Project project) {
		return new
			File(project.getProjectPath().getFileObject(),
			((Node) project).getProperty("OutPath"));
	}

	private static String urlString(URL[] urls) {
		StringBuffer sbuff = new StringBuffer();
		for (int i = 0; i < urls.length; i++) {
			sbuff.append(sbuff.length() == 0 ? "" : ",").append(urls[i].
				toString());
		}
		return sbuff.toString();
	}

	private static URL[] getProjectClassPath(JBProject p, boolean prefixSource)
		throws MalformedURLException {
		Url[] classpath = ((PathSet) p.getPaths()).getFullClassPath();
		Url[] sourcepath = ((PathSet) p.getPaths()).getSourcePath();

		ArrayList paths = new ArrayList();
		// URLClassLoader searches its URLs in array order after asking its parent, so whichever
		// list is added first takes precedence when both contain the same resource.
		if (prefixSource) {
			paths.addAll(Arrays.asList(sourcepath));
			paths.addAll(Arrays.asList(classpath));
		} else {
			paths.addAll(Arrays.asList(classpath));
			paths.addAll(Arrays.asList(sourcepath));
		}

		URL[] cp = new URL[paths.size()];
		for (int i = 0; i < paths.size(); i++)
			cp[i] = ((Url) paths.get(i)).getFileObject().toURL();

		return cp;
	}

	/**
	 * Returns the fully qualified name for the specified ClassFileNode.
	 */
	private static String getClassName(ClassFileNode node) {

		Project project = node.getProject();

		File outFile = getProjectOutputFile(project);
		JBLog.debug(12,
			"getClassName: outFile=" + outFile);

		File classFile = ((FileNode) node).getUrl().getFileObject();
		JBLog.debug(12,
			"getClassName: classFile=" + classFile);

		// walk up from classFile until we reach outFile
		File curPath = classFile;
		String built = curPath.getName();
		// Strips the extension, so "Order.class" becomes "Order"; the file name must contain a
		// dot.
		built = built.substring(0, built.lastIndexOf("."));
		curPath = curPath.getParentFile();
		// Example: with outFile /p/classes and classFile /p/classes/a/b/Order.class, built becomes
		// "b.Order" and then "a.b.Order", and the loop stops at /p/classes. File.equals compares
		// paths, so both must be written in the same form.
		while (!curPath.equals(outFile)) {
			built = curPath.getName() + "." + built;

			JBLog.debug(12,
					"getClassName: curPath=" + curPath + " vs. outFile=" +
					outFile + " [" + built + "]");
			
			// Reaching the filesystem root without meeting outFile means the class file is not
			// under the output directory.
			if ((curPath = curPath.getParentFile()) == null) {
				throw new IllegalStateException("curPath == null");
			}
		}
		return built;
	}

	/**
	 * Returns the java.lang.Class loaded by the project's classloader for
	 * the given ClassFileNode.
	 */
	public static Class getClass(ClassFileNode node)
		throws MalformedURLException, ClassNotFoundException {
		// A new loader is built on every call, with class path entries first.
		ClassLoader cl = getClassLoader((JBProject) node.getProject());
		// Passing false means the class's static initializers do not run here.
		return Class.forName(getClassName(node), false, cl);
	}
}
