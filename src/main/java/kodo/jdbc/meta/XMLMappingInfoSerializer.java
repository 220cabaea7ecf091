package kodo.jdbc.meta;

import com.belridex.meta.CFMetaDataSerializer;

import java.util.Arrays;
import java.util.Collection;

import kodo.jdbc.conf.JDBCConfiguration;

import org.xml.sax.SAXException;

/**
 * Writes mapping data as a <code>.mapping</code> document:
 * <pre>
 * &lt;mapping&gt;&lt;package name="p"&gt;&lt;class name="C"&gt;
 *   &lt;jdbc-class-map type="base" table="C"/&gt;
 *   &lt;jdbc-version-ind type="version-number" column="JDOVERSION"/&gt;
 *   &lt;jdbc-class-ind type="in-class-name" column="JDOCLASS"/&gt;
 *   &lt;field name="f"&gt;&lt;jdbc-field-map type="value" column="F"/&gt;&lt;/field&gt;
 * &lt;/class&gt;&lt;/package&gt;&lt;/mapping&gt;
 * </pre>
 * Nested field data goes in <code>field</code> elements inside the
 * <code>jdbc-field-map</code> element.
 */
public class XMLMappingInfoSerializer
    extends CFMetaDataSerializer
    implements MappingInfoSerializer {

    private final JDBCConfiguration _conf;
    private MappingInfoRepository _repos = null;

    public XMLMappingInfoSerializer(JDBCConfiguration conf) {
        _conf = conf;
        setLog(conf.getLog("kodo.MetaData"));
    }

    public MappingInfoRepository getRepository() {
        if (_repos == null)
            _repos = new MappingInfoRepository(_conf);
        return _repos;
    }

    public void setRepository(MappingInfoRepository repos) {
        _repos = repos;
    }

    public void clear() {
        // The next getRepository call creates a new, empty repository.
        _repos = null;
    }

    protected Collection getObjects() {
        return Arrays.asList(getRepository().getMappingInfos());
    }

    protected String getRootElementName() {
        return "mapping";
    }

    protected String getPackageName(Object obj) {
        String name = ((ClassMappingInfo) obj).getClassName();
        int idx = name.lastIndexOf('.');
        // For example, "a.b.C" gives "a.b", and a class with no dot gives "".
        return (idx == -1) ? "" : name.substring(0, idx);
    }

    protected void serializeClass(Object obj)
        throws SAXException {
        ClassMappingInfo info = (ClassMappingInfo) obj;
        // Attributes go before the startElement they belong to.
        addAttribute("name", getClassName(info.getClassName()));
        startElement("class");
        // The class's fields are written by serializeFields below, not nested inside this element.
        serializeInfo("jdbc-class-map", info, false);
        // The element order here is the one the parser reads back.
        serializeInfo("jdbc-version-ind", info.getVersionIndicator(), false);
        serializeInfo("jdbc-class-ind", info.getClassIndicator(), false);
        serializeFields(info);
        endElement("class");
    }

    /**
     * Write an element with the type and attributes of the given data, and
     * optionally its nested fields.
     */
    private void serializeInfo(String element, MappingInfo info,
        boolean fields)
        throws SAXException {
        // Data with no mapping type is written as no element at all.
        if (info == null || info.getMappingType() == null)
            return;
        addAttribute("type", info.getMappingType());
        String[] names = info.getAttributeNames();
        for (int i = 0; i < names.length; i++)
            addAttribute(names[i], info.getAttribute(names[i]));
        startElement(element);
        // Field maps nest their own fields inside the jdbc-field-map element, as the parser
        // expects.
        if (fields)
            serializeFields(info);
        endElement(element);
    }

    private void serializeFields(MappingInfo info)
        throws SAXException {
        FieldMappingInfo[] fields = info.getFields();
        for (int i = 0; i < fields.length; i++) {
            addAttribute("name", fields[i].getName());
            startElement("field");
            serializeInfo("jdbc-field-map", fields[i], true);
            endElement("field");
        }
    }
}
