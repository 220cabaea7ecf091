/*
 * A log factory that sends messages to one category of the active JBuilder browser's message view.
 * Each getLog call sets the channel's level: INFO for the plugin channel, and the
 * ConfigurationPage level for every other channel. The returned logs are JBuilderLog objects,
 * which pass enabled messages to the static log method. That method drops a message when it is
 * null or when there is no active browser or message view, and it flattens any stack trace onto
 * one line. getInstance returns one shared instance.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.PrimeTime;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserIcons;
import com.borland.primetime.ide.MessageCategory;
import com.borland.primetime.ide.MessageView;
import com.belridex.log.Log;
import com.belridex.log.LogFactoryImpl;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.Icon;

import serp.util.Localizer;

/**
 * A LogFactory that writes to the JBuilder message log.
 */
public class JBuilderLogFactory
	extends LogFactoryImpl {

	/**
	 * Cache for the nested JBuilderLog class, looked up by its binary name with '$'; it is used
	 * only to choose the localizer's package.
	 */
	static Class jBuilderLogClass;

	private static final Localizer _loc =
		Localizer.forPackage(jBuilderLogClass == null ? (jBuilderLogClass = classForName("kodo.jdbc.integration.jbuilder.JBuilderLogFactory$JBuilderLog")) : jBuilderLogClass);

	public static final String LOG_PLUGIN = _loc.get("log-plugin");

	/**
	 * Every message written by log appears under this category; its localized title takes one
	 * formatting argument.
	 */
	public static final MessageCategory CATEGORY = new
		MessageCategory(_loc.get("kodo-message-category",
			"3.4.1"));

	private static final boolean DEBUGGING = false;
	private static final JBuilderLogFactory s_factory = new JBuilderLogFactory();

	public static JBuilderLogFactory getInstance() {
		return s_factory;
	}

	protected LogFactoryImpl.LogImpl newLogImpl() {
		return new JBuilderLog();
	}

	public Log getLog(String channel) {
		// The level is reset on every call, so a changed configuration level applies the next time
		// a log is fetched.
		LogFactoryImpl.LogImpl log = (LogFactoryImpl.LogImpl) super.getLog(channel);
		if (LOG_PLUGIN.equals(channel))
			log.setLevel(Log.INFO);
		else
			log.setLevel((short) ConfigurationPage.getLogLevel());
		return log;
	}

	private class JBuilderLog
		extends LogFactoryImpl.LogImpl {

		public boolean isEnabled(short level) {
			// A level below the configured threshold still passes when the IDE runs in verbose
			// mode.
			return super.isEnabled(level) ? true : (DEBUGGING || PrimeTime.isVerbose());
		}

		public void log(short level, String message, Throwable t) {
			if (isEnabled(level)) {
				Icon icon =
					level == Log.TRACE ? BrowserIcons.ICON_CONSOLEERR :
					level == Log.DEBUG ? BrowserIcons.ICON_CONSOLEERR :
					level == Log.INFO ? BrowserIcons.ICON_CONSOLEERR :
					level == Log.WARN ? BrowserIcons.ICON_CONSOLEERR :
					level == Log.ERROR ? BrowserIcons.ICON_CONSOLEERR :
					level == Log.FATAL ? BrowserIcons.ICON_CONSOLEERR :
					BrowserIcons.ICON_CONSOLEERR;
				JBuilderLogFactory.log(icon, message, t);
			}
		}
	}

	protected static void log(Icon icon, String str, Throwable t) {
		Browser b = Browser.getActiveBrowser();
		// Messages are silently dropped when no browser is active.
		if (str == null ||
			b == null)
			return;

		MessageView mv = b.getMessageView();
		if (mv == null)
			return;
		
		// The flattened trace is appended directly after the message, with no separator.
		if (t != null)
			str = str + stack(t);
		mv.addMessage(CATEGORY, str, icon);
	}

	private static String stack(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw, true));
		String str = sw.toString();

		StringBuffer buf = new StringBuffer();
		// Each CR or LF becomes '-' and tabs are removed, so "X: m\n\tat A.b()\n" becomes "X: m-at
		// A.b()-", and a CRLF gives "--".
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '\r':
				case '\n':
					buf.append('-');
					break;
				case '\t':
					break;
				default:
					buf.append(c);
			}
		}

		return buf.toString();
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
