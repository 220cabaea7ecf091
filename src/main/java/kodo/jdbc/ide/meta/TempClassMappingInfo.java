/*
 * Class mapping info that starts with mapping type "none" and stays temporary until setPermanent
 * clears the flag for good.
 */
package kodo.jdbc.ide.meta;

import kodo.jdbc.meta.ClassMappingInfo;

/**
 * <p>Temporary class mapping info.</p>
 *
 */
public class TempClassMappingInfo
    extends ClassMappingInfo {

    private boolean _temp = true;

    public TempClassMappingInfo(String clsName) {
        super(clsName);
        setMappingType("none");
    }
    
    public boolean isTemporary() {
        return _temp;
    }
    
    public void setPermanent() {
        _temp = false;
    }
}
