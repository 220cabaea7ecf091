package kodo.jdbc.meta;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Mapping data written as XML and parsed back.
 */
public class XMLMappingInfoTest {

    private final JDBCConfiguration _conf = new JDBCConfigurationImpl();

    @Test
    public void testRoundTrip()
        throws IOException {
        ClassMappingInfo info = new ClassMappingInfo("a.b.Person");
        info.setMappingType("base");
        info.addAttribute("table", "PERSON");
        info.addAttribute("pk-column", "JDOID");
        MappingInfo vers = new MappingInfo();
        vers.setMappingType("version-number");
        vers.addAttribute("column", "JDOVERSION");
        info.setVersionIndicator(vers);
        FieldMappingInfo field = new FieldMappingInfo("address");
        field.setMappingType("embedded");
        field.addAttribute("null-ind-column", "ADDRESS_NULL");
        FieldMappingInfo nested = new FieldMappingInfo("street");
        nested.setMappingType("value");
        nested.addAttribute("column", "STREET");
        field.addField(nested);
        info.addField(field);

        XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer(_conf);
        ser.getRepository().addMappingInfo(info);
        StringWriter out = new StringWriter();
        ser.serialize(out, true);

        XMLMappingInfoParser parser = new XMLMappingInfoParser(_conf);
        parser.parse(new StringReader(out.toString()), "test");
        ClassMappingInfo[] infos = parser.getRepository().getMappingInfos();
        assertEquals(1, infos.length);
        ClassMappingInfo read = infos[0];
        assertEquals("a.b.Person", read.getClassName());
        assertEquals("base", read.getMappingType());
        assertEquals("JDOID", read.getAttribute("pk-column"));
        assertEquals("JDOVERSION", read.getVersionIndicator().
            getAttribute("column"));
        assertNull(read.getClassIndicator());
        FieldMappingInfo readField = read.getField("address");
        assertEquals("embedded", readField.getMappingType());
        assertEquals("STREET", readField.getField("street").
            getAttribute("column"));

        StringWriter again = new StringWriter();
        ser.setRepository(parser.getRepository());
        ser.serialize(again, true);
        assertEquals(out.toString(), again.toString());
    }

    @Test(expected = IOException.class)
    public void testUnknownElement()
        throws IOException {
        new XMLMappingInfoParser(_conf).parse(new StringReader("<mapping>"
            + "<package name=\"a\"><class name=\"B\"><column/></class>"
            + "</package></mapping>"), "test");
    }
}
