/*
 * Hooks JDO metadata files into the IDE's compile system so that building one runs the Kodo
 * bytecode enhancer over the classes it describes. addToJob first makes this compiler depend on a
 * job that compiles each described class, so the sources are compiled before enhancement.
 * compilerGroupClass sends every instance into Group, which collects them while the job is set up.
 * Group.start then parses each metadata file again, merges the class names into one set and passes
 * them to a single JDOEnhancer.run call, reporting the result in an IDE output tab.
 */
package kodo.jdbc.integration.netbeans;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jdo.JDOException;

import kodo.conf.JDOConfiguration;
import kodo.enhance.JDOEnhancer;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataParser;

import org.openide.TopManager;
import org.openide.compiler.CompilerGroup;
import org.openide.compiler.CompilerJob;
import org.openide.cookies.CompilerCookie;
import org.openide.execution.NbClassLoader;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.src.ClassElement;
import org.openide.src.Element;
import org.openide.windows.InputOutput;

import serp.util.Localizer;

/**
 * Compiler adapter which will invoke the Kodo JDO enhancer.
 */
public class JDOCompilerSupport
    extends org.openide.compiler.Compiler
    implements CompilerCookie.Build, CompilerCookie.Compile
{
    private static Localizer _loc = Localizer.forPackage
        (JDOCompilerSupport.class);

    /**
     * The metadata file this compiler was created for; Group reads it directly to get the file
     * name and the classes it describes.
     */
    JDODataObject dataObject = null;

    public JDOCompilerSupport(MultiDataObject.Entry entry)
    {
        dataObject = (JDODataObject) entry.getDataObject();
    }

    public void addToJob(CompilerJob job, Depth depth)
    {
        // Registering the dependency job before joining the job makes the described classes
        // compile first, so the enhancer works on current bytecode.
        this.dependsOn(createDependencies());
        job.add(this);
    }

    private CompilerJob createDependencies()
    {
        CompilerJob job = new CompilerJob(DEPTH_INFINITE);
        String[] dependents = extractClassNames(dataObject);
        for (int i = 0; i < dependents.length; i++)
        {
            ClassElement ce = ClassElement.forName(dependents[i]);
            // Names with no source element in the IDE are skipped, so they add no compile
            // dependency.
            if (ce == null)
                continue;

            CompilerCookie compiler = (CompilerCookie)
                ((Element) ce).getCookie(CompilerCookie.Compile.class);
            compiler.addToJob(job, DEPTH_INFINITE);
        }
        return job;
    }

    public Class compilerGroupClass()
    {
        return Group.class;
    }

    public boolean isDepthSupported(Depth d)
    {
        // Only single-level depth is accepted; the identity check is tried before equals.
        return DEPTH_ONE == d || DEPTH_ONE.equals(d);
    }

    public boolean isUpToDate()
    {
        // Always reports stale, so every build runs enhancement again.
        return false;
    }

    /**
     * Parses the metadata file with validation off and returns the name of each described type in
     * repository order; a parse failure of any kind is rethrown as a JDOException naming the file.
     */
    static String[] extractClassNames(JDODataObject jdo)
    {
        File f = FileUtil.toFile(((DataObject) jdo).getPrimaryFile());

        JDOMetaDataParser parser = new JDOMetaDataParser
            (KodoSettings.getJDBCConfiguration());
        NbDynamicClassLoader loader = new NbDynamicClassLoader();
        // The same loader serves as both class loader and environment loader for resolving the
        // described types.
        parser.setClassLoader(loader);
        parser.setEnvironmentClassLoader(loader);
        parser.getRepository().setValidate(ClassMetaData.VALIDATE_NONE);
        try
        {
            parser.parse(f);
        }
        catch (Exception ioe)
        {
            throw new JDOException(_loc.get("compiler-io-error", f),
                ioe);
        }

        ClassMetaData[] metas = parser.getRepository().getMetaDatas();
        String[] names = new String[metas.length];
        for (int i = 0; i < names.length; i++)
            names[i] = metas[i].getDescribedType().getName();
        return names;
    }

    /**
     * Accumulate them throughout the invocation of addToJob and
     * do JDO byte code enhancement on start of execution. JDOCompilerSupport.
     * compilerGroupClass returns JDOCompilerSupport.Group for it.
     */
    public static class Group
        extends CompilerGroup
    {
        /**
         * Compilers in the order the job added them.
         */
        private List _compilers = new LinkedList();

        public void add(org.openide.compiler.Compiler c)
        {
            // Compilers of other kinds are ignored, so start only casts JDOCompilerSupport
            // instances.
            if (!(c instanceof JDOCompilerSupport))
                return;
            _compilers.add (c);
        }

        public boolean start()
        {
            InputOutput io = TopManager.getDefault().getIO(_loc.get
                ("compiler-io-name"), true);

            // grab the jdbc configuration, then a new classloader, then
            // run on the accumulated classes
            KodoSettings.getDefault();
            JDOConfiguration conf = KodoSettings.getJDBCConfiguration();
            NbClassLoader loader = new NbClassLoader(io);
            // A set, so a class named by two metadata files is passed to the enhancer once.
            Set classes = new HashSet();

            // accumulate the file names and the classes they describe
            StringBuffer files = new StringBuffer();
            FileObject fo = null;
            for (Iterator i = _compilers.iterator(); i.hasNext();)
            {
                JDOCompilerSupport compiler = (JDOCompilerSupport) i.next();
                // After the loop fo holds the last file, and the error message below names that
                // file whatever caused the failure.
                fo = ((DataObject) compiler.dataObject).getPrimaryFile();
                files.append(fo.getName());
                // The separator is written only between names, so files a and b give "a,b".
                if (i.hasNext())
                    files.append(',');

                String[] names = extractClassNames(compiler.dataObject);
                for (int j = 0; j < names.length; j++)
                    classes.add(names[j]);
            }

            String[] names = (String[]) classes.toArray(new String[classes.
                size()]);
            try
            {
                // One enhancer run covers every collected class; any exception is printed to the
                // error stream and start returns false.
                JDOEnhancer.run(conf, names, null, null, loader,
                    new NetBeansBytecodeWriter(), true, false);
                ((PrintWriter) io.getOut()).println(_loc.get("compiler-done",
                    files));
                return true;
            }
            catch (Exception re)
            {
                ((PrintWriter) io.getErr()).println(_loc.get("compiler-error",
                    new Object[]
                    {
                        fo.getName(), re
                    }));
            }
            return false;
        }
    }

}
