package kodo.jdbc.meta;

import com.belridex.license.LicenseException;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Mapping data kept in a mapping file, in metadata extensions and in the
 * mapping table.
 */
public class MappingFactoryTest {

    @Rule
    public TemporaryFolder _dir = new TemporaryFolder();

    private static MappingInfoRepository infos(JDBCConfiguration conf) {
        ClassMappingInfo info = new ClassMappingInfo(MapProject.class.
            getName());
        info.setMappingType("base");
        info.addAttribute("table", "PROJ");
        FieldMappingInfo field = new FieldMappingInfo("title");
        field.setMappingType("value");
        field.addAttribute("column", "TITLE");
        info.addField(field);
        MappingInfoRepository infos = new MappingInfoRepository(conf);
        infos.addMappingInfo(info);
        return infos;
    }

    private static void assertRead(MappingFactory factory, ClassMetaData meta,
        JDBCConfiguration conf) {
        MappingInfoRepository read = new MappingInfoRepository(conf);
        factory.readMapping(meta, read);
        ClassMappingInfo info = read.getMappingInfo(MapProject.class, true);
        assertEquals("PROJ", info.getAttribute("table"));
        assertEquals("TITLE", info.getField("title").getAttribute("column"));
    }

    @Test
    public void testFile()
        throws Exception {
        File file = new File(_dir.getRoot(), "test.mapping");
        FileWriter out = new FileWriter(file);
        out.write("<mapping/>");
        out.close();
        JDBCConfiguration conf = MappingToolTest.newConfiguration("file");
        Thread thread = Thread.currentThread();
        ClassLoader ctx = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[]{
            _dir.getRoot().toURI().toURL() }, ctx));
        try {
            FileMappingFactory factory = new FileMappingFactory();
            factory.setSingleFile(true);
            factory.setFileName("test.mapping");
            factory.setConfiguration(conf);
            JDOMetaDataRepository repos = conf.getMappingRepository().
                getDelegate();
            factory.storeMappings(infos(conf), repos);
            assertRead(factory, repos.getMetaData(MapProject.class, null,
                true), conf);
        } finally {
            thread.setContextClassLoader(ctx);
        }
    }

    @Test
    public void testMetaData() {
        JDBCConfiguration conf = MappingToolTest.newConfiguration("metadata");
        MetaDataMappingFactory factory = new MetaDataMappingFactory();
        factory.setConfiguration(conf);
        JDOMetaDataRepository repos = conf.getMappingRepository().
            getDelegate();
        factory.addMappingExtensions(infos(conf), repos);
        ClassMetaData meta = repos.getMetaData(MapProject.class, null, true);
        assertEquals("base", meta.getStringExtension("jdbc-class-map"));
        assertRead(factory, meta, conf);
    }

    /**
     * An empty value with embedded extensions is a nested field; without
     * them it is an empty attribute.
     */
    @Test
    public void testMetaDataVirtualFieldNested() {
        JDBCConfiguration conf = MappingToolTest.newConfiguration("virtual");
        MetaDataMappingFactory factory = new MetaDataMappingFactory();
        factory.setConfiguration(conf);
        JDOMetaDataRepository repos = conf.getMappingRepository().
            getDelegate();
        MappingInfoRepository infos = infos(conf);
        FieldMappingInfo field = new FieldMappingInfo("Base.address");
        field.setMappingType("embedded");
        FieldMappingInfo nested = new FieldMappingInfo("street");
        nested.setMappingType("value");
        nested.addAttribute("column", "STREET");
        field.addField(nested);
        infos.getMappingInfo(MapProject.class, true).addField(field);
        infos.getMappingInfo(MapProject.class, true).getField("title").
            addAttribute("default", "");
        factory.addMappingExtensions(infos, repos);

        MappingInfoRepository read = new MappingInfoRepository(conf);
        factory.readMapping(repos.getMetaData(MapProject.class, null, true),
            read);
        assertEquals("STREET", read.getMappingInfo(MapProject.class, true).
            getField("Base.address").getField("street").getAttribute("column"));
        assertEquals("", read.getMappingInfo(MapProject.class, true).
            getField("title").getAttribute("default"));
    }

    @Test
    public void testDB()
        throws Exception {
        JDBCConfiguration conf = MappingToolTest.newConfiguration("dbmap");
        DBMappingFactory factory = (DBMappingFactory) conf.
            getMappingFactoryInstance();
        factory.refreshTable();
        JDOMetaDataRepository repos = conf.getMappingRepository().
            getDelegate();
        MappingInfoRepository infos = infos(conf);
        infos.addMappingInfo(new ClassMappingInfo("no.such.Class"));
        factory.storeMappings(infos, repos);
        factory.clean(getClass().getClassLoader());
        assertNull(factory.readMappingColumn("no.such.Class"));
        ClassMetaData meta = repos.getMetaData(MapProject.class, null, true);
        assertRead(factory, meta, conf);
        assertTrue(factory.dropMappings(new ClassMetaData[]{ meta }));
        assertNull(factory.readMappingColumn(MapProject.class.getName()));
        factory.dropTable();
    }

    @Test(expected = LicenseException.class)
    public void testDBToolLicensed()
        throws Exception {
        DBMappingFactory.run(MappingToolTest.newConfiguration("dblicense"),
            DBMappingFactory.ACTION_ADD, getClass().getClassLoader());
    }
}
