/*
 * Wraps another ClassMetaData and forwards each interface method to it unchanged, taking extension
 * handling from DelegatingExtensions. Wrappers can nest: the constructor notes whether the wrapped
 * object is itself a delegating wrapper, so getInnermostDelegate can walk the chain down to the
 * underlying metadata. hashCode and equals work on that innermost object, so a wrapper equals the
 * metadata it wraps and any other wrapper around it. compareTo and toString go through one level
 * only.
 */
package kodo.meta;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;

import kodo.datacache.DataCache;

/**
 * Simple delegating class metadata.
 *
 */
public class DelegatingClassMetaData
    extends DelegatingExtensions
    implements ClassMetaData {

    /**
     * The directly wrapped metadata; every forwarded call goes to this object.
     */
    private final ClassMetaData _meta;
    /**
     * The same object as _meta cast to a wrapper when it is one, otherwise null; it marks where
     * the unwrapping chain stops.
     */
    private final DelegatingClassMetaData _del;

    public DelegatingClassMetaData(ClassMetaData meta) {
        // The same object is handed to DelegatingExtensions, so extension calls and metadata calls
        // reach one target.
        super(meta);
        _meta = meta;
        if (meta instanceof DelegatingClassMetaData) 
            _del = (DelegatingClassMetaData)meta;
        else
            _del = null;
    }

    /**
     * Return the underlying metadata.
     */
    public ClassMetaData getDelegate() {
        return _meta;
    }

    /**
     * Return the deepest underlying metadata.
     */
    public ClassMetaData getInnermostDelegate() {
        // Recurses once per wrapper level. For wrapper A around wrapper B around plain metadata M,
        // A's _del is B and B's _del is null, so A returns B.getInnermostDelegate(), which returns
        // M.
        return (_del == null) ? _meta : _del.getInnermostDelegate();
    }

    public int hashCode() {
        // Hashing the innermost object keeps hashCode consistent with equals, which also compares
        // innermost objects.
        return getInnermostDelegate().hashCode();
    }

    public boolean equals(Object other) {
        if (other == this)
            return true;
        // The argument is unwrapped too, so two wrappers around the same M compare M with M.
        if (other instanceof DelegatingClassMetaData)
            other = ((DelegatingClassMetaData) other).getInnermostDelegate();
        return getInnermostDelegate().equals(other);
    }

    public int compareTo(Object other) {
        // The argument is passed on as given, without unwrapping it.
        return _meta.compareTo(other);
    }

    public String toString() {
        // If _meta is itself a wrapper, the call keeps forwarding down the chain.
        return _meta.toString();
    }

    public File getSourceFile() {
        return _meta.getSourceFile();
    }

    /**
     * Required by SourceTracker, forwarded like the rest.
     */
    public String getTrackedResourceName() {
        return _meta.getTrackedResourceName();
    }

    public void setSourceFile(File f) {
        // Setters write through to the wrapped metadata, so the change is seen by the metadata
        // itself and by every wrapper sharing it.
        _meta.setSourceFile(f);
    }
    
    public ClassLoader getPMClassLoader() {
        return _meta.getPMClassLoader();
    }

    public void setPMClassLoader(ClassLoader pmClassLoader) {
        _meta.setPMClassLoader(pmClassLoader);
    }

    public int getValidate() {
        return _meta.getValidate();
    }

    public void setValidate(int validate) {
        _meta.setValidate(validate);
    }

    public JDOMetaDataRepository getRepository() {
        return _meta.getRepository();
    }

    public void setRepository(JDOMetaDataRepository repos) {
        _meta.setRepository(repos);
    }

    public Class getDescribedType() {
        return _meta.getDescribedType();
    }

    public void setDescribedType(Class cls) {
        _meta.setDescribedType(cls);
    }

    public Class getPCSuperclass() {
        return _meta.getPCSuperclass();
    }

    public void setPCSuperclass(Class superclass) {
        _meta.setPCSuperclass(superclass);
    }

    public ClassMetaData getPCSuperclassMetaData() {
        // Related metadata is returned exactly as the delegate returns it; this class does not
        // wrap it.
        return _meta.getPCSuperclassMetaData();
    }

    public void setPCSuperclassMetaData(ClassMetaData superclass) {
        _meta.setPCSuperclassMetaData(superclass);
    }

    public ClassMetaData getLeastDerivedMetaData() {
        return _meta.getLeastDerivedMetaData();
    }

    public Class[] getPCSubclasses() {
        return _meta.getPCSubclasses();
    }

    public ClassMetaData[] getPCSubclassMetaDatas() {
        return _meta.getPCSubclassMetaDatas();
    }

    public int getIdentityType() {
        return _meta.getIdentityType();
    }

    public void setIdentityType(int type) {
        _meta.setIdentityType(type);
    }

    public Class getObjectIdClass() {
        return _meta.getObjectIdClass();
    }

    public void setObjectIdClass(Class type) {
        _meta.setObjectIdClass(type);
    }

    public boolean isSingleFieldIdentity() {
        return _meta.isSingleFieldIdentity();
    }

    public void setSingleFieldIdentity(boolean single) {
        _meta.setSingleFieldIdentity(single);
    }

    public boolean getRequiresExtent() {
        return _meta.getRequiresExtent();
    }

    public void setRequiresExtent(boolean req) {
        _meta.setRequiresExtent(req);
    }

    public FieldMetaData[] getFields() {
        return _meta.getFields();
    }

    public FieldMetaData[] getFieldsInListingOrder() {
        return _meta.getFieldsInListingOrder();
    }

    public FieldMetaData[] getDeclaredFields() {
        return _meta.getDeclaredFields();
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        return _meta.getPrimaryKeyFields();
    }

    public FieldMetaData[] getDefaultFetchGroupFields() {
        return _meta.getDefaultFetchGroupFields();
    }

    public FieldMetaData getField(int index) {
        return _meta.getField(index);
    }

    public FieldMetaData getDeclaredField(int index) {
        return _meta.getDeclaredField(index);
    }

    public FieldMetaData getField(String name) {
        return _meta.getField(name);
    }

    public FieldMetaData getDeclaredField(String name) {
        return _meta.getDeclaredField(name);
    }

    public FieldMetaData[] getDeclaredUnmanagedFields() {
        return _meta.getDeclaredUnmanagedFields();
    }

    public boolean isMemberField(String fieldName) {
        return _meta.isMemberField(fieldName);
    }

    public void addDeclaredField(FieldMetaData field) {
        // Adding or removing a field changes the shared delegate, which later getFields and
        // getDeclaredFields calls through any wrapper will reflect.
        _meta.addDeclaredField(field);
    }

    public boolean removeDeclaredField(FieldMetaData field) {
        return _meta.removeDeclaredField(field);
    }

    public String getDataCacheName() {
        return _meta.getDataCacheName();
    }

    public void setDataCacheName(String dataCache) {
        _meta.setDataCacheName(dataCache);
    }

    public int getDataCacheTimeout() {
        return _meta.getDataCacheTimeout();
    }

    public void setDataCacheTimeout(int timeout) {
        _meta.setDataCacheTimeout(timeout);
    }

    public DataCache getDataCache() {
        return _meta.getDataCache();
    }

    public int getDetachable() {
        return _meta.getDetachable();
    }

    public void setDetachable(int detach) {
        _meta.setDetachable(detach);
    }

    public String getDetachObjectId() {
        return _meta.getDetachObjectId();
    }

    public void setDetachObjectId(String field) {
        _meta.setDetachObjectId(field);
    }
    
    public Field getDetachObjectIdField() {
        return _meta.getDetachObjectIdField();
    }

    public String getDetachState() {
        return _meta.getDetachState();
    }

    public void setDetachState(String field) {
        _meta.setDetachState(field);
    }
    
    public Field getDetachStateField() {
    	return _meta.getDetachStateField();
    }

    public int getSubclassFetchMode() {
        return _meta.getSubclassFetchMode();
    }

    public void setSubclassFetchMode(int fetchMode) {
        _meta.setSubclassFetchMode(fetchMode);
    }
    
    public boolean isEnhanced () {
    	return _meta.isEnhanced();
    }

    public boolean isInstanceCallbacks() {
    	return _meta.isInstanceCallbacks();
    }
    
    public boolean isResolved() {
    	return _meta.isResolved();
    }

	public void invalidateResolve() {
		// Resolve state lives in the delegate, so invalidateResolve, resolve and isResolved all
		// act on the same underlying state.
		_meta.invalidateResolve();
	}    
    
    public void resolve() {
    	_meta.resolve();
    }
    
	public Collection getComments() {
		// Forwarded for Commentable; the collection comes from the delegate.
		return _meta.getComments();
	}    
}
