package kodo.jdbc.meta;

import com.belridex.meta.MetaDataParser;

/**
 * Parser of mapping data into a {@link MappingInfoRepository}.
 */
public interface MappingInfoParser
    extends MetaDataParser {

    /**
     * The repository parsed mapping data is added to.
     */
    public MappingInfoRepository getRepository();

    /**
     * Replaces the repository that getRepository returns.
     */
    public void setRepository(MappingInfoRepository repos);
}
