/*
 * Wraps a FieldMetaData and forwards every field-level query and setter to it, while the
 * Extensions calls go through the superclass to the same object, since the constructor hands it to
 * both. Setters write through, so changing a field's settings via a wrapper changes the wrapped
 * object that other holders also see. Wrappers can be stacked, and the constructor remembers
 * whether its delegate is itself a wrapper so identity methods can walk the chain to the innermost
 * plain object. hashCode and equals use that innermost object, so any wrapper around it hashes and
 * compares as the same field.
 */
package kodo.meta;

import java.util.Collection;
import java.util.Comparator;

import kodo.runtime.KodoPersistenceManager;

/**
 * Delegate for meta data fields.
 *
 */
public class DelegatingFieldMetaData
    extends DelegatingExtensions
    implements FieldMetaData {
    /**
     * The immediate delegate, used by every forwarding method; it may itself be another wrapper.
     */
    private final FieldMetaData _meta;
    /**
     * The same object as _meta when that is a DelegatingFieldMetaData, otherwise null; it marks
     * whether the chain continues one more level.
     */
    private final DelegatingFieldMetaData _del;

    /**
     * Passing meta to super makes the extension methods and the field methods share one target, so
     * the two views never drift apart.
     */
    public DelegatingFieldMetaData(FieldMetaData meta) {
        super(meta);
        _meta = meta;
        if (meta instanceof DelegatingFieldMetaData)
            _del = (DelegatingFieldMetaData) meta;
        else
            _del = null;
    }

    /**
     * Return the logically underlying meta data.
     */
    public FieldMetaData getDelegate() {
        // Unwraps only one level; use getInnermostDelegate to reach the end of a stack of
        // wrappers.
        return _meta;
    }

    /**
     * Return the last delegate in a long chain of meta datas.
     */
    public FieldMetaData getInnermostDelegate() {
        // Recurses through _del until a layer's delegate is not a DelegatingFieldMetaData.
        // Example: wrapper A around wrapper B around plain field C gives A._del = B and B._del =
        // null, so A returns B.getInnermostDelegate(), which returns C. A delegate of some other
        // wrapping type ends the walk there, since only this class is recognized.
        return (_del == null) ? _meta : _del.getInnermostDelegate();
    }

    /**
     * Hashing the innermost object keeps hashCode consistent with equals below, so two wrappers
     * around the same field land in the same hash bucket.
     */
    public int hashCode() {
        return getInnermostDelegate().hashCode();
    }

    /**
     * Both sides are reduced to their innermost delegate before comparing. Wrappers A and A2
     * around the same plain field C are therefore equal, and A also equals C itself; the final
     * test is whatever C.equals decides.
     */
    public boolean equals(Object other) {
        if (other == this)
            return true;

        // Unwrapping the argument here means a wrapper passed in is compared by what it ultimately
        // wraps, not by its own identity.
        if (other instanceof DelegatingFieldMetaData)
            other = ((DelegatingFieldMetaData) other).getInnermostDelegate();
        return getInnermostDelegate().equals(other);
    }

    /**
     * Forwards to the immediate delegate with the argument as given; unlike equals, neither side
     * is unwrapped here, so ordering is entirely the delegate's.
     */
    public int compareTo(Object other) {
        return _meta.compareTo(other);
    }

    /**
     * Adds no wrapper marker, so a wrapped field prints exactly like its delegate.
     */
    public String toString() {
        return _meta.toString();
    }

    public ClassMetaData getOwner() {
        return _meta.getOwner();
    }

    /**
     * Setters such as this one change the shared delegate in place, so the new value is visible
     * through every wrapper on the chain and through the delegate directly.
     */
    public void setOwner(ClassMetaData owner) {
        _meta.setOwner(owner);
    }

    public String getName() {
        return _meta.getName();
    }

    public void setName(String name) {
        _meta.setName(name);
    }

    public String getFullName() {
        return _meta.getFullName();
    }

    public Class getType() {
        return _meta.getType();
    }

    public int getTypeCode() {
        return _meta.getTypeCode();
    }

    public ClassMetaData getTypeMetaData() {
        return _meta.getTypeMetaData();
    }

    public Class getDeclaredType() {
        return _meta.getDeclaredType();
    }

    public void setDeclaredType(Class type) {
        _meta.setDeclaredType(type);
    }

    public int getDeclaredTypeCode() {
        return _meta.getDeclaredTypeCode();
    }

    public void setDeclaredTypeCode(int type) {
        _meta.setDeclaredTypeCode(type);
    }

    public ClassMetaData getDeclaredTypeMetaData() {
        return _meta.getDeclaredTypeMetaData();
    }

    public Class getProxyType() {
        return _meta.getProxyType();
    }

    public void setProxyType(Class proxyType) {
        _meta.setProxyType(proxyType);
    }

    public boolean isTransient() {
        return _meta.isTransient();
    }

    public void setTransient(boolean trans) {
        _meta.setTransient(trans);
    }

    public int getIndex() {
        return _meta.getIndex();
    }

    public void setIndex(int index) {
        _meta.setIndex(index);
    }

    public int getDeclaredIndex() {
        return _meta.getDeclaredIndex();
    }

    public void setDeclaredIndex(int index) {
        _meta.setDeclaredIndex(index);
    }

    public int getListingIndex() {
        return _meta.getListingIndex();
    }

    public void setListingIndex(int index) {
        _meta.setListingIndex(index);
    }

    public int getDeclaredPrimaryKeyIndex() {
        return _meta.getDeclaredPrimaryKeyIndex();
    }

    public void setDeclaredPrimaryKeyIndex(int index) {
        _meta.setDeclaredPrimaryKeyIndex(index);
    }

    public int getPrimaryKeyIndex() {
        return _meta.getPrimaryKeyIndex();
    }

    public int getManagement() {
        return _meta.getManagement();
    }

    public void setManagement(int manage) {
        _meta.setManagement(manage);
    }

    public boolean isPrimaryKey() {
        return _meta.isPrimaryKey();
    }

    public void setPrimaryKey(boolean primKey) {
        _meta.setPrimaryKey(primKey);
    }

    public byte getFieldFlag() {
        return _meta.getFieldFlag();
    }

    public int getNullValue() {
        return _meta.getNullValue();
    }

    public void setNullValue(int nullValue) {
        _meta.setNullValue(nullValue);
    }

    public boolean isExplicit() {
        return _meta.isExplicit();
    }

    public void setExplicit(boolean explicit) {
        _meta.setExplicit(explicit);
    }

    public boolean isInDefaultFetchGroup() {
        return _meta.isInDefaultFetchGroup();
    }

    public void setInDefaultFetchGroup(boolean dfg) {
        _meta.setInDefaultFetchGroup(dfg);
    }

    public boolean isDefaultFetchGroupExplicit() {
        return _meta.isDefaultFetchGroupExplicit();
    }

    public boolean isEmbedded() {
        return _meta.isEmbedded();
    }

    public void setEmbedded(boolean embedded) {
        _meta.setEmbedded(embedded);
    }

    public Class getElementType() {
        return _meta.getElementType();
    }

    public int getElementTypeCode() {
        return _meta.getElementTypeCode();
    }

    public ClassMetaData getElementTypeMetaData() {
        return _meta.getElementTypeMetaData();
    }

    public Class getDeclaredElementType() {
        return _meta.getDeclaredElementType();
    }

    public void setDeclaredElementType(Class cls) {
        _meta.setDeclaredElementType(cls);
    }

    public int getDeclaredElementTypeCode() {
        return _meta.getDeclaredElementTypeCode();
    }

    public void setDeclaredElementTypeCode(int type) {
        _meta.setDeclaredElementTypeCode(type);
    }

    public ClassMetaData getDeclaredElementTypeMetaData() {
        return _meta.getDeclaredElementTypeMetaData();
    }

    public boolean isElementEmbedded() {
        return _meta.isElementEmbedded();
    }

    public void setElementEmbedded(boolean embedded) {
        _meta.setElementEmbedded(embedded);
    }

    public Class getKeyType() {
        return _meta.getKeyType();
    }

    public int getKeyTypeCode() {
        return _meta.getKeyTypeCode();
    }

    public ClassMetaData getKeyTypeMetaData() {
        return _meta.getKeyTypeMetaData();
    }

    public Class getDeclaredKeyType() {
        return _meta.getDeclaredKeyType();
    }

    public void setDeclaredKeyType(Class cls) {
        _meta.setDeclaredKeyType(cls);
    }

    public int getDeclaredKeyTypeCode() {
        return _meta.getDeclaredKeyTypeCode();
    }

    public void setDeclaredKeyTypeCode(int type) {
        _meta.setDeclaredKeyTypeCode(type);
    }

    public ClassMetaData getDeclaredKeyTypeMetaData() {
        return _meta.getDeclaredKeyTypeMetaData();
    }

    public boolean isKeyEmbedded() {
        return _meta.isKeyEmbedded();
    }

    public void setKeyEmbedded(boolean embedded) {
        _meta.setKeyEmbedded(embedded);
    }

    public Comparator getComparator() {
        return _meta.getComparator();
    }

    public void setComparator(Comparator comp) {
        _meta.setComparator(comp);
    }

    public String getInverseOwner() {
        return _meta.getInverseOwner();
    }

    public void setInverseOwner(String inverse) {
        _meta.setInverseOwner(inverse);
    }

    public FieldMetaData getInverseOwnerMetaData() {
        return _meta.getInverseOwnerMetaData();
    }

    public String getInverseLogical() {
        return _meta.getInverseLogical();
    }

    public void setInverseLogical(String inverse) {
        _meta.setInverseLogical(inverse);
    }

    public FieldMetaData[] getInverseMetaDatas() {
        return _meta.getInverseMetaDatas();
    }

    public boolean isDependent() {
        return _meta.isDependent();
    }

    public void setDependent(boolean cascade) {
        _meta.setDependent(cascade);
    }

    public boolean isElementDependent() {
        return _meta.isElementDependent();
    }

    public void setElementDependent(boolean cascade) {
        _meta.setElementDependent(cascade);
    }

    public boolean isKeyDependent() {
        return _meta.isKeyDependent();
    }

    public void setKeyDependent(boolean cascade) {
        _meta.setKeyDependent(cascade);
    }

    public boolean isLRS() {
        return _meta.isLRS();
    }

    public void setLRS(boolean lrs) {
        _meta.setLRS(lrs);
    }

    public String getTypeName() {
        return _meta.getTypeName();
    }

    public void setTypeName(String type) {
        _meta.setTypeName(type);
    }

    public String getElementTypeName() {
        return _meta.getElementTypeName();
    }

    public void setElementTypeName(String type) {
        _meta.setElementTypeName(type);
    }

    public String getKeyTypeName() {
        return _meta.getKeyTypeName();
    }

    public void setKeyTypeName(String type) {
        _meta.setKeyTypeName(type);
    }

    public int getEagerFetchMode() {
        return _meta.getEagerFetchMode();
    }

    public void setEagerFetchMode(int mode) {
        _meta.setEagerFetchMode(mode);
    }

    public String getFetchGroup() {
        return _meta.getFetchGroup();
    }

    public void setFetchGroup(String fg) {
        _meta.setFetchGroup(fg);
    }

    public String getLockGroup() {
        return _meta.getLockGroup();
    }

    public void setLockGroup(String lg) {
        _meta.setLockGroup(lg);
    }

    public boolean isExternalized() {
        return _meta.isExternalized();
    }

    /**
     * The persistence manager is passed along with the value, so conversion to the external form
     * can depend on it; this class does no conversion of its own.
     */
    public Object getExternalValue(Object fieldVal, KodoPersistenceManager pm) {
        return _meta.getExternalValue(fieldVal, pm);
    }

    /**
     * The inverse direction of getExternalValue, again delegated whole with the same manager.
     */
    public Object getFieldValue(Object externalVal, KodoPersistenceManager pm) {
        return _meta.getFieldValue(externalVal, pm);
    }

    public String getExternalizer() {
        return _meta.getExternalizer();
    }

    public void setExternalizer(String externalizer) {
        _meta.setExternalizer(externalizer);
    }

    public String getFactory() {
        return _meta.getFactory();
    }

    public void setFactory(String factory) {
        _meta.setFactory(factory);
    }

    public String getExternalValues() {
        return _meta.getExternalValues();
    }

    public void setExternalValues(String values) {
        _meta.setExternalValues(values);
    }

    public boolean isSequenceAssigned() {
        return _meta.isSequenceAssigned();
    }

    public void setSequenceAssigned(boolean seqAssign) {
        _meta.setSequenceAssigned(seqAssign);
    }

    /**
     * Resolution state lives in the delegate: resolve and invalidateResolve change it there, so a
     * call made through any wrapper is seen by all of them.
     */
    public boolean isResolved() {
        return _meta.isResolved();
    }

    public void invalidateResolve() {
        _meta.invalidateResolve();
    }

    public void resolve() {
        _meta.resolve();
    }

    public boolean usesIntermediate() {
        return _meta.usesIntermediate();
    }

    /**
     * Returns the boxed Boolean as received, so a null from the delegate reaches the caller
     * unchanged rather than being turned into true or false.
     */
    public Boolean usesImplData() {
        return _meta.usesImplData();
    }

    /**
     * Hands back the delegate's collection object directly, without copying it here.
     */
    public Collection getComments() {
        return _meta.getComments();
    }
}
