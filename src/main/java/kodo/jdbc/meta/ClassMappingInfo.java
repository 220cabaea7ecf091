package kodo.jdbc.meta;

import com.belridex.meta.SourceTracker;

import java.io.File;

/**
 * Mapping data of a class, with the data of its version and class
 * indicators and the file it is kept in.
 */
public class ClassMappingInfo
    extends MappingInfo
    implements SourceTracker {

    private final String _className;
    /**
     * Both indicators stay null until set, meaning no data for that indicator.
     */
    private MappingInfo _version = null;
    private MappingInfo _cls = null;
    private File _file = null;

    public ClassMappingInfo(String className) {
        _className = className;
    }

    public String getClassName() {
        return _className;
    }

    public MappingInfo getVersionIndicator() {
        return _version;
    }

    public void setVersionIndicator(MappingInfo version) {
        _version = version;
    }

    public MappingInfo getClassIndicator() {
        return _cls;
    }

    public void setClassIndicator(MappingInfo cls) {
        _cls = cls;
    }

    public File getSourceFile() {
        return _file;
    }

    public void setSourceFile(File file) {
        _file = file;
    }

    /**
     * Tracked by class name, the same text that toString appends.
     */
    public String getTrackedResourceName() {
        return _className;
    }

    public String toString() {
        return super.toString() + ":" + _className;
    }
}
