package com.belridex.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Refusal of bad keys, and the listing and info modes of the creator tool.
 */
public class LicenseTest
{
    /**
     * The creator loads this class by the name given with -product, so it is public and static
     * with a public no-argument constructor.
     */
    public static class TestCapabilities
        extends SimpleCapabilities
    {
        public TestCapabilities ()
        {
            addCapability (1, "Query Extensions");
            addBundle ("standard", 1);
        }
    }

    private static final String PRODUCT = TestCapabilities.class.getName ();

    @Test
    public void testBadKeysRefused ()
    {
        // A null key and an empty key are refused with the same message.
        assertRefused (null, "No license key is set");
        assertRefused ("", "No license key is set");
        assertRefused ("XYZ-1", "is not valid");
        assertRefused ("ABCD-1234", "is not valid");
    }

    private static void assertRefused (String key, String msg)
    {
        try
        {
            new License (key, new TestCapabilities ());
            fail (key);
        }
        catch (LicenseException le)
        {
            // The actual message is the assertion text, so a failure shows what was thrown.
            assertTrue (le.getMessage (), le.getMessage ().indexOf (msg) != -1);
        }
    }

    @Test
    public void testCreatorList ()
        throws Exception
    {
        String out = run (new String[] { "-product", PRODUCT, "-list" });
        assertTrue (out, out.indexOf ("Available capabilities:") != -1);
        assertTrue (out, out.indexOf ("Query Extensions") != -1);
        assertTrue (out, out.indexOf ("standard") != -1);
    }

    @Test
    public void testCreatorInfoRefusesWithoutKey ()
        throws Exception
    {
        try
        {
            // -info without -license is refused.
            run (new String[] { "-product", PRODUCT, "-info" });
            fail ();
        }
        catch (LicenseException le)
        {
            assertTrue (le.getMessage ().indexOf ("No license key") != -1);
        }
        try
        {
            run (new String[] { "-product", PRODUCT, "-info", "-license",
                "NOT-A-KEY" });
            fail ();
        }
        catch (LicenseException le)
        {
            // The rejected key appears in the message.
            assertTrue (le.getMessage ().indexOf ("NOT-A-KEY") != -1);
        }
        try
        {
            // Without -product the creator refuses to run.
            run (new String[] { "-list" });
            fail ();
        }
        catch (LicenseException le)
        {
        }
    }

    private static String run (String[] args)
        throws Exception
    {
        // System.out is swapped for a buffer and restored in finally, so later tests print
        // normally even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
        // Autoflush makes each print reach the buffer before toString reads it.
        System.setOut (new PrintStream (bytes, true));
        try
        {
            LicenseCreator.main (args);
        }
        finally
        {
            System.setOut (old);
        }
        return bytes.toString ();
    }
}
