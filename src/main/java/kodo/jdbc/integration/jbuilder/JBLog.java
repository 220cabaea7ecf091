package kodo.jdbc.integration.jbuilder;

import com.belridex.log.LogFactory;

import java.io.PrintStream;

import javax.swing.Icon;

/**
 * Interface to send messages to the Kodo Tools message category pane.
 */
public class JBLog {

	private static LogFactory _factory =
		JBuilderLogFactory.getInstance();

	/**
	 * Last resort for failures inside the logging path itself.
	 */
	private static void stack(Throwable t, PrintStream writer) {
		t.printStackTrace(writer);
	}

	/**
	 * Log the specified message.
	 */
	public static void log(String str) {
		// Never throws: any failure while logging is printed to System.err instead.
		try {
			logSafe(str, null, null);
		} catch (Throwable error) {
			stack(error, System.err);
		}
	}

	/**
	 * Log the specified message and throwable.
	 */
	public static void log(String str, Throwable t) {
		try {
			logSafe(str, t, null);
		} catch (Throwable error) {
			stack(error, System.err);
		}
	}

	/**
	 * Implementation of various logging facilities.
	 */
	private static void logSafe(String str, Throwable t, Icon icon) {
		// Catches everything, so log and println never see an exception from here.
		try {
			_factory.
				getLog(JBuilderLogFactory.LOG_PLUGIN).
				info(str, t);
		} catch (Throwable error) {
			error.printStackTrace();
		}
	}

	/**
	 * Prints a message to the logging facility.
	 */
	public void println(String str) {
		log(str);
	}

	/**
	 * Print a debug message.
	 */
	protected static void debug(String str) {
		// Unlike log, the debug methods let exceptions from the factory propagate to the caller.
		_factory.
			getLog(JBuilderLogFactory.LOG_PLUGIN).
			debug(str);
	}

	/**
	 * Print a debug message with the plugin facility.
	 */
	protected static void debug(int level, String str) {
		_factory.
			getLog(JBuilderLogFactory.LOG_PLUGIN).
			debug(str);
	}

	/**
	 * Print a debug message and throwable.
	 */
	protected static void debug(String str, Throwable t) {
		_factory.
			getLog(JBuilderLogFactory.LOG_PLUGIN).
			debug(str, t);
	}
}
