package kodo.jdbc.integration.netbeans;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The demo main writes the generated settings classes to the working
 * directory.
 */
public class SubSettingsHelperTest {

    @Test
    public void testMain () throws Exception {
        File dir = Files.createTempDirectory ("nbsettings").toFile ();
        // A separate JVM, with the same java and class path, so the working directory can be the
        // temporary one.
        Process proc = new ProcessBuilder (System.getProperty ("java.home")
            + "/bin/java", "-cp", System.getProperty ("java.class.path"),
            SubSettingsHelper.class.getName ()).directory (dir).inheritIO ().
            start ();
        // Exit code 0 means main finished without error.
        assertEquals (0, proc.waitFor ());
        assertTrue (new File (dir, "General.class").isFile ());
        assertTrue (new File (dir, "GeneralBeanInfo.class").isFile ());
    }
}
