package kodo.test;

import bugs.bug1266.TestBug1266;

import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import com.belridex.license.LicenseException;

import kodo.conf.JDOConfiguration;
import kodo.meta.TestEnums;
import kodo.meta.TestGenerics;
import kodo.meta.noenhance.TestRegisteredEnums;
import kodo.runtime.KodoPersistenceManager;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs the test programs of src/main through {@link KodoTestCase}; the
 * build enhances their persistent classes. Without a key they refuse;
 * behind the check their persistence managers are built directly.
 */
public class TestProgramsTest {

    private static TestResult run (Class cls) {
        TestResult res = new TestResult ();
        new TestSuite (cls).run (res);
        return res;
    }

    @Test
    public void testPrograms () {
        Class[] progs = new Class[]{ TestEnums.class, TestGenerics.class,
            TestRegisteredEnums.class, TestBug1266.class };
        for (int i = 0; i < progs.length; i++) {
            TestResult res = run (progs[i]);
            assertTrue (res.errorCount () > 0);
            assertTrue (ExceptionUtils.indexOfThrowable (((TestFailure) res
                .errors ().nextElement ()).thrownException (),
                LicenseException.class) != -1);
        }
        assertTrue (run (Enums.class).wasSuccessful ());
        assertTrue (run (Generics.class).wasSuccessful ());
        assertTrue (run (RegisteredEnums.class).wasSuccessful ());
    }

    public static class Enums
        extends TestEnums {

        private final DirectFactory _pmf = new DirectFactory (getProperties
            (null));

        public KodoPersistenceManager getPM () {
            return _pmf.newPM ();
        }

        public JDOConfiguration getConfiguration () {
            return _pmf.getConfiguration ();
        }
    }

    public static class Generics
        extends TestGenerics {

        private final DirectFactory _pmf = new DirectFactory (getProperties
            (null));

        public KodoPersistenceManager getPM () {
            return _pmf.newPM ();
        }

        public JDOConfiguration getConfiguration () {
            return _pmf.getConfiguration ();
        }
    }

    public static class RegisteredEnums
        extends TestRegisteredEnums {

        private final DirectFactory _pmf = new DirectFactory (getProperties
            (null));

        public KodoPersistenceManager getPM () {
            return _pmf.newPM ();
        }

        public JDOConfiguration getConfiguration () {
            return _pmf.getConfiguration ();
        }
    }
}
