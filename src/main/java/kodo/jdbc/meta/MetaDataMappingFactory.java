package kodo.jdbc.meta;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.Extensions;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataSerializer;
import kodo.util.GeneralException;

import serp.util.Files;
import serp.util.Localizer;

/**
 * MappingFactory that reads and stores mapping information as extensions
 * in the JDO metadata.
 *
 */
public class MetaDataMappingFactory
    implements MappingFactory, Configurable {

    /**
     * Localized warning messages for revertMappings, keyed "no-file" and "bad-bk-file".
     */
    private static final Localizer _loc = Localizer.forPackage
        (MetaDataMappingFactory.class);
    
    /**
     * Only set through setConfiguration; storing, reverting and dropping mappings all dereference
     * it, so they need a configuration first.
     */
    private JDBCConfiguration _conf = null;

    public void setConfiguration(Configuration conf) {
        // The cast fails with ClassCastException unless the configuration is a JDBCConfiguration.
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    public boolean isSingleOperation() {
        return false;
    }

    /**
     * Synchronized because several threads may read metadata into the same repository. A class
     * with no "jdbc-class-map" extension adds nothing to the repository.
     */
    public synchronized void readMapping(ClassMetaData meta,
        MappingInfoRepository repos) {
        // find class type
        String type = meta.getStringExtension("jdbc-class-map");
        if (type == null)
            return;

        // create class info
        ClassMappingInfo info = new ClassMappingInfo(
            meta.getDescribedType().getName());
        info.setMappingType(type);
        Extensions exts = meta.getEmbeddedExtensions("jdbc-class-map", false);
        // Extension keys with an empty or missing value are read as nested field mappings, not as
        // attributes.
        addExtensionAttributes(repos, exts, info);

        // check for version indicator
        MappingInfo ind;
        type = meta.getStringExtension("jdbc-version-ind");
        if (type != null) {
            ind = new MappingInfo();
            ind.setMappingType(type);
            exts = meta.getEmbeddedExtensions("jdbc-version-ind", false);
            addExtensionAttributes(repos, exts, ind);
            info.setVersionIndicator(ind);
        }

        // check for class indicator
        type = meta.getStringExtension("jdbc-class-ind");
        if (type != null) {
            ind = new MappingInfo();
            ind.setMappingType(type);
            exts = meta.getEmbeddedExtensions("jdbc-class-ind", false);
            addExtensionAttributes(repos, exts, ind);
            info.setClassIndicator(ind);
        }

        // read declared fields
        FieldMetaData[] fmds = meta.getDeclaredFields();
        // Declared fields come before virtual ones, so a virtual field with the same name is added
        // after the declared one.
        for (int i = 0; i < fmds.length; i++)
            readField(repos, fmds[i].getName(), fmds[i], info);

        // read virtual fields
        Extensions vfields = meta.getEmbeddedExtensions("jdbc-field-mappings",
            false);
        // Virtual fields are mappings stored under "jdbc-field-mappings" for names that are not
        // declared fields of this class.
        if (vfields != null) {
            String[] fieldNames = vfields.getExtensionKeys();
            // Guards against a null key array, which addExtensionAttributes does not do.
            for (int i = 0; fieldNames != null && i < fieldNames.length; i++) {
                Extensions fieldExtension = vfields.getEmbeddedExtensions(
                    fieldNames[i], false);
                readField(repos, fieldNames[i], fieldExtension, info);
            }
        }
        // Added only after all indicators and fields are attached, so the repository never holds a
        // partly read mapping.
        repos.addMappingInfo(info);
    }

    /**
     * Read the mapping for the given field.
     */
    private void readField(MappingInfoRepository repos, String name,
        Extensions exts, MappingInfo info) {
        // A field without "jdbc-field-map" is skipped, and any nested mappings under it are
        // skipped too.
        String type = exts.getStringExtension("jdbc-field-map");
        if (type == null)
            return;

        FieldMappingInfo field = new FieldMappingInfo(name);
        field.setMappingType(type);
        // Attributes come from the extension embedded under "jdbc-field-map", not from the field's
        // own extensions.
        exts = exts.getEmbeddedExtensions("jdbc-field-map", false);
        addExtensionAttributes(repos, exts, field);
        info.addField(field);
    }

    /**
     * Add the strings in the given extension to the given mapping specs,
     * and read any embedded extensions.
     */
    private void addExtensionAttributes(MappingInfoRepository repos,
        Extensions ext, MappingInfo info) {
        if (ext == null)
            return;

        String[] keys = ext.getExtensionKeys();
        String val;
        for (int i = 0; i < keys.length; i++) {
            val = ext.getStringExtension(keys[i]);
            // An empty value with embedded extensions marks a nested field (for example, an
            // embedded mapping) whose attributes are those extensions; without them it is an
            // empty attribute. The recursion stops only when the nesting does.
            if ((val == null || val.length() == 0)
                && ext.getEmbeddedExtensions(keys[i], false) != null)
                readField(repos, keys[i], ext.getEmbeddedExtensions(keys[i], 
                    false), info);
            else
                info.addAttribute(keys[i], ext.getStringExtension(keys[i]));
        }
    }

    public void storeMappings(MappingInfoRepository mappings,
        JDOMetaDataRepository repos) {
        // Extensions must be in place before serializing, because the serializer writes the
        // repository's metadata as it stands.
        addMappingExtensions(mappings, repos);

        // serialize the metadata
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer(_conf);
        ser.addMetaDatas(repos);
        try {
            ser.serialize();
        } catch (IOException ioe) {
            // Wraps the checked IOException so callers see an unchecked GeneralException that
            // keeps the cause.
            throw new GeneralException(ioe.toString(), ioe);
        }
    }

    /**
     * Add mapping extensions to the given metadata repository.
     */
    void addMappingExtensions(MappingInfoRepository mappings,
        JDOMetaDataRepository repos) {
        // get mapping info and attach appropriate extensions to metadata
        ClassLoader loader = _conf.getClassResolverInstance().getClassLoader
            (getClass (), null);
        ClassMappingInfo[] infos = mappings.getMappingInfos();
        for (int i = 0; i < infos.length; i++) {
            // Loads the class without initializing it and creates its metadata if it is missing.
            ClassMetaData meta = getMetaData(infos[i], repos, loader);
            addExtensions(meta, "jdbc-class-map", infos[i]);

            // add or remove version indicator
            MappingInfo indInfo = infos[i].getVersionIndicator();
            // Removing a stale indicator keeps old extensions from outliving a mapping that no
            // longer has one.
            if (indInfo != null)
                addExtensions(meta, "jdbc-version-ind", indInfo);
            else
                meta.removeExtension("jdbc-version-ind");

            // add or remove class indicator
            indInfo = infos[i].getClassIndicator();
            if (indInfo != null)
                addExtensions(meta, "jdbc-class-ind", indInfo);
            else
                meta.removeExtension("jdbc-class-ind");

            // first set fields declared in this metadata
            FieldMappingInfo[] fields = infos[i].getFields();
            FieldMetaData fmd;
            for (int j = 0; j < fields.length; j++) {
                fmd = meta.getDeclaredField(fields[j].getName());
                if (fmd != null) {
                    Extensions exts = addExtensions(fmd, "jdbc-field-map",
                        fields[j]);
                    // Writes nested field mappings under the field's "jdbc-field-map" extension,
                    // as readField expects.
                    addFields(exts, fields[j]);
                }
            }

            // then add undeclared fields as virtual field mappings
            Extensions virtual = null;
            Extensions virtualField;
            // A second pass so that "jdbc-field-mappings" is created only when at least one field
            // is undeclared.
            for (int j = 0; j < fields.length; j++) {
                fmd = meta.getDeclaredField(fields[j].getName());
                if (fmd == null) {
                    if (virtual == null)
                        virtual = addExtension(meta, "jdbc-field-mappings");

                    // try to add field
                    virtualField = addExtension(virtual, fields[j].getName());
                    // Nested fields of a virtual field are written as for declared fields.
                    Extensions exts = addExtensions(virtualField,
                        "jdbc-field-map", fields[j]);
                    addFields(exts, fields[j]);
                }
            }
        }
    }

    /**
     * Add a named extension to the given one, and return the new extension.
     */
    private Extensions addExtension(Extensions ext, String name) {
        // A null value gives an empty entry, which addExtensionAttributes reads back as a nested
        // mapping.
        ext.addExtension(name, null);
        return ext.getEmbeddedExtensions(name, true);
    }

    /**
     * Add field map attributes for the given info.
     */
    private void addFields(Extensions exts, MappingInfo info) {
        FieldMappingInfo[] fields = info.getFields();
        for (int i = 0; i < fields.length; i++) {
            exts.addExtension(fields[i].getName(), null);
            Extensions attrs = exts.getEmbeddedExtensions(fields[i].getName(),
                true);
            Extensions embed = addExtensions(attrs, "jdbc-field-map", 
                fields[i]);
            addFields(embed, fields[i]);
        }
    }

    /**
     * Add an extension with the given attributes.
     */
    private Extensions addExtensions(Extensions ext, String key,
        MappingInfo info) {
        // Removed first so attributes from a previous store don't remain next to the new ones.
        ext.removeExtension(key);
        ext.addExtension(key, info.getMappingType());
        Extensions exts = ext.getEmbeddedExtensions(key, true);

        String[] attrNames = info.getAttributeNames();
        for (int i = 0; i < attrNames.length; i++)
            exts.addExtension(attrNames[i], info.getAttribute(attrNames[i]));

        return exts;
    }

    /**
     * Calculate meta-data for the given info.
     */
    private ClassMetaData getMetaData(ClassMappingInfo info, 
        JDOMetaDataRepository repos, ClassLoader loader) {
        // get the metadata for this class; it should already exist
        String clsName = info.getClassName();
        Class cls;
        try {
            // Initialize is false, so static initializers don't run just to look up metadata.
            cls = Class.forName(clsName, false, loader);
        } catch (Exception e) {
            // Any lookup failure, including ClassNotFoundException, becomes a GeneralException.
            throw new GeneralException(e.toString(), e);
        }

        return repos.getMetaData(cls, null, true);
    }

    public boolean revertMappings(ClassMetaData[] types) {
        // Empty input counts as a successful revert.
        if (types.length == 0)
            return true;
        Log log = _conf.getLog("kodo.MetaData");

        // just use serp util to copy backed-up
        // metadata files over original files
        boolean revertAll = true;
        // A set so a file shared by several classes is reverted only once.
        Set revertFiles = new HashSet();
        for (int i = 0; i < types.length; i++) {
            if (types[i].getSourceFile() == null) {
                log.warn(_loc.get("no-file", types[i]));
                // A type with no source file is skipped with a warning, and the result becomes
                // false; the other files are still reverted.
                revertAll = false;
            } else
                revertFiles.add(types[i].getSourceFile());
        }

        File file;
        for (Iterator itr = revertFiles.iterator(); itr.hasNext();) {
            file = (File) itr.next();
            // A null from Files.revert means there was no usable backup for the file.
            if (Files.revert(file) == null) {
                log.warn(_loc.get("bad-bk-file", file));
                revertAll = false;
            }
        }

        return revertAll;
    }

    /**
     * Strips the mapping extensions in memory and then rewrites the files. Virtual
     * "jdbc-field-mappings" are left untouched.
     */
    public boolean dropMappings(ClassMetaData[] types) {
        if (types.length == 0)
            return true;

        // remove all mapping extensions
        for (int i = 0; i < types.length; i++) {
            types[i].removeExtension("jdbc-class-map");
            types[i].removeExtension("jdbc-class-ind");
            types[i].removeExtension("jdbc-version-ind");

            FieldMetaData[] fmds = types[i].getDeclaredFields();
            for (int j = 0; j < fmds.length; j++)
                fmds[j].removeExtension("jdbc-field-map");
        }

        // just re-serialize over the metadata
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer(_conf);
        // Writes the whole repository of the first type, so all types are expected to share one
        // repository.
        ser.addMetaDatas(types[0].getRepository());
        try {
            ser.serialize();
            return true;
        } catch (IOException ioe) {
            throw new GeneralException(ioe.toString(), ioe);
        }
    }

    /**
     * Lists the extension keys this factory owns for the given kind of mapping. Other mapping
     * kinds add nothing.
     */
    public void addExtensionKeys(Collection exts, Mapping mapping) {
        if (mapping instanceof ClassMapping) {
            exts.add("jdbc-class-ind");
            exts.add("jdbc-version-ind");
            exts.add("jdbc-class-map");
            exts.add("jdbc-field-mappings");
        } else if (mapping instanceof FieldMapping)
            exts.add("jdbc-field-map");
    }
}
