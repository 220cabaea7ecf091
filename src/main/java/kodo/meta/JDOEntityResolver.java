package kodo.meta;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.lang.exception.NestableRuntimeException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Entity resolver that supplies the JDO metadata DTD from the classpath.
 */
public class JDOEntityResolver
    implements EntityResolver {

    /**
     * Both the public and the system id are checked against this list, so a document that names
     * the DTD in either form gets the bundled copy.
     */
    private static final String[] IDS = new String[]{
        "file:/javax/jdo/jdo.dtd",
        "-//Sun Microsystems, Inc.//DTD Java Data Objects Metadata 1.0//EN",
        "-//Sun Microsystems, Inc.//DTD Java Data Objects Metadata 2.0//EN",
        "http://java.sun.com/dtd/jdo_1_0.dtd",
        "http://java.sun.com/dtd/jdo_2_0.dtd",
    };

    /**
     * Read once and kept for the life of the class, guarded by the lock of getDTD.
     */
    private static String _dtd = null;

    /**
     * The DTD for any of the JDO metadata identifiers, else null.
     */
    public InputSource resolveEntity (String publicId, String systemId) {
        for (int i = 0; i < IDS.length; i++)
            if (IDS[i].equals (publicId) || IDS[i].equals (systemId))
                return new InputSource (new StringReader (getDTD ()));
        // Null lets the parser resolve any other entity in its default way.
        return null;
    }

    private static synchronized String getDTD () {
        if (_dtd != null)
            return _dtd;
        InputStream in = JDOEntityResolver.class.getResourceAsStream
            ("jdo-dtd.rsrc");
        try {
            Reader reader = new InputStreamReader (in, "UTF-8");
            StringBuffer buf = new StringBuffer ();
            // The reader decodes UTF-8, so each char is appended as it is decoded.
            for (int c; (c = reader.read ()) != -1;)
                buf.append ((char) c);
            reader.close ();
            _dtd = buf.toString ();
            return _dtd;
        } catch (IOException ioe) {
            throw new NestableRuntimeException (ioe.toString (), ioe);
        }
    }
}
