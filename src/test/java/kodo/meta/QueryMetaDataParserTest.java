package kodo.meta;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Reading and writing of named queries (.jdoquery).
 */
public class QueryMetaDataParserTest {

    private final JDOConfiguration _conf = new JDOConfigurationImpl();

    @Test
    public void testParseAndRoundTrip() throws Exception {
        QueryMetaDataRepository repos = new QueryMetaDataRepository(_conf);
        // Named queries are looked up by class and name; "all" is found with a null class.
        QueryMetaData q = repos.getMetaData(MetaTarget.class, "byName", null,
            true);
        assertEquals("name == n", q.getFilter());
        assertEquals("String n", q.getParameters());
        assertEquals(5L, q.getStartIndex());
        // An end index of Long.MAX_VALUE leaves the range open at the top.
        assertEquals(Long.MAX_VALUE, q.getEndIndex());
        assertEquals(String.class, q.getResultClass());
        assertEquals(Boolean.TRUE, q.getUnique());
        assertEquals("javax.jdo.query.SQL", repos.getMetaData(MetaTarget.class,
            "bySQL", null, true).getLanguage());
        assertEquals("select from kodo.meta.MetaTarget", repos.getMetaData
            (null, "all", null, true).getQueryString());

        String xml = serialize(repos);
        QueryMetaDataRepository copy = new QueryMetaDataRepository(_conf);
        copy.getParser().parse(new StringReader(xml), "copy");
        // The three queries are byName, bySQL and all.
        assertEquals(3, copy.getMetaDatas().length);
        assertEquals(xml, serialize(copy));
    }

    private String serialize(QueryMetaDataRepository repos) throws Exception {
        QueryMetaDataSerializer ser = new QueryMetaDataSerializer(_conf);
        ser.addMetaDatas(repos);
        StringWriter out = new StringWriter();
        ser.serialize(out, true);
        return out.toString();
    }

    /**
     * A query may give jdoql or sql, not both.
     */
    @Test(expected = IOException.class)
    public void testTwoQueryStrings() throws Exception {
        new QueryMetaDataParser(_conf).parse(new StringReader("<jdoquery>"
            + "<query name='q' jdoql='select' sql='SELECT 1'/></jdoquery>"),
            "two");
    }

    /**
     * A range with a single bound is refused.
     */
    @Test(expected = IOException.class)
    public void testBadRange() throws Exception {
        new QueryMetaDataParser(_conf).parse(new StringReader("<jdoquery>"
            + "<query name='q' range='1'/></jdoquery>"), "range");
    }

    /**
     * An unknown element fails the document check.
     */
    @Test(expected = IOException.class)
    public void testInvalidDocument() throws Exception {
        new QueryMetaDataParser(_conf).parse(new StringReader
            ("<jdoquery><bogus/></jdoquery>"), "invalid");
    }
}
