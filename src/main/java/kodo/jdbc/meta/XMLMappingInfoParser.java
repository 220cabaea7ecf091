package kodo.jdbc.meta;

import com.belridex.meta.CFMetaDataParser;

import java.util.Iterator;
import java.util.LinkedList;

import kodo.jdbc.conf.JDBCConfiguration;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import serp.util.Localizer;

/**
 * Parses <code>.mapping</code> documents as written by
 * {@link XMLMappingInfoSerializer} into a {@link MappingInfoRepository};
 * the results are the {@link ClassMappingInfo}s of the last parse.
 */
public class XMLMappingInfoParser
    extends CFMetaDataParser
    implements MappingInfoParser {

    private static final Localizer _loc = Localizer.forPackage
        (XMLMappingInfoParser.class);

    private final JDBCConfiguration _conf;
    private MappingInfoRepository _repos = null;
    private boolean _systemId = false;
    /**
     * Stack of open infos: the class at the bottom, with each open field element pushed on top of
     * it.
     */
    private final LinkedList _infos = new LinkedList();

    public XMLMappingInfoParser(JDBCConfiguration conf) {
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

    /**
     * Whether sources are system ids rather than files; parsed data is then
     * not tied to a source file.
     */
    public void setSourceIsSystemId(boolean systemId) {
        _systemId = systemId;
    }

    protected String getExtension() {
        return "mapping";
    }

    protected String getExpectedRootName() {
        return "mapping";
    }

    protected void reset() {
        super.reset();
        // Clears the stack so a parse that failed midway leaves nothing behind for the next one.
        _infos.clear();
    }

    protected void finish() {
        super.finish();
        // Results are added only when a parse ends, so a failed parse adds nothing to the
        // repository.
        for (Iterator itr = getResults().iterator(); itr.hasNext();)
            getRepository().addMappingInfo((ClassMappingInfo) itr.next());
    }

    protected void startClass(String className, Attributes attrs) {
        ClassMappingInfo info = new ClassMappingInfo(className);
        // For system ids there is no file to record.
        if (!_systemId)
            info.setSourceFile(getSourceFile());
        _infos.addFirst(info);
    }

    protected void endClass(String className) {
        // Every pushed field has been popped by now, so this removes the class itself.
        addResult(_infos.removeFirst());
    }

    protected void startClassElement(String name, Attributes attrs)
        throws SAXException {
        MappingInfo info = (MappingInfo) _infos.getFirst();
        if ("field".equals(name)) {
            FieldMappingInfo field = new FieldMappingInfo(attrs.getValue
                ("name"));
            info.addField(field);
            // Pushed so that the nested jdbc-field-map and any inner fields attach to this field.
            _infos.addFirst(field);
            return;
        }

        // Class elements accept the class, version and class indicator maps; field elements accept
        // only jdbc-field-map.
        boolean cls = info instanceof ClassMappingInfo;
        MappingInfo target = null;
        if (cls ? "jdbc-class-map".equals(name)
            : "jdbc-field-map".equals(name))
            target = info;
        else if (cls && "jdbc-version-ind".equals(name)) {
            target = new MappingInfo();
            ((ClassMappingInfo) info).setVersionIndicator(target);
        } else if (cls && "jdbc-class-ind".equals(name)) {
            target = new MappingInfo();
            ((ClassMappingInfo) info).setClassIndicator(target);
        } else
            throwException(_loc.get("bad-element", name));
        for (int i = 0; i < attrs.getLength(); i++) {
            // The type attribute becomes the mapping type; every other attribute is kept by name.
            if ("type".equals(attrs.getQName(i)))
                target.setMappingType(attrs.getValue(i));
            else
                target.addAttribute(attrs.getQName(i), attrs.getValue(i));
        }
    }

    protected void endClassElement(String name) {
        // Only field elements were pushed, so only they are popped.
        if ("field".equals(name))
            _infos.removeFirst();
    }
}
