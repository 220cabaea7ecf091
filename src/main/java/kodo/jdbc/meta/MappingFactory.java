package kodo.jdbc.meta;

import java.util.Collection;

import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;

/**
 * Interface for factories that read, store, drop and revert mappings
 * of metadata.
 *
 * @nojavadoc
 */
public interface MappingFactory {

    /**
     * Tells whether the factory handles all mappings in one operation instead of one class at a
     * time.
     */
    public boolean isSingleOperation();

    /**
     * Read the mapping for the given metadata into the repository.
     */
    public void readMapping(ClassMetaData meta,
        MappingInfoRepository repos);

    /**
     * Store the mapping information in the jdo metadata repository
     */
    public void storeMappings(MappingInfoRepository infos,
        JDOMetaDataRepository repos);

    /**
     * Drop mappings
     */
    public boolean dropMappings(ClassMetaData[] mds);

    /**
     * Revert mappings
     */
    public boolean revertMappings(ClassMetaData[] mds);

    /**
     * Adds the metadata extension keys this factory uses for the mapping into the given
     * collection.
     */
    public void addExtensionKeys(Collection keys, Mapping mapping);
}
