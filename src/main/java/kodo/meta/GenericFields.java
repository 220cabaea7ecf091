package kodo.meta;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @ignore
 */
public class GenericFields {

    /**
     * Each getter returns the live collection, so changes made by callers alter this object's own
     * state.
     */
    private Set<String> stringSet = new HashSet<String>();
    private Map<String, Date> stringDateMap = new HashMap<String, Date>();
    private Map<Integer, Boolean> intBooleanMap =
        new HashMap<Integer, Boolean>();

    public Set<String> getStringSet() {
        return stringSet;
    }

    public Map<String, Date> getStringDateMap() {
        return stringDateMap;
    }

    public Map<Integer, Boolean> getIntBooleanMap() {
        return intBooleanMap;
    }
}
