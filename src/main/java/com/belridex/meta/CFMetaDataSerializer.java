package com.belridex.meta;

import com.belridex.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.SAXException;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Writes metadata documents made of packages holding classes. Subclasses
 * supply the objects and write each class with the element methods.
 */
public abstract class CFMetaDataSerializer {

    private static final Localizer _loc = Localizer.forPackage
        (CFMetaDataSerializer.class);

    private Log _log = null;

    // writing state
    private Writer _out = null;
    private boolean _pretty = false;
    private int _level = 0;
    /**
     * True while a start tag still lacks its '>', so an element that stays empty can end as '/>'.
     */
    private boolean _open = false;
    /**
     * True when text was the last thing written, so the end tag follows it on the same line.
     */
    private boolean _text = false;
    private String _pkg = null;
    private final List _attrs = new ArrayList ();

    public Log getLog () {
        return _log;
    }

    public void setLog (Log log) {
        _log = log;
    }

    /**
     * Write every object back to its own source file.
     */
    public void serialize () throws IOException {
        // Files keep the order in which their first object was seen; objects with no source file
        // are skipped with a warning.
        Map files = new LinkedHashMap ();
        for (Iterator itr = getObjects ().iterator (); itr.hasNext ();) {
            Object obj = itr.next ();
            File file = (obj instanceof SourceTracker)
                ? ((SourceTracker) obj).getSourceFile () : null;
            if (file == null) {
                if (_log != null && _log.isWarnEnabled ())
                    _log.warn (_loc.get ("no-file", obj));
                continue;
            }
            List objs = (List) files.get (file);
            if (objs == null) {
                objs = new ArrayList ();
                files.put (file, objs);
            }
            objs.add (obj);
        }
        for (Iterator itr = files.entrySet ().iterator (); itr.hasNext ();) {
            Map.Entry entry = (Map.Entry) itr.next ();
            // Writing back to source files never makes a backup, always pretty-prints and leaves
            // out the system elements.
            write ((File) entry.getKey (), (List) entry.getValue (), false,
                true, false);
        }
    }

    /**
     * Write all objects to the given file.
     *
     * @param backup whether to back up an existing file first
     */
    public void serialize (File file, boolean backup, boolean pretty)
        throws IOException {
        write (file, getObjects (), backup, pretty, true);
    }

    /**
     * Write all objects to the given stream, which is flushed, not closed.
     */
    public void serialize (Writer out, boolean pretty) throws IOException {
        serialize (out, getObjects (), pretty, true);
        out.flush ();
    }

    private void write (File file, Collection objs, boolean backup,
        boolean pretty, boolean system) throws IOException {
        // The backup is taken before the file is opened, since opening it truncates it.
        if (backup && file.exists ())
            Files.backup (file);
        // Missing parent directories are created so a new file can be written into them.
        if (file.getParentFile () != null)
            file.getParentFile ().mkdirs ();
        Writer out = new OutputStreamWriter (new FileOutputStream (file),
            "UTF-8");
        try {
            serialize (out, objs, pretty, system);
        } finally {
            out.close ();
        }
    }

    private void serialize (Writer out, Collection objs, boolean pretty,
        boolean system) throws IOException {
        _out = out;
        _pretty = pretty;
        _level = 0;
        _open = false;
        _text = false;
        _attrs.clear ();

        // group by package, keeping the order within a package
        Map pkgs = new TreeMap ();
        for (Iterator itr = objs.iterator (); itr.hasNext ();) {
            Object obj = itr.next ();
            String pkg = getPackageName (obj);
            if (pkg == null)
                pkg = "";
            List list = (List) pkgs.get (pkg);
            if (list == null) {
                list = new ArrayList ();
                pkgs.put (pkg, list);
            }
            list.add (obj);
        }

        try {
            out.write ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            startElement (getRootElementName ());
            if (system)
                serializeSystem ();
            for (Iterator itr = pkgs.entrySet ().iterator (); itr.hasNext ();) {
                Map.Entry entry = (Map.Entry) itr.next ();
                _pkg = (String) entry.getKey ();
                // The attribute goes on the next start tag; the default package is written as
                // name="".
                addAttribute ("name", _pkg);
                startElement ("package");
                for (Iterator objItr = ((List) entry.getValue ()).iterator ();
                    objItr.hasNext ();)
                    serializeClass (objItr.next ());
                endElement ("package");
            }
            // Cleared so getClassName outside a package leaves names whole.
            _pkg = null;
            endElement (getRootElementName ());
            // Only pretty output ends with a line separator.
            if (_pretty)
                out.write (System.getProperty ("line.separator"));
        } catch (SAXException se) {
            IOException ioe = new IOException (se.toString ());
            ioe.initCause (se);
            throw ioe;
        }
    }

    /**
     * The objects to write.
     */
    protected abstract Collection getObjects ();

    protected abstract String getRootElementName ();

    /**
     * The package the given object belongs to.
     */
    protected abstract String getPackageName (Object obj);

    /**
     * Write the given object.
     */
    protected abstract void serializeClass (Object obj) throws SAXException;

    /**
     * Write the elements that belong to no package, right under the root.
     */
    protected void serializeSystem () throws SAXException {
    }

    /**
     * The given class name, without the package being written if it is
     * in that package.
     */
    protected String getClassName (String name) {
        // Only names directly in the package lose the prefix: in package com.x, com.x.Foo gives
        // Foo, while com.x.y.Foo and com.xy.Foo stay whole.
        if (_pkg != null && _pkg.length () > 0 && name.startsWith (_pkg + ".")
            && name.indexOf ('.', _pkg.length () + 1) == -1)
            return name.substring (_pkg.length () + 1);
        return name;
    }

    /**
     * Add an attribute to the next element started.
     */
    protected void addAttribute (String name, String value) {
        // Stored as name and value pairs; the next startElement writes them all and clears the
        // list.
        _attrs.add (name);
        _attrs.add (value);
    }

    protected void startElement (String name) throws SAXException {
        // Closes the parent's start tag with '>' before its first child.
        closeStart ();
        indent ();
        StringBuffer buf = new StringBuffer ("<").append (name);
        for (int i = 0; i < _attrs.size (); i += 2)
            buf.append (' ').append (_attrs.get (i)).append ("=\"").
                append (escape ((String) _attrs.get (i + 1))).append ('"');
        _attrs.clear ();
        write (buf.toString ());
        _open = true;
        _text = false;
        _level++;
    }

    protected void endElement (String name) throws SAXException {
        _level--;
        // An element with no children and no text ends as '/>'.
        if (_open) {
            write ("/>");
            _open = false;
        } else {
            // After text the end tag stays on the same line, so no whitespace is added to the
            // text.
            if (!_text)
                indent ();
            write ("</" + name + ">");
        }
        _text = false;
    }

    protected void addText (String text) throws SAXException {
        closeStart ();
        write (escape (text));
        _text = true;
    }

    /**
     * Write the given comments at the current position.
     */
    protected void addComments (Collection comments) throws SAXException {
        if (comments == null)
            return;
        for (Iterator itr = comments.iterator (); itr.hasNext ();) {
            closeStart ();
            indent ();
            // Comment text is written as given, without escaping.
            write ("<!--" + itr.next () + "-->");
        }
    }

    private void closeStart () throws SAXException {
        if (_open) {
            write (">");
            _open = false;
        }
    }

    private void indent () throws SAXException {
        if (!_pretty)
            return;
        StringBuffer buf = new StringBuffer
            (System.getProperty ("line.separator"));
        for (int i = 0; i < _level; i++)
            buf.append ("    ");
        write (buf.toString ());
    }

    private void write (String str) throws SAXException {
        try {
            _out.write (str);
        } catch (IOException ioe) {
            // Writer failures travel as SAXException through subclass callbacks and become
            // IOException again in serialize.
            throw new SAXException (ioe);
        }
    }

    /**
     * Null becomes an empty value. Apostrophes are not escaped; attribute values are always
     * written in double quotes here.
     */
    private static String escape (String str) {
        if (str == null)
            return "";
        StringBuffer buf = new StringBuffer (str.length ());
        for (int i = 0; i < str.length (); i++) {
            char c = str.charAt (i);
            switch (c) {
                case '<':
                    buf.append ("&lt;");
                    break;
                case '>':
                    buf.append ("&gt;");
                    break;
                case '&':
                    buf.append ("&amp;");
                    break;
                case '"':
                    buf.append ("&quot;");
                    break;
                default:
                    buf.append (c);
            }
        }
        return buf.toString ();
    }
}
