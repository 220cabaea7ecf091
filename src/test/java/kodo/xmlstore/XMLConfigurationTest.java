package kodo.xmlstore;

import kodo.runtime.SequenceGenerator;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The XML store configuration defaults to time seeded sequences and the
 * single-JVM lock manager, and shares one store and file handler.
 */
public class XMLConfigurationTest {

    @Test
    public void defaults () {
        XMLConfiguration conf = new XMLConfiguration ();
        assertEquals ("time", conf.getSequenceGenerator ());
        assertEquals ("sjvm", conf.getLockManager ());

        // The time is taken before the generator is made, so its first value can be checked
        // against it.
        long before = System.currentTimeMillis ();
        SequenceGenerator seq = conf.getSequenceGeneratorInstance ();
        assertTrue (seq instanceof TimeSeededSequenceGenerator);
        // The configuration keeps one generator and returns it every time.
        assertSame (seq, conf.getSequenceGeneratorInstance ());
        long first = seq.next ();
        assertTrue (first >= before);
        // getNext reports the value right after the one just handed out.
        assertEquals (first + 1, seq.getNext ().longValue ());

        assertSame (conf.getStore (), conf.getStore ());
        assertSame (conf.getFileHandler (), conf.getFileHandler ());
    }

    @Test
    public void frozenRefusesSequenceGenerator () {
        XMLConfiguration conf = new XMLConfiguration (false);
        conf.setFrozen (true);
        // Any RuntimeException from the setter of a frozen configuration passes the test.
        try {
            conf.setSequenceGenerator ("time");
            fail ();
        } catch (RuntimeException re) {
        }
    }
}
