/*
 * Answers SAX entity requests for the named-query DTD with text read once, in the static block,
 * from a classpath resource. The text is then held for the life of the class.
 */
package kodo.meta;

import org.apache.commons.lang.exception.NestableRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entity resolver that supplies the JDO named queries DTD from the
 * classpath.
 * 
 */
public class NamedQueryEntityResolver
    implements EntityResolver
{
    // JDO spec location
    public static final String ID_SYSTEM =
        "file:/javax/jdo/jdoquery.dtd";
    public static final String ID_PUBLIC =
        "-//Sun Microsystems, Inc.//DTD Java Data Objects Named Queries 2.0//EN";

    private static String _dtd = null;

    static
    {
        // The resource name is resolved relative to the package of JDOEntityResolver, not this
        // class.
        InputStream in = JDOEntityResolver.class
            .getResourceAsStream ("jdoquery-dtd.rsrc");
        try
        {
            BufferedReader rd =
                new BufferedReader (new InputStreamReader (in));
            StringBuffer buf = new StringBuffer (1500);
            String s;
            // readLine strips line terminators, so the stored DTD is the lines joined with no
            // newlines between them.
            while ((s = rd.readLine ()) != null)
                buf.append (s);
            _dtd = buf.toString ();
        }
        catch (IOException ioe)
        {
            // Because this runs during static initialization, the failure surfaces as an
            // ExceptionInInitializerError when the class is first used.
            throw new NestableRuntimeException (ioe.toString (), ioe);
        }
        finally
        {
            try
            {
                in.close ();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    public NamedQueryEntityResolver()
    {
    }

    public InputSource resolveEntity (String publicId, String systemId)
        throws SAXException
    {
        // A match on either identifier is enough; any other entity gets null, which tells the SAX
        // parser to resolve it by its usual means.
        if (ID_PUBLIC.equals (publicId)
            || ID_SYSTEM.equals (systemId))
        {
            // A new reader is built on each call because a reader can be consumed only once.
            return new InputSource (new StringReader (_dtd));
        }
        return null;
    }
}
