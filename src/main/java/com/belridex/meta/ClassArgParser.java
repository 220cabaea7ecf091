package com.belridex.meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.exception.NestableRuntimeException;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import serp.bytecode.Project;
import serp.util.Localizer;

/**
 * Turns command-line arguments into classes. An argument is a class
 * name, a <code>.class</code> or <code>.java</code> file, or a metadata
 * document (a file or a resource) whose classes are listed.
 */
public class ClassArgParser {

    private static final Localizer _loc = Localizer.forPackage
        (ClassArgParser.class);
    /**
     * Matches the first package declaration that starts a line: "package com.x;" gives com.x.
     */
    private static final Pattern PACKAGE = Pattern.compile
        ("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    private ClassLoader _loader = null;
    private EntityResolver _resolver = null;

    public void setClassLoader (ClassLoader loader) {
        _loader = loader;
    }

    /**
     * The resolver for the DTDs of metadata documents.
     */
    public void setEntityResolver (EntityResolver resolver) {
        _resolver = resolver;
    }

    /**
     * The classes the given argument names.
     */
    public Class[] parseClasses (String arg) {
        String[] names = parseTypeNames (arg);
        Class[] classes = new Class[names.length];
        ClassLoader loader = (_loader != null) ? _loader
            : Thread.currentThread ().getContextClassLoader ();
        for (int i = 0; i < names.length; i++) {
            try {
                // Classes are loaded without being initialized.
                classes[i] = Class.forName (names[i], false, loader);
            } catch (ClassNotFoundException cnfe) {
                throw new IllegalArgumentException (_loc.get ("no-arg-class",
                    names[i], arg));
            }
        }
        return classes;
    }

    private String[] parseTypeNames (String arg) {
        try {
            File file = new File (arg);
            // A .class file is read for the name it holds; a .java file gives its declared package
            // plus the file name.
            if (arg.endsWith (".class"))
                return new String[]{ new Project ().loadClass (file).
                    getName () };
            if (arg.endsWith (".java"))
                return new String[]{ getSourceClassName (file) };

            InputStream in;
            if (file.isFile ())
                in = new FileInputStream (file);
            else {
                ClassLoader loader = (_loader != null) ? _loader
                    : Thread.currentThread ().getContextClassLoader ();
                in = loader.getResourceAsStream (arg);
                // An argument that is neither a file nor a resource is taken as a class name.
                if (in == null)
                    return new String[]{ arg };
            }
            return getDocumentClassNames (in, arg);
        } catch (IOException ioe) {
            throw new NestableRuntimeException (ioe.toString (), ioe);
        }
    }

    private static String getSourceClassName (File file) throws IOException {
        StringBuffer buf = new StringBuffer ();
        Reader in = new FileReader (file);
        try {
            char[] chars = new char[4096];
            for (int n; (n = in.read (chars)) != -1;)
                buf.append (chars, 0, n);
        } finally {
            in.close ();
        }
        String name = file.getName ();
        // Drops the ".java" suffix: Foo.java gives Foo.
        name = name.substring (0, name.length () - 5);
        Matcher m = PACKAGE.matcher (buf);
        return (m.find ()) ? m.group (1) + "." + name : name;
    }

    private String[] getDocumentClassNames (InputStream in, String source)
        throws IOException {
        final List names = new ArrayList ();
        DefaultHandler handler = new DefaultHandler () {
            private String _pkg = null;

            public InputSource resolveEntity (String pub, String sys)
                throws org.xml.sax.SAXException, IOException {
                return (_resolver == null) ? null
                    : _resolver.resolveEntity (pub, sys);
            }

            public void startElement (String uri, String local, String name,
                Attributes attrs) {
                if ("package".equals (name))
                    _pkg = attrs.getValue ("name");
                else if ("class".equals (name) && _pkg != null) {
                    String cls = attrs.getValue ("name");
                    names.add ((_pkg.length () == 0) ? cls : _pkg + "." + cls);
                }
            }
        };
        try {
            InputSource is = new InputSource (in);
            is.setSystemId (source);
            SAXParserFactory.newInstance ().newSAXParser ().parse (is, handler);
        } catch (IOException ioe) {
            // IOExceptions pass through unchanged; parser setup and SAX errors become runtime
            // exceptions.
            throw ioe;
        } catch (Exception e) {
            throw new NestableRuntimeException (e.toString (), e);
        } finally {
            in.close ();
        }
        return (String[]) names.toArray (new String[names.size ()]);
    }
}
