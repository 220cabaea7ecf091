package kodo.meta;

import com.belridex.license.LicenseException;

import java.io.StringReader;
import java.io.StringWriter;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.meta.noenhance.RegisteredEnum;
import kodo.util.UserException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Reading, defaults and writing of .jdo metadata.
 */
public class JDOMetaDataParserTest {

    private final JDOConfiguration _conf = new JDOConfigurationImpl();

    @Test
    public void testParseAndRoundTrip() throws Exception {
        JDOMetaDataRepository repos = new JDOMetaDataRepositoryImpl(_conf);
        // With the final argument true, a class without metadata throws, as testNoMetaData
        // expects.
        ClassMetaData meta = repos.getMetaData(MetaTarget.class, null, true);
        assertNull(meta.getDataCacheName());
        // The comment text keeps its surrounding spaces.
        assertEquals(" the target ", meta.getComments().iterator().next());

        // managed fields are numbered by name; the transient one is left out
        FieldMetaData[] fields = meta.getFields();
        // Sorted by name, the fields are count, kind, name, other and tags.
        assertEquals(5, fields.length);
        assertEquals("count", fields[0].getName());
        assertEquals("tags", fields[4].getName());
        assertNull(meta.getField("cache"));
        assertFalse(fields[0].isInDefaultFetchGroup());
        assertEquals(2, fields[0].getNullValue());
        assertTrue(meta.getField("kind").isInDefaultFetchGroup());
        assertEquals(12, meta.getField("tags").getTypeCode());
        assertEquals(String.class, meta.getField("tags").getElementType());
        // "other" names its lock group; "name" falls back to "default".
        assertEquals("g1", meta.getField("other").getLockGroup());
        assertEquals("default", meta.getField("name").getLockGroup());

        // The round trip is: serialize, parse into a fresh repository, serialize again. Identical
        // text shows that nothing is lost, including the extension nested under lock-group.
        String xml = serialize(repos);
        JDOMetaDataRepository copy = new JDOMetaDataRepositoryImpl(_conf);
        JDOMetaDataParser parser = new JDOMetaDataParser(_conf);
        parser.setRepository(copy);
        parser.parse(new StringReader(xml), "copy");
        assertEquals(xml, serialize(copy));
        assertEquals("x", copy.getMetaData(MetaTarget.class, null, true).
            getField("other").getEmbeddedExtensions("kodo", "lock-group",
            false).getStringExtension("nested"));
    }

    private String serialize(JDOMetaDataRepository repos) throws Exception {
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer(_conf);
        ser.addMetaDatas(repos);
        StringWriter out = new StringWriter();
        ser.serialize(out, true);
        return out.toString();
    }

    @Test
    public void testGenerics() {
        // Type arguments are read from the Java 5 generic signatures: the map's key and value
        // types and the set's element type.
        ClassMetaData meta = new Java5JDOMetaDataGenerator(_conf).
            generateMetaData(GenericFields.class, false);
        FieldMetaData map = meta.getDeclaredField("intBooleanMap");
        assertEquals(Integer.class, map.getKeyType());
        assertEquals(Boolean.class, map.getElementType());
        assertEquals(String.class, meta.getDeclaredField("stringSet").
            getDeclaredElementType());
    }

    /**
     * An enum is refused as a persistent class.
     */
    @Test(expected = UserException.class)
    public void testEnumIsNotPersistent() {
        new JDOMetaDataRepositoryImpl(_conf).getMetaData(RegisteredEnum.class,
            null, true);
    }

    /**
     * This test class has no metadata, so the lookup throws instead of returning null.
     */
    @Test(expected = MetaDataNotFoundException.class)
    public void testNoMetaData() {
        new JDOMetaDataRepositoryImpl(_conf).getMetaData(getClass(), null,
            true);
    }

    /**
     * With this configuration the tool throws LicenseException instead of writing output.
     */
    @Test(expected = LicenseException.class)
    public void testToolNeedsLicence() throws Exception {
        JDOMetaDataTool.run(_conf, new String[]{ MetaTarget.class.getName() },
            false, new StringWriter(), getClass().getClassLoader());
    }
}
