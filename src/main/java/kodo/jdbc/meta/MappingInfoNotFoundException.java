package kodo.jdbc.meta;

import kodo.meta.MetaDataNotFoundException;
import kodo.util.UserException;

/**
 * Mapping data is missing, or does not fit the mapping or schema.
 */
public class MappingInfoNotFoundException
    extends MetaDataNotFoundException {

    public MappingInfoNotFoundException() {
    }

    public MappingInfoNotFoundException(String msg, Object failed) {
        super(msg, failed);
    }

    protected UserException newSerializableInstance(String msg,
        Throwable[] nested, Object failed) {
        // The copy keeps the message and the failed object; the nested throwables are not passed
        // on.
        return new MappingInfoNotFoundException(msg, failed);
    }
}
