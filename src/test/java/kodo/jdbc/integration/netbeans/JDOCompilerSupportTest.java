package kodo.jdbc.integration.netbeans;

import org.junit.Test;
import org.openide.TopManager;
import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerJob;
import org.openide.cookies.CompilerCookie;
import org.openide.loaders.DataObject;

import static org.junit.Assert.*;

/**
 * Building a metadata file enhances the classes it describes.
 */
public class JDOCompilerSupportTest {

    @Test
    public void testBuildEnhances () throws Exception {
        DataObject jdo = NbHost.metadata ("nbbuild");
        assertFalse (NbHost.enhanced ("nbbuild"));

        // the host's build
        CompilerCookie build = (CompilerCookie) jdo.getCookie
            (CompilerCookie.Build.class);
        // A job of depth one, holding the build of this one file.
        CompilerJob job = new CompilerJob (Compiler.DEPTH_ONE);
        build.addToJob (job, Compiler.DEPTH_ONE);
        // start returns true only if the job succeeded.
        assertTrue (job.start ());

        assertTrue (NbHost.enhanced ("nbbuild"));
        // The enhancer reports to its own output tab, named "Kodo Enhancer".
        assertTrue (TopManager.getDefault ().getIO ("Kodo Enhancer", false).
            getOut ().toString ().indexOf ("Enhanced the classes of: package")
            != -1);
    }
}
