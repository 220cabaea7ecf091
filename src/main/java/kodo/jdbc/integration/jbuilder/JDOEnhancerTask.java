/*
 * A build task that runs the JDO enhancer over the .jdo files registered with it. addJDOFileNode
 * gathers nodes into a set. build returns at once when the set is empty. Otherwise it makes a
 * class loader for the build's project and passes the configuration and the paths of the existing
 * files to JDOEnhancer.run. Any failure in either step is logged through JBLog and reported as a
 * build problem. build returns true on every path, so errors show only as reported problems.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.build.BuildTask;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.vfs.Url;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.enhance.JDOEnhancer;

import serp.util.Localizer;

/**
 * BuildTask implementation that enhances the classes described by the
 * added JDO files.
 */
public class JDOEnhancerTask
	extends BuildTask {

	private static final Localizer _loc =
		Localizer.forPackage(JDOEnhancerTask.jdoEnhancerTaskClass == null ? (JDOEnhancerTask.jdoEnhancerTaskClass = classForName("kodo.jdbc.integration.jbuilder.JDOEnhancerTask")) : JDOEnhancerTask.jdoEnhancerTaskClass);

	/**
	 * A HashSet, so a node added twice (by equals) is enhanced once.
	 */
	private Set nodes = new HashSet();

	public void addJDOFileNode(JDOFileNode node) {
		nodes.add(node);
	}

	public boolean build(BuildProcess process) {
		if (nodes.size() == 0)
			return true;

		JDOConfiguration conf = ConfigurationPage.getConfiguration();
		ClassLoader loader;
		try {
			// Uses the default ordering, with class path entries before source path entries.
			loader = JBProjectLoader.getClassLoader(process.getProject());
		} catch (Throwable t) {
			JBLog.log((jdoEnhancerClass == null ? (jdoEnhancerClass = classForName("kodo.enhance.JDOEnhancer")) : jdoEnhancerClass).getName() + ": ", t);
			process.fireBuildProblem(null,
				true,
				t.getClass().getName() + ": " + t.getMessage(),
				-1,
				-1,
				null);
			// Returns true after a failure as well, once the problem has been reported.
			return true;
		}

		doBuild(process, (JDOFileNode[]) nodes.
			toArray(new JDOFileNode[0]), conf, loader);

		return true;
	}

	private void doBuild(BuildProcess process,
		JDOFileNode[] nodes,
		JDOConfiguration conf,
		ClassLoader loader) {
		try {
			// A set of absolute paths, so two nodes that resolve to the same file are passed once;
			// the order of the paths is not kept.
			Set files = new HashSet();
			File file = null;
			Url jdoFileUrl = null;

			for (int i = 0; i < nodes.length; i++) {
				jdoFileUrl = nodes[i].getUrl();
				file = jdoFileUrl.getFileObject();
				// Skips nodes whose URL has no local file, or whose path is missing or is a
				// directory.
				if (file != null && file.isFile())
					files.add(file.getAbsolutePath());
			}

			// Only the file paths and the loader vary; if no file qualified, an empty array is
			// passed.
			JDOEnhancer.run(conf,
				(String[]) files.toArray(new String[0]),
				null,
				null,
				loader,
				null,
				true,
				true);
		} catch (Throwable t) {
			// Catching Throwable means errors thrown by the enhancer are reported too, not only
			// exceptions.
			JBLog.log((jdoEnhancerClass == null ? (jdoEnhancerClass = classForName("kodo.enhance.JDOEnhancer")) : jdoEnhancerClass).getName() + ": ", t);
			process.fireBuildProblem(null,
				true,
				t.getClass().getName() + ": " + t.getMessage(),
				-1,
				-1,
				null);
		}
	}

	/**
	 * A print stream whose println sends each line as a build message for fileName, with a
	 * localized prefix; the other write methods go to the in-memory byte buffer.
	 */
	private static class BuildProcessPrintStream
		extends PrintStream {

		private BuildProcess buildProcess;
		private String fileName;
		private final JDOEnhancerTask enhancerTask;

		public BuildProcessPrintStream(JDOEnhancerTask enhancerTask, BuildProcess buildProcess,
			String fileName) {
			super(new ByteArrayOutputStream());
			this.enhancerTask = enhancerTask;

			this.buildProcess = buildProcess;
			this.fileName = fileName;
		}

		public void println(String str) {
			buildProcess.
				fireBuildMessage(fileName,
				_loc.get("build-message-prefix") +
				" " + str);
		}
	}

	static Class jdoEnhancerTaskClass;

	static Class jdoEnhancerClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
