package kodo.meta;

import com.belridex.conf.Configurations;
import com.belridex.log.Log;
import com.belridex.meta.ClassArgParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Tool that generates meta-data for given classes.
 *
 */
public class JDOMetaDataTool
{
    private static final Localizer _loc = Localizer.forPackage
        (JDOMetaDataTool.class);

    public static void main (String[] args)
        throws IOException
    {
        Options opts = new Options ();
        // args becomes the non-option arguments that setFromCmdLine returns; run treats each as a
        // class name pattern.
        args = opts.setFromCmdLine (args);
        JDOConfiguration conf = new JDOConfigurationImpl ();
        try
        {
            if (!JDOMetaDataTool.run (conf, args, opts))
                System.err.println (_loc.get ("tool-usage"));
        }
        finally
        {
            // The configuration is closed even when run throws or returns false.
            conf.close ();
        }
    }

    /**
     * Create meta-data for the given classes, writing to the given target.
     *
     * @param conf the configuration with information about the user
     * environment
     * @param args the class names to create meta-data for, with wildcards
     * @param opts parsed command line options
     */
    public static boolean run (JDOConfiguration conf, String[] args,
        Options opts)
        throws IOException
    {
        // Returning false makes main print the usage message, for a help flag or when no class
        // names were given.
        if (args.length == 0 || opts.containsKey ("help")
            || opts.containsKey ("-help"))
            return false;

        boolean verbose = opts.removeBooleanProperty
            ("verbose", "v", false);
        // "stdout" is the default. It selects standard output, and fileName is nulled so no file
        // path is resolved.
        String fileName = opts.removeProperty ("file", "f", "stdout");
        Writer writer = null;
        if ("stdout".equals (fileName))
        {
            writer = new PrintWriter (System.out);
            fileName = null;
        }

        // verbose and file were removed first, so only the remaining options go into the
        // configuration. The class loader is read after this so configured resolver settings
        // apply.
        Configurations.populateConfiguration (conf, opts);
        ClassLoader loader = conf.getClassResolverInstance ().
            getClassLoader (JDOMetaDataTool.class, null);
        // Only the file path reads existing meta-data; output to a writer always starts empty.
        if (writer != null)
            return run (conf, args, verbose, writer, loader);
        else
        {
            File file = Configurations.getFile (fileName, loader);
            return run (conf, args, verbose, file, loader);
        }
    }

    /**
     * Create meta-data for the given classes, writing to the given target.
     *
     * @param conf the configuration with information about the user
     * environment
     * @param args the class names to create meta-data for, with wildcards
     * @param verbose whether to create a verbose XML file
     * @param file the xml file to write to
     */
    public static boolean run (JDOConfiguration conf, String[] args,
        boolean verbose, File file, ClassLoader loader)
        throws IOException
    {
        if (args.length == 0)
            return false;

        JDOMetaDataRepository repos = null;
        // Only an existing file is parsed, so its meta-data is written back along with the new
        // classes. A parse failure is logged and ends the run, leaving the file untouched.
        if (file.exists ())
        {
            // parse meta-data from the file. populate repository with the
            // persistent types listed in this file.
            Log log = conf.getLog ("kodo.Tool");
            log.info (_loc.get ("tool-found-meta", file));

            repos = new JDOMetaDataRepositoryImpl (conf);
            repos.getMetaDataLoader ().setClassLoader (loader);
            try
            {
                ((JDOMetaDataParser) repos.getMetaDataLoader ()).parse (file);
            }
            catch (Exception e)
            {
                log.warn (_loc.get ("tool-cant-parse", file, e));
                throw new IOException (e.toString ());
            }
        }

        // The writer is null here; the private run serializes to the file whenever file is
        // non-null.
        return run (conf, args, verbose, file, null, repos, loader);
    }

    /**
     * Create meta-data for the given classes, writing to the given target.
     *
     * @param conf the configuration with information about the user
     * environment
     * @param args the class names to create meta-data for, with wildcards
     * @param verbose whether to create a verbose XML file
     * @param out the xml stream to write to
     */
    public static boolean run (JDOConfiguration conf, String[] args,
        boolean verbose, Writer out, ClassLoader loader)
        throws IOException
    {
        return run (conf, args, verbose, null, out, null, loader);
    }

    private static boolean run (JDOConfiguration conf, String[] args,
        boolean verbose, File file, Writer out, JDOMetaDataRepository repos,
        ClassLoader loader)
        throws IOException
    {
        // The license check runs before the argument check, so it applies even to an empty
        // argument list.
        conf.getLicense ().assertCapabilities (512);

        if (args.length == 0)
            return false;

        // parse the args and generate the meta-data
        ClassArgParser cap = new ClassArgParser ();
        cap.setClassLoader (loader);
        cap.setEntityResolver (new JDOEntityResolver ());

        JDOMetaDataGenerator gen = conf.newMetaDataGenerator ();
        Collection metas = new LinkedList ();
        ClassMetaData meta;
        Log log = conf.getLog ("kodo.Tool");
        for (int i = 0; i < args.length; i++)
        {
            // One argument may expand to several classes through wildcards.
            Class[] classes = cap.parseClasses (args[i]);
            for (int j = 0; j < classes.length; j++)
            {
                log.info (_loc.get ("tool-running", classes[j]));
                meta = gen.generateMetaData (classes[j], false);
                metas.add (meta);

                // elements of custom collections created by this utility not
                // supported; replace the declared type code
                FieldMetaData[] fmds = meta.getDeclaredFields ();
                for (int k = 0; k < fmds.length; k++)
                {
                    // The meta-data was already added to metas as the same object, so the
                    // serializer sees this replaced code.
                    if (fmds[k].getDeclaredTypeCode () == 10)
                        fmds[k].setDeclaredTypeCode (15);
                }
            }
        }

        // write the meta-data to XML
        log.info (_loc.get ("tool-write-meta"));
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer (conf);
        ser.setVerbose (verbose);
        // Meta-data parsed from the existing file is added before the newly generated meta-data.
        if (repos != null)
            ser.addMetaDatas (repos);
        for (Iterator itr = metas.iterator (); itr.hasNext ();)
            ser.addMetaData ((ClassMetaData) itr.next ());
        if (file == null)
            ser.serialize (out, true);
        else
            ser.serialize (file, false, true);
        return true;
    }
}
