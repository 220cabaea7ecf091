/*
 * Eclipse view with two read-only text panes, each backed by its own Document, into which Kodo
 * output is written either through DocumentOutput writers or through ViewLog entries colored by
 * level. getView finds or opens the view on the active workbench page and clears both panes, so
 * each caller starts from empty text. createPartControl must run before reset, the log accessors
 * or the stream getters, since it creates the documents, viewers and writers they use. Level
 * colors are created lazily in getColor, cached in _colorMap and disposed with the view.
 */
package kodo.jdbc.integration.eclipse;

import com.belridex.log.AbstractLog;
import com.belridex.log.Log;
import com.belridex.log.LogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

import serp.util.Localizer;

/**
 * Report view.
 */
public class KodoView
    extends ViewPart
{
    // setup message constants
    private static Localizer _loc = Localizer.forPackage(KodoView.class);

    // report message constants
    public static final short DEBUG = 2;
    public static final short INFO  = 3;
    public static final short WARN  = 4;
    public static final short ERROR = 5;
    public static final short FATAL = 6;
    
    public static final String PREFIX  = _loc.get("view.prefix");
    public static final String POSTFIX = _loc.get("view.postfix");
    /**
     * Six display names indexed by level minus one, so DEBUG (2) reads entry 1 and FATAL (6) reads
     * entry 5; the level constants above must stay within this range.
     */
    private static final String[] READABLE = KodoPlugin.parse(_loc, 
        "view.readable", 6);
    /**
     * Maps a level, boxed as an Integer, to its Color; filled by getColor, then emptied and its
     * colors disposed in dispose.
     */
    private Map _colorMap = new HashMap();

    // swt text viewers
    private TextViewer _viewer;
    private TextViewer _logViewer;

    // view document
    private Document _doc;
    private Document _logDoc;
    /**
     * _writer feeds _doc and _logWriter feeds _logDoc, the same documents the ViewLog instances
     * append to, so both routes interleave in one pane.
     */
    private DocumentOutput _writer;
    private DocumentOutput _logWriter;

    // uniquely identifies our view
    public static final String VIEW_NAME = KodoView.class.getName();

    /**
     * Return this plugin's view, showing it if it is not open yet.
     */
    static KodoView getView()
    {
        try
        {
            IWorkbenchPage page = KodoPlugin.getActivePage();
            // With no active page no view can be shown, so callers must handle null.
            if (page == null)
                return null;
            KodoView view = (KodoView) page.findView(VIEW_NAME);
            if (view == null)
            {
                // show view and switch back
                view = (KodoView) page.showView(VIEW_NAME);
                page.activate(((IPartService) page).getActivePart());
            }

            // set focus in all situations
            page.bringToTop(view);

            // clear old text
            view.reset();
            return view;
        }
        catch (PartInitException pie)
        {
            // Failure to open the view is reported as null, the same as having no active page.
            return null;
        }
    }

    /**
     * Return a log factory that reports to the Eclipse view.
     */
    LogFactory getLogFactory()
    {
        // Whatever id is requested, every Log it hands out writes to the second pane through
        // getLog.
        return new ViewLogFactory();
    }

    /**
     * Create the SWT paned layout.
     */
    public void createPartControl(Composite parent)
    {
        // The documents are created here rather than at construction, so reset and the log
        // accessors depend on this method having run.
        _doc = new Document();
        _logDoc = new Document();

        // main paned layout
        parent.setLayout(new FillLayout());

        // log
        Group group = new Group(parent, SWT.NONE);
        group.setText(_loc.get("view.log.label"));
        group.setLayout(new FillLayout());
        _viewer = new TextViewer(group,
            SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
        _viewer.setDocument(_doc);
        // Text written through _writer uses the INFO color, and _logWriter below uses the WARN
        // color.
        _writer = new DocumentOutput(_viewer, _doc, getColor(INFO));

        // output
        group = new Group(parent, SWT.NONE);
        group.setText(_loc.get("view.out.label"));
        group.setLayout(new FillLayout());
        _logViewer = new TextViewer(group,
            SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
        _logViewer.setDocument(_logDoc);
        _logWriter = new DocumentOutput(_logViewer, _logDoc, getColor(WARN));
    }

    /**
     * Clear all old text in the views.
     */
    public void reset()
    {
        ((AbstractDocument) _doc).set("");
        ((AbstractDocument) _logDoc).set("");
        // The refresh makes each viewer redraw from its emptied document.
        _viewer.refresh();
        _logViewer.refresh();
    }

    /**
     * Return a log for this system out stream.
     */
    public Log getOutputLog()
    {
        // Each call returns a new ViewLog, but all of them append to the same first-pane document.
        return new ViewLog(_doc, _viewer);
    }

    /**
     * Return a log for this system error stream.
     */
    public Log getLog()
    {
        return new ViewLog(_logDoc, _logViewer);
    }

    public DocumentOutput getOutputStream()
    {
        return _writer;
    }    
    
    public DocumentOutput getErrorStream()
    {
        return _logWriter;
    }

    public void setFocus()
    {
    }

    /**
     * Clean resources.
     */
    public void dispose()
    {
        // Once these are nulled, reset, the log accessors and the stream getters can no longer be
        // used on this view.
        _viewer    = null;
        _logViewer = null;
        _doc       = null;
        _logDoc    = null;
        _writer    = null;
        _logWriter = null;
        
        // dispose all colors
        Color c;
        // Colors are operating-system resources, so each cached one is disposed explicitly; null
        // entries are skipped.
        for (Iterator i = _colorMap.keySet().iterator(); i.hasNext();)
        {
            c = (Color) _colorMap.get(i.next());
            if (c != null)
                c.dispose();
        }
        _colorMap.clear();

        // let superclass do its thing
        super.dispose();
    }

    /**
     * Return a color representing the given log level.
     */
    Color getColor(int type)
    {
        // Example: the first call with WARN (4) finds no entry, builds a color from the
        // view.warn.color resource and caches it under key 4, and later calls return that same
        // Color. A type outside 2 to 6 matches no case, so null is cached and returned.
        Color c = (Color) _colorMap.get(new Integer(type));
        if (c == null)
        {
            Display display = Display.getDefault();
            switch (type)
            {
                case DEBUG:
                    c = new Color(display, 
                        KodoPlugin.parseRGB(_loc, "view.debug.color"));
                    break;
                case INFO:
                    c = new Color(display, 
                        KodoPlugin.parseRGB(_loc, "view.info.color"));
                    break;
                case WARN:
                    c = new Color(display,
                        KodoPlugin.parseRGB(_loc, "view.warn.color"));
                    break;
                case ERROR:
                    c = new Color(display,
                        KodoPlugin.parseRGB(_loc, "view.error.color"));
                    break;
                case FATAL:
                    c = new Color(display,
                        KodoPlugin.parseRGB(_loc, "view.fatal.color"));
                    break;
            }
            _colorMap.put(new Integer(type), c);
        }
        return c;
    }

    /**
     * Factory reporting to the view.
     */
    private class ViewLogFactory
        implements LogFactory
    {
        public Log getLog(String id)
        {
            return KodoView.this.getLog();
        }
    }

    /**
     * View-reporting log.
     */
    private class ViewLog
        extends AbstractLog
    {
        private Document _doc;
        private TextViewer _viewer;

        ViewLog(Document doc, TextViewer viewer)
        {
            _doc = doc;
            _viewer = viewer;
        }

        protected boolean isEnabled(short level)
        {
            // accept every entry above level 1
            return level > Log.TRACE;
        }

        protected void log(short type, String msg, Throwable t)
        {
            StringBuffer buff = new StringBuffer(PREFIX);
            // DEBUG (2) reads READABLE[1]; the entry is PREFIX, level name, POSTFIX and message,
            // then the throwable's toString on a tabbed line.
            buff.append(READABLE[type - 1]);
            buff.append(POSTFIX);
            buff.append(msg);
            if (t != null)
            {
                buff.append("\n\t");
                buff.append(t.toString());
            }
            buff.append('\n');

            Color c = getColor(type);
            // The length is read before the insert, so it marks where the new entry starts; with
            // 40 characters present, a 25-character entry goes in at offset 40 and only offsets 40
            // to 64 get the level color.
            int length = ((AbstractDocument) _doc).getLength();
            try
            {
                ((AbstractDocument) _doc).replace(length, 0, buff.toString());
                _viewer.setTextColor(c, length, buff.length(), false);
                _viewer.getControl().redraw();
            }
            catch (BadLocationException ble)
            {
                // If the insert fails, the trace is printed and the entry does not appear.
                ble.printStackTrace();
            }
        }
    }
}
