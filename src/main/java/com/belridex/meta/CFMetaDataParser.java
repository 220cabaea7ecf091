package com.belridex.meta;

import com.belridex.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import serp.util.Localizer;

/**
 * SAX parser for metadata documents made of packages holding classes
 * (root, <code>package</code>, <code>class</code>). Subclasses get the
 * classes through {@link #startClass} and every other element through
 * {@link #startClassElement}.
 */
public abstract class CFMetaDataParser
    extends DefaultHandler
    implements MetaDataParser {

    private static final Localizer _loc = Localizer.forPackage
        (CFMetaDataParser.class);

    private ClassLoader _loader = null;
    private Log _log = null;
    private boolean _validating = false;
    private boolean _parseText = true;
    private final List _results = new ArrayList ();
    /**
     * URLs already parsed. They survive parse calls until clear, so a document reached again by a
     * later parse is skipped.
     */
    private final Set _parsed = new HashSet ();

    // per-document state
    private File _file = null;
    private String _source = null;
    private Locator _locator = null;
    private StringBuffer _text = null;
    private String _pkg = null;
    private String _cls = null;
    /**
     * Depth at which the current class element opened; the end at this depth closes the class.
     */
    private int _clsDepth = 0;
    private int _depth = 0;
    /**
     * Nesting count inside an ignored extension element; while above zero, all events are dropped.
     */
    private int _ignore = 0;

    public void setClassLoader (ClassLoader loader) {
        _loader = loader;
    }

    public Log getLog () {
        return _log;
    }

    public void setLog (Log log) {
        _log = log;
    }

    /**
     * Whether documents are validated against their DTD.
     */
    public void setValidating (boolean validating) {
        _validating = validating;
    }

    /**
     * Whether element text is collected for {@link #getText}.
     */
    public void setParseText (boolean text) {
        _parseText = text;
    }

    /**
     * The loader is the configured one, else the class's own, else the thread context loader.
     */
    public void parse (Class cls) throws IOException {
        ClassLoader loader = _loader;
        if (loader == null && cls != null)
            loader = cls.getClassLoader ();
        if (loader == null)
            loader = Thread.currentThread ().getContextClassLoader ();

        // Candidates run from most general to most specific. For com.x.Foo with extension ext:
        // META-INF/package.ext, WEB-INF/package.ext, package.ext, com/package.ext,
        // com/x/package.ext, com/x/Foo.ext.
        String ext = "." + getExtension ();
        List names = new ArrayList ();
        names.add ("META-INF/package" + ext);
        names.add ("WEB-INF/package" + ext);
        names.add ("package" + ext);
        if (cls != null) {
            String path = cls.getName ().replace ('.', '/');
            for (int idx = path.indexOf ('/'); idx != -1;
                idx = path.indexOf ('/', idx + 1))
                names.add (path.substring (0, idx + 1) + "package" + ext);
            names.add (path + ext);
        }

        // Results belong to this call only; _parsed is not cleared here.
        _results.clear ();
        for (int i = 0; i < names.size (); i++) {
            URL url = loader.getResource ((String) names.get (i));
            // Only the first resource of each name is read, and a URL already in _parsed is
            // skipped.
            if (url != null && _parsed.add (url.toString ()))
                parseDocument (url);
        }
        finish ();
    }

    public void parse (File file) throws IOException {
        _results.clear ();
        // Recorded so a later parse that reaches the same file by URL skips it.
        _parsed.add (file.toURI ().toURL ().toString ());
        parseDocument (new InputStreamReader (new FileInputStream (file),
            "UTF-8"), file.getPath (), file);
        finish ();
    }

    public void parse (URL url) throws IOException {
        _results.clear ();
        _parsed.add (url.toString ());
        parseDocument (url);
        finish ();
    }

    public void parse (Reader in, String sourceName) throws IOException {
        _results.clear ();
        // Nothing goes into _parsed, since a reader has no URL.
        parseDocument (in, sourceName, null);
        finish ();
    }

    public Collection getResults () {
        return _results;
    }

    public void clear () {
        _results.clear ();
        _parsed.clear ();
    }

    private void parseDocument (URL url) throws IOException {
        File file = null;
        if ("file".equals (url.getProtocol ())) {
            try {
                // Only file URLs get a File for getSourceFile; a malformed URI leaves it null.
                file = new File (url.toURI ());
            } catch (java.net.URISyntaxException use) {
            }
        }
        parseDocument (new InputStreamReader (url.openStream (), "UTF-8"),
            url.toString (), file);
    }

    private void parseDocument (Reader in, String source, File file)
        throws IOException {
        String doc;
        try {
            // The whole document is read into memory so a DOCTYPE can be inserted before parsing;
            // the reader is closed even if reading fails.
            StringBuffer buf = new StringBuffer ();
            char[] chars = new char[4096];
            for (int n; (n = in.read (chars)) != -1;)
                buf.append (chars, 0, n);
            doc = buf.toString ();
        } finally {
            in.close ();
        }
        Reader docType = getDocType ();
        // A DOCTYPE is added only when validating and the text holds none; the check is a plain
        // substring search.
        if (_validating && docType != null && doc.indexOf ("<!DOCTYPE") == -1)
            doc = insertDocType (doc, docType);

        // Runs before _file and _source are set, because reset clears them.
        reset ();
        _file = file;
        _source = source;
        if (_log != null && _log.isTraceEnabled ())
            _log.trace (_loc.get ("parsing", source));
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance ();
            factory.setValidating (_validating);
            XMLReader reader = factory.newSAXParser ().getXMLReader ();
            reader.setContentHandler (this);
            reader.setErrorHandler (this);
            // This handler resolves entities; DefaultHandler returns null, leaving the parser to
            // fetch them itself unless a subclass overrides resolveEntity.
            reader.setEntityResolver (this);
            LexicalHandler lex = getLexicalHandler ();
            if (lex != null)
                reader.setProperty
                    ("http://xml.org/sax/properties/lexical-handler", lex);
            InputSource is = new InputSource (new StringReader (doc));
            // The system ID lets relative DTD references resolve and names the source in parser
            // messages.
            is.setSystemId (source);
            reader.parse (is);
        } catch (SAXException se) {
            // A runtime exception from a subclass callback that the parser wrapped is unwrapped
            // and rethrown as is; other failures become IOExceptions with the SAXException as
            // cause.
            if (se.getException () instanceof RuntimeException)
                throw (RuntimeException) se.getException ();
            IOException ioe = new IOException (se.toString ());
            ioe.initCause (se);
            throw ioe;
        } catch (javax.xml.parsers.ParserConfigurationException pce) {
            throw new IOException (pce.toString ());
        }
    }

    private static String insertDocType (String doc, Reader docType)
        throws IOException {
        StringBuffer buf = new StringBuffer ();
        for (int c; (c = docType.read ()) != -1;)
            buf.append ((char) c);
        int idx = 0;
        // Inserted after the XML declaration if there is one, else at the start. For '<?xml
        // version="1.0"?><root/>' the DOCTYPE goes at index 21.
        if (doc.startsWith ("<?xml"))
            idx = doc.indexOf ("?>") + 2;
        return doc.substring (0, idx) + buf + doc.substring (idx);
    }

    /**
     * The file extension of the documents, without the dot.
     */
    protected abstract String getExtension ();

    /**
     * The name the root element must have.
     */
    protected abstract String getExpectedRootName ();

    /**
     * The DOCTYPE declaration to add to documents that have none when
     * validating, or null.
     */
    protected Reader getDocType () throws IOException {
        return null;
    }

    /**
     * A handler for comments and other lexical events, or null.
     */
    protected LexicalHandler getLexicalHandler () {
        return null;
    }

    /**
     * Called before each document is parsed.
     */
    protected void reset () {
        // Subclasses overriding this need to call super, or per-document state from the last
        // document carries over.
        _file = null;
        _source = null;
        _text = null;
        _pkg = null;
        _cls = null;
        _depth = 0;
        _ignore = 0;
    }

    /**
     * Called once a parse is done.
     */
    protected void finish () {
    }

    protected void addResult (Object result) {
        _results.add (result);
    }

    /**
     * The file being parsed, or null if it is not a file.
     */
    protected File getSourceFile () {
        return _file;
    }

    /**
     * The name of the class being parsed.
     */
    protected String getDeclaredClass () {
        return _cls;
    }

    /**
     * The trimmed text of the element being ended.
     */
    protected String getText () {
        // Null when no text arrived since the last element start or end; text of a parent that
        // comes before a child element is dropped when the child starts.
        return (_text == null) ? null : _text.toString ().trim ();
    }

    protected abstract void startClass (String className, Attributes attrs)
        throws SAXException;

    protected abstract void endClass (String className)
        throws SAXException;

    protected abstract void startClassElement (String name, Attributes attrs)
        throws SAXException;

    protected abstract void endClassElement (String name)
        throws SAXException;

    /**
     * Called for each element start.
     */
    protected void startElement (String name, Attributes attrs)
        throws SAXException {
        // Inside an ignored extension only the nesting is counted, and _depth is left alone so
        // class depths stay right.
        if (_ignore > 0) {
            _ignore++;
            return;
        }
        _text = null;
        // Depth 1 is the root, which must carry the expected name and reaches no callback.
        if (_depth++ == 0) {
            if (!getExpectedRootName ().equals (name))
                throwException (_loc.get ("bad-root", name,
                    getExpectedRootName ()));
            return;
        }
        // Outside a class, package and class are handled here; any other element still goes to
        // startClassElement.
        if (_cls == null) {
            if ("package".equals (name)) {
                _pkg = attrs.getValue ("name");
                return;
            }
            if ("class".equals (name)) {
                String cls = attrs.getValue ("name");
                // Qualified by the enclosing package unless that is missing or empty: Foo in
                // package com.x gives com.x.Foo.
                if (_pkg != null && _pkg.length () > 0)
                    cls = _pkg + "." + cls;
                _cls = cls;
                _clsDepth = _depth;
                startClass (cls, attrs);
                return;
            }
            // extensions outside a class are not kept
            if ("extension".equals (name)) {
                // endElement lowers _depth once this count drops back to zero.
                _ignore = 1;
                return;
            }
        }
        startClassElement (name, attrs);
    }

    /**
     * Called for each element end.
     */
    protected void endElement (String name) throws SAXException {
        if (_ignore > 0) {
            if (--_ignore == 0)
                _depth--;
            return;
        }
        // depth is the level of the element being ended; 1 is the root, which gets no callback.
        int depth = _depth--;
        if (depth > 1) {
            // The end at the depth where the class began closes it; ends of nested elements go to
            // endClassElement.
            if (_cls != null && depth == _clsDepth) {
                endClass (_cls);
                _cls = null;
            } else if (_cls == null && "package".equals (name))
                _pkg = null;
            else
                endClassElement (name);
        }
        _text = null;
    }

    /**
     * Load the named class, looking in the current package and
     * <code>java.lang</code> for unqualified names. Returns null for a
     * null name.
     *
     * @param resolve whether to initialize the class
     */
    protected Class classForName (String name, boolean resolve)
        throws SAXException {
        if (name == null)
            return null;
        ClassLoader loader = _loader;
        if (loader == null)
            loader = Thread.currentThread ().getContextClassLoader ();
        List names = new ArrayList (3);
        // Unqualified names try the current package, then java.lang, then the name as given:
        // String in package com.x tries com.x.String, java.lang.String, String.
        if (name.indexOf ('.') == -1) {
            if (_pkg != null && _pkg.length () > 0)
                names.add (_pkg + "." + name);
            names.add ("java.lang." + name);
        }
        names.add (name);
        for (int i = 0; i < names.size (); i++) {
            try {
                // A class that fails to link is skipped like a missing one, and the next candidate
                // is tried.
                return Class.forName ((String) names.get (i), resolve, loader);
            } catch (ClassNotFoundException cnfe) {
            } catch (LinkageError le) {
            }
        }
        throwException (_loc.get ("no-class", name));
        // Not reached; throwException always throws.
        return null;
    }

    protected void throwException (String msg) throws SAXException {
        throw new SAXException (getLocation () + msg);
    }

    protected void throwException (String msg, Throwable cause)
        throws SAXException {
        // SAXException takes only an Exception as cause, so an Error is wrapped first.
        Exception e = (cause instanceof Exception) ? (Exception) cause
            : new Exception (cause);
        throw new SAXException (getLocation () + msg, e);
    }

    private String getLocation () {
        if (_source == null)
            return "";
        if (_locator == null)
            return _source + ": ";
        // Prefix such as "file.xml:12: "; without a locator only the source, and outside a
        // document nothing.
        return _source + ":" + _locator.getLineNumber () + ": ";
    }

    ////////////////
    // SAX events
    ////////////////

    public void setDocumentLocator (Locator locator) {
        _locator = locator;
    }

    public void startElement (String uri, String local, String qName,
        Attributes attrs) throws SAXException {
        // Qualified names are used, so element names include any prefix as written.
        startElement (qName, attrs);
    }

    public void endElement (String uri, String local, String qName)
        throws SAXException {
        endElement (qName);
    }

    public void characters (char[] ch, int start, int len) {
        // SAX may split one text run over several calls, so the pieces are appended.
        if (!_parseText || _ignore > 0)
            return;
        if (_text == null)
            _text = new StringBuffer ();
        _text.append (ch, start, len);
    }

    public void error (SAXParseException e) throws SAXException {
        // Recoverable errors, including validity errors when validating, stop the parse.
        throw e;
    }

    public void warning (SAXParseException e) {
        if (_log != null && _log.isWarnEnabled ())
            _log.warn (e.toString ());
    }
}
