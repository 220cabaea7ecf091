package kodo.jdbc.meta;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;
import com.belridex.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.util.FatalInternalException;
import kodo.util.GeneralException;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Mapping factory that reads and writes ORM settings to an external
 * XML file.
 *
 */
public class FileMappingFactory
    implements MappingFactory, Configurable {

    private static final Localizer _loc = Localizer.forPackage
        (FileMappingFactory.class);

    private JDBCConfiguration _conf = null;
    private ClassLoader _loader = null;
    private boolean _singleFile = false;
    private String _fileName = "package.mapping";
    private boolean _systemId = false;

    /**
     * Whether to write all mappings to a single file, or to accumulate
     * them in multiple files. Defaults to false.
     */
    public boolean isSingleFile() {
        return _singleFile;
    }

    /**
     * Whether to write all mappings to a single file, or to accumulate
     * them in multiple files. Defaults to false.
     */
    public void setSingleFile(boolean singleFile) {
        _singleFile = singleFile;
    }

    /**
     * The name of the file to read/write. Defaults to "package.mapping".
     * Relative file names are resolved relative to the context/classpath
     * classloader.
     */
    public String getFileName() {
        return _fileName;
    }

    /**
     * The name of the file to read/write. Defaults to "package.mapping".
     * Relative file names are resolved relative to the context/classpath
     * classloader.
     */
    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    /**
     * Whether the given source is a system id, rather than a file name.
     * Defaults to false.
     */
    public boolean getSourceIsSystemId() {
        return _systemId;
    }

    /**
     * Whether the given source is a system id, rather than a file name.
     * Defaults to false.
     */
    public void setSourceIsSystemId(boolean systemId) {
        _systemId = systemId;
    }

    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
        // Must run before readMapping or storeMappings, which both rely on _conf and _loader set
        // here.
        _loader = _conf.getClassResolverInstance().getClassLoader(getClass(),
            null);
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    /**
     * A single mapping file has to be read and written as a whole, so single-file mode doubles as
     * single-operation mode.
     */
    public boolean isSingleOperation() {
        return _singleFile;
    }

    /**
     * Synchronized so reads through one factory run one at a time.
     */
    public synchronized void readMapping(ClassMetaData type,
        MappingInfoRepository repos) {
        XMLMappingInfoParser parser = new XMLMappingInfoParser(_conf);
        parser.setSourceIsSystemId(_systemId);
        parser.setRepository(repos);

        // load and parse the single mapping file, or the mapping for the
        // given class
        try {
            // In single-file mode a missing resource is not an error; nothing is parsed and the
            // repository stays as it was.
            if (_singleFile) {
                URL url = _loader.getResource(_fileName);
                if (url != null)
                    parser.parse(url);
            } else
                parser.parse(type.getDescribedType());
        } catch (IOException ioe) {
            throw new GeneralException(ioe.toString(), ioe);
        }
    }

    public void storeMappings(MappingInfoRepository mappings,
        JDOMetaDataRepository repos) {
        // assign the classes to different mapping files based on
        // the meta data source
        if (!_singleFile) {
            ClassMappingInfo[] infos = mappings.getMappingInfos();
            for (int i = 0; i < infos.length; i++) {
                ClassMetaData meta = getMetaData(infos[i], repos);
                File file = getMappingFile(meta);
                // A mapping already tied to another file is moved to the file derived from its
                // metadata, with a warning.
                if (infos[i].getSourceFile() != null
                    && !infos[i].getSourceFile()
                    .getAbsolutePath().equals
                    (file.getAbsolutePath()))
                    _conf.getLog("kodo.MetaData").warn
                        (_loc.get("move-map-info", meta,
                        infos[i].getSourceFile(), file));

                infos[i].setSourceFile(file);
            }
        }

        XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer(_conf);
        ser.setRepository(mappings);
        try {
            if (_singleFile) {
                // Single-file mode writes every mapping in the repository to the one file,
                // resolved through the configured loader.
                File file = Configurations.getFile(_fileName, _loader);
                ser.serialize(file, false, true);
            } else
                ser.serialize();
        } catch (IOException ioe) {
            throw new GeneralException(ioe.toString(), ioe);
        }
    }

    /**
     * Return the metadata for the given info.
     */
    private ClassMetaData getMetaData(ClassMappingInfo info,
        JDOMetaDataRepository repos) {
        // resolve the described type
        String clsName = info.getClassName();
        Class cls;
        try {
            // Loads without running static initializers; any failure, including
            // ClassNotFoundException, surfaces as GeneralException.
            cls = Class.forName(clsName, false, _loader);
        } catch (Exception e) {
            throw new GeneralException(e.toString(), e);
        }

        return repos.getMetaData(cls, null, true);
    }

    /**
     * Return the mapping file corresponding to the given metadata.
     */
    private File getMappingFile(ClassMetaData meta) {
        // create a file with the same basename as the metadata's
        // source file
        File mfile = meta.getSourceFile();
        // The mapping file name is derived from the metadata file, so there is nothing to fall
        // back on without one.
        if (mfile == null)
            throw new FatalInternalException(_loc.get("no-srcfile",
                meta.getDescribedType()));
        String path = mfile.getAbsolutePath();
        // Drops the last three characters and appends "mapping", so "/src/a/package.jdo" becomes
        // "/src/a/package.mapping". This relies on the source name ending in a three-character
        // extension.
        path = path.substring(0, path.length() - 3) + "mapping";
        return new File(path);
    }

    public boolean dropMappings(ClassMetaData[] types) {
        // Nothing to drop counts as success, and it also keeps types[0] below from failing.
        if (types.length == 0)
            return true;

        MappingInfoRepository infos = new MappingInfoRepository(_conf);
        ClassMappingInfo info;
        for (int i = 0; i < types.length; i++) {
            // Mappings are read into a new repository, so only files on disk count, not any cached
            // infos.
            info = infos.getMappingInfo(types[i].getDescribedType(), false);
            if (info == null)
                readMapping(types[i], infos);
        }

        // remove mappings for all given classes, and consolidate file set
        Log log = _conf.getLog("kodo.MetaData");
        Set removeFiles = new HashSet();
        for (int i = 0; i < types.length; i++) {
            info = infos.getMappingInfo(types[i].getDescribedType(), false);
            // A type whose mapping could not be removed or has no source file is only logged; the
            // remaining types are still dropped.
            if (infos.removeMappingInfo(info) && info.getSourceFile() != null)
                removeFiles.add(info.getSourceFile());
            else
                log.warn(_loc.get("no-file", types[i]));
        }

        // keep files still used by the remaining mappings
        ClassMappingInfo[] remaining = infos.getMappingInfos();
        // A file still holding another class's mapping must survive, so only files left with no
        // mappings are backed up.
        for (int i = 0; i < remaining.length; i++)
            removeFiles.remove(remaining[i].getSourceFile());

        // store the remaining mappings and back up the dropped files
        storeMappings(infos, types[0].getRepository());
        boolean dropAll = true;
        for (Iterator itr = removeFiles.iterator(); itr.hasNext();) {
            File file = (File) itr.next();
            // A failed backup is logged and makes the method return false, but the other files are
            // still processed.
            if (Files.backup(file) == null) {
                log.warn(_loc.get("bad-bk-file", file));
                dropAll = false;
            }
        }

        return dropAll;
    }

    public boolean revertMappings(ClassMetaData[] types) {
        // An empty array reverts nothing and reports success.
        if (types.length == 0)
            return true;

        MappingInfoRepository infos = new MappingInfoRepository(_conf);
        ClassMappingInfo info;
        for (int i = 0; i < types.length; i++) {
            info = infos.getMappingInfo(types[i].getDescribedType(), false);
            if (info == null)
                readMapping(types[i], infos);
        }

        Log log = _conf.getLog("kodo.MetaData");
        Set revertFiles = new HashSet();
        for (int i = 0; i < types.length; i++) {
            info = infos.getMappingInfo(types[i].getDescribedType(), false);
            if (info != null && info.getSourceFile() != null)
                revertFiles.add(info.getSourceFile());
            else
                log.warn(_loc.get("no-file", types[i]));
        }

        boolean revertAll = true;
        for (Iterator itr = revertFiles.iterator(); itr.hasNext();) {
            File file = (File) itr.next();
            // Files.revert returns null on failure; the loop goes on and the method reports false.
            if (Files.revert(file) == null) {
                log.warn(_loc.get("bad-bk-file", file));
                revertAll = false;
            }
        }
        return revertAll;
    }

    public void addExtensionKeys(Collection exts, Mapping mapping) {
    }
}
