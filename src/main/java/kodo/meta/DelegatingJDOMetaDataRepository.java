/*
 * Wraps a JDOMetaDataRepository and forwards registration, lookup, validation settings and
 * clearing to it, so any change made through the wrapper lands in the wrapped repository. Stacked
 * wrappers are recognized, as with the field wrapper. Identity methods walk to the innermost plain
 * repository, so every wrapper around one repository hashes and compares as equal to it.
 */
package kodo.meta;

import kodo.conf.JDOConfiguration;

/**
 * Repository that delegates all calls to another.
 *
 */
public class DelegatingJDOMetaDataRepository
    implements JDOMetaDataRepository {

    private final JDOMetaDataRepository _repos;
    /**
     * Non-null only when the wrapped repository is itself a DelegatingJDOMetaDataRepository; null
     * stops the walk in getInnermostDelegate.
     */
    private final DelegatingJDOMetaDataRepository _del;

    public DelegatingJDOMetaDataRepository(JDOMetaDataRepository repos) {
        _repos = repos;
        if (repos instanceof DelegatingJDOMetaDataRepository)
            _del = (DelegatingJDOMetaDataRepository) repos;
        else
            _del = null;
    }

    /**
     * Return the logically underlying repository.
     */
    public JDOMetaDataRepository getDelegate() {
        return _repos;
    }

    /**
     * Return the last delegate in a long chain of repositories.
     */
    public JDOMetaDataRepository getInnermostDelegate() {
        // A recursive walk: for wrapper W1 around W2 around plain repository R, W1 asks W2, whose
        // _del is null, so R is returned.
        return (_del == null) ? _repos : _del.getInnermostDelegate();
    }

    public int hashCode() {
        return getInnermostDelegate().hashCode();
    }

    /**
     * Compares innermost to innermost, so two separate wrappers around R are equal, and a wrapper
     * also equals R.
     */
    public boolean equals(Object other) {
        if (other == this)
            return true;

        if (other instanceof DelegatingJDOMetaDataRepository)
            other = ((DelegatingJDOMetaDataRepository) other)
                .getInnermostDelegate();
        return getInnermostDelegate().equals(other);
    }

    /**
     * Keeps Object's default class-and-hash text for the wrapper itself and appends the delegate's
     * text in brackets; stacked wrappers therefore nest their brackets, one pair per level.
     */
    public String toString() {
        return super.toString() + "[" + _repos.toString() + "]";
    }

    public void registerClass(Class cls) {
        _repos.registerClass(cls);
    }

    public JDOConfiguration getConfiguration() {
        return _repos.getConfiguration();
    }

    public MetaDataLoader getMetaDataLoader() {
        return _repos.getMetaDataLoader();
    }

    public void setMetaDataLoader(MetaDataLoader l) {
        _repos.setMetaDataLoader(l);
    }

    public JDOMetaDataGenerator getGenerator() {
        return _repos.getGenerator();
    }

    public void setGenerator(JDOMetaDataGenerator generator) {
        _repos.setGenerator(generator);
    }

    public int getValidate() {
        return _repos.getValidate();
    }

    public void setValidate(int validate) {
        _repos.setValidate(validate);
    }

    public boolean getValidateExtensionKeys() {
        return _repos.getValidateExtensionKeys();
    }

    public void setValidateExtensionKeys(boolean validate) {
        _repos.setValidateExtensionKeys(validate);
    }

    public ClassMetaData getMetaData(Class cls, ClassLoader pmLoader,
        boolean mustExist) {
        return _repos.getMetaData(cls, pmLoader, mustExist);
    }

    public ClassMetaData getEmbeddedMetaData(ClassMetaData owner, int field) {
        return _repos.getEmbeddedMetaData(owner, field);
    }

    public ClassMetaData[] getMetaDatas() {
        return _repos.getMetaDatas();
    }

    public boolean hasMetaData(Class cls) {
        return _repos.hasMetaData(cls);
    }

    public void addMetaData(ClassMetaData meta) {
        _repos.addMetaData(meta);
    }

    public boolean removeMetaData(ClassMetaData meta) {
        return _repos.removeMetaData(meta);
    }

    public boolean removeMetaData(Class cls) {
        return _repos.removeMetaData(cls);
    }

    /**
     * An overload keyed by an object id instead of a Class; the mustExist flag goes through
     * untouched, so failing or empty lookups behave as the delegate defines.
     */
    public ClassMetaData getMetaData(Object oid, ClassLoader pmLoader,
        boolean mustExist) {
        return _repos.getMetaData(oid, pmLoader, mustExist);
    }

    public ClassMetaData[] getMetaDatas(Class cls, boolean subs,
        ClassLoader pmLoader, boolean mustExist) {
        return _repos.getMetaDatas(cls, subs, pmLoader, mustExist);
    }

    public void clear() {
        _repos.clear();
    }
}
