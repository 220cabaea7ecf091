package kodo.test;

import junit.framework.TestResult;
import junit.framework.TestSuite;

import com.belridex.license.LicenseException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs the test programs of src/main through {@link KodoTestCase}; the
 * build enhances their persistent classes.
 */
public class TestProgramsTest {

    private static TestResult run (String cls)
        throws Exception {
        TestResult res = new TestResult ();
        new TestSuite (Class.forName (cls)).run (res);
        return res;
    }

    @Test
    public void testMetaDataPrograms ()
        throws Exception {
        assertTrue (run ("kodo.meta.TestEnums").wasSuccessful ());
        assertTrue (run ("kodo.meta.TestGenerics").wasSuccessful ());
        assertTrue (run ("kodo.meta.noenhance.TestRegisteredEnums")
            .wasSuccessful ());
    }

    /**
     * The bug program turns on the data cache, which needs a licence key.
     */
    @Test
    public void testBugProgramRefusedWithoutLicense ()
        throws Exception {
        TestResult res = run ("bugs.bug1266.TestBug1266");
        assertEquals (1, res.errorCount ());
        assertTrue (((junit.framework.TestFailure) res.errors ()
            .nextElement ()).thrownException () instanceof LicenseException);
    }
}
