package com.belridex.ide.util;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import serp.util.Localizer;

/**
 * Compiles Java source files with the platform compiler. The class path
 * is the system class path plus the URLs of the loader and its parents.
 */
public class Compiler
{
    private static final Localizer _loc = Localizer.forPackage
        (Compiler.class);

    private static final Pattern PACKAGE = Pattern.compile
        ("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    private ClassLoader _loader = null;
    private Writer _log = null;
    private boolean _verbose = false;
    private File _outDir = null;
    /**
     * A set of source Files; it must be set before compile() is called.
     */
    private Set _sources = null;
    private boolean _force = false;

    public void setLoader (ClassLoader loader)
    {
        _loader = loader;
    }

    public void setLoggingWriter (Writer log)
    {
        _log = log;
    }

    public void setVerbose (boolean verbose)
    {
        _verbose = verbose;
    }

    /**
     * Where classes go; by default beside their sources.
     */
    public void setOutputDirectory (File dir)
    {
        _outDir = dir;
    }

    public void setSourceFiles (Set sources)
    {
        _sources = sources;
    }

    /**
     * If false, only sources newer than their class file are compiled.
     */
    public void setForce (boolean force)
    {
        _force = force;
    }

    /**
     * Compiles the sources; returns false if compiling failed.
     */
    public boolean compile ()
    {
        List files = new ArrayList ();
        for (Iterator i = _sources.iterator (); i.hasNext ();)
        {
            File src = (File) i.next ();
            // A missing class file has lastModified 0, so its source is always compiled.
            if (_force || src.lastModified () > getClassFile (src)
                .lastModified ())
                files.add (src);
        }
        // Nothing out of date counts as success, and no compiler is needed.
        if (files.isEmpty ())
            return true;

        JavaCompiler javac = ToolProvider.getSystemJavaCompiler ();
        // Null when the running Java has no compiler, for example a bare runtime.
        if (javac == null)
            throw new IllegalStateException (_loc.get ("compiler-none"));

        StringBuffer cp = new StringBuffer (System.getProperty
            ("java.class.path"));
        // Only URL class loaders expose their URLs, and only file URLs can go on a javac class
        // path.
        for (ClassLoader l = _loader; l != null; l = l.getParent ())
        {
            if (!(l instanceof URLClassLoader))
                continue;
            URL[] urls = ((URLClassLoader) l).getURLs ();
            for (int i = 0; i < urls.length; i++)
                if ("file".equals (urls[i].getProtocol ()))
                    cp.append (File.pathSeparatorChar).append
                        (toFilePath (urls[i]));
        }
        List opts = new ArrayList ();
        opts.add ("-classpath");
        opts.add (cp.toString ());
        // Without -d, javac writes classes beside their sources, which is where getClassFile looks
        // in that case.
        if (_outDir != null)
        {
            opts.add ("-d");
            opts.add (_outDir.getAbsolutePath ());
        }
        if (_verbose)
            opts.add ("-verbose");

        StandardJavaFileManager fm = javac.getStandardFileManager
            (null, null, null);
        try
        {
            // A null log makes javac write to System.err.
            return javac.getTask (_log, fm, null, opts, null,
                fm.getJavaFileObjectsFromFiles (files)).call ().booleanValue ();
        }
        finally
        {
            // Failures while closing are ignored, so the compile result is still returned.
            try
            {
                fm.close ();
                if (_log != null)
                    _log.flush ();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    /**
     * The local file path named by the given file URL, unescaped.
     */
    private static String toFilePath (URL url)
    {
        try
        {
            // toURI decodes escapes such as %20 to a space. The raw path is the fallback when the
            // URL is not a valid URI or not a plain file URI.
            return new File (url.toURI ()).getPath ();
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            return new File (url.getPath ()).getPath ();
        }
    }

    /**
     * The class file the given source compiles to, found by the source
     * name and its package declaration.
     */
    private File getClassFile (File src)
    {
        String name = src.getName ();
        // For example, Foo.java becomes Foo.class.
        name = name.substring (0, name.lastIndexOf ('.')) + ".class";
        if (_outDir == null)
            return new File (src.getParentFile (), name);

        String pkg = "";
        try
        {
            // Only the first package declaration at the start of a line counts. A source without
            // one goes to the top of the output directory.
            Matcher m = PACKAGE.matcher (new String (Files.readAllBytes
                (src.toPath ()), "UTF-8"));
            if (m.find ())
                pkg = m.group (1).replace ('.', File.separatorChar);
        }
        catch (IOException ioe)
        {
        }
        // An unreadable source is looked for in the default package.
        return new File (new File (_outDir, pkg), name);
    }
}
