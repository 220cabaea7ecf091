package kodo.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.util.Id;
import kodo.util.SingleFieldIdentity;

import serp.util.Localizer;

/**
 * Default {@link JDOMetaDataRepository}: metadata is loaded on demand
 * through the {@link MetaDataLoader} and cached by class.
 */
public class JDOMetaDataRepositoryImpl
    implements JDOMetaDataRepository {

    private static final Localizer _loc = Localizer.forPackage
        (JDOMetaDataRepositoryImpl.class);

    private final JDOConfiguration _conf;
    private MetaDataLoader _loader = null;
    private JDOMetaDataGenerator _gen = null;
    private int _validate = ClassMetaData.VALIDATE_ALL;
    private boolean _validateKeys = false;
    /**
     * Maps each described class to its metadata. _registered holds classes from registerClass
     * whose metadata may not be loaded yet. Both are guarded by this.
     */
    private final Map _metas = new HashMap ();
    private final Set _registered = new HashSet ();

    public JDOMetaDataRepositoryImpl (JDOConfiguration conf) {
        _conf = conf;
    }

    public JDOConfiguration getConfiguration () {
        return _conf;
    }

    public synchronized MetaDataLoader getMetaDataLoader () {
        if (_loader == null) {
            // A null loader from the configuration falls back to a parser; a parser that is
            // configured gets the configuration set on it.
            MetaDataLoader loader = _conf.newMetaDataLoader ();
            if (loader == null)
                loader = new JDOMetaDataParser (_conf);
            else if (loader instanceof JDOMetaDataParser)
                ((JDOMetaDataParser) loader).setConfiguration (_conf);
            // Going through the setter links the loader back to this repository.
            setMetaDataLoader (loader);
        }
        return _loader;
    }

    public synchronized void setMetaDataLoader (MetaDataLoader loader) {
        _loader = loader;
        if (loader != null)
            loader.setRepository (this);
    }

    public synchronized JDOMetaDataGenerator getGenerator () {
        if (_gen == null)
            _gen = _conf.newMetaDataGenerator ();
        return _gen;
    }

    public void setGenerator (JDOMetaDataGenerator gen) {
        _gen = gen;
    }

    public int getValidate () {
        return _validate;
    }

    public void setValidate (int validate) {
        _validate = validate;
    }

    public boolean getValidateExtensionKeys () {
        return _validateKeys;
    }

    public void setValidateExtensionKeys (boolean val) {
        _validateKeys = val;
    }

    /**
     * Load the metadata through the loader if it is not cached; it is
     * resolved unless validation is off.
     */
    public synchronized ClassMetaData getMetaData (Class type,
        ClassLoader envLoader, boolean mustExist) {
        // A null class yields null even when mustExist is set.
        if (type == null)
            return null;
        ClassMetaData meta = (ClassMetaData) _metas.get (type);
        if (meta == null) {
            MetaDataLoader loader = getMetaDataLoader ();
            // The loader is shared, so its repository and class loaders are set again before every
            // load.
            loader.setRepository (this);
            loader.setEnvironmentClassLoader (envLoader);
            loader.setClassLoader (_conf.getClassResolverInstance ().
                getClassLoader (type, envLoader));
            // The result is read back from the cache, so a load that adds nothing through
            // addMetaData leaves meta null.
            loader.load (type);
            meta = (ClassMetaData) _metas.get (type);
        }
        if (meta == null) {
            if (mustExist)
                throw new MetaDataNotFoundException (_loc.get ("no-meta",
                    type), type);
            return null;
        }
        // Resolution runs on every lookup, cached ones included, unless validation is NONE or
        // NORESOLVE.
        if (_validate != ClassMetaData.VALIDATE_NONE
            && _validate != ClassMetaData.VALIDATE_NORESOLVE)
            meta.resolve ();
        return meta;
    }

    /**
     * The metadata of the embedded field's type.
     */
    public ClassMetaData getEmbeddedMetaData (ClassMetaData owner, int idx) {
        FieldMetaData fmd = owner.getField (idx);
        // Uses the owner's class loader and requires the metadata to exist, so a field type
        // without metadata throws.
        return getMetaData (fmd.getType (), owner.getPMClassLoader (), true);
    }

    public synchronized ClassMetaData[] getMetaDatas () {
        return (ClassMetaData[]) _metas.values ().toArray
            (new ClassMetaData[_metas.size ()]);
    }

    public synchronized boolean hasMetaData (Class cls) {
        return _metas.containsKey (cls);
    }

    public synchronized void addMetaData (ClassMetaData meta) {
        meta.setRepository (this);
        // A second metadata for the same class replaces the first.
        _metas.put (meta.getDescribedType (), meta);
    }

    public synchronized boolean removeMetaData (ClassMetaData meta) {
        // Removes only the exact instance cached for its class; a different metadata for the same
        // class stays.
        if (meta == null || _metas.get (meta.getDescribedType ()) != meta)
            return false;
        _metas.remove (meta.getDescribedType ());
        return true;
    }

    public synchronized boolean removeMetaData (Class type) {
        return _metas.remove (type) != null;
    }

    /**
     * Finds the class from datastore and single field identities, else
     * by the object id class of the known metadata.
     */
    public ClassMetaData getMetaData (Object oid, ClassLoader envLoader,
        boolean required) {
        // Tried in order: Id, kodo single field identity, JDO single field identity by class name,
        // then a scan of all metadata.
        Class type = null;
        if (oid instanceof Id)
            type = ((Id) oid).getType ();
        else if (oid instanceof SingleFieldIdentity)
            type = ((SingleFieldIdentity) oid).getTargetClass ();
        else if (oid instanceof javax.jdo.identity.SingleFieldIdentity) {
            // A target class that cannot be loaded leaves type null and falls through to the
            // not-found handling below.
            try {
                type = Class.forName (((javax.jdo.identity.
                    SingleFieldIdentity) oid).getTargetClassName (), false,
                    envLoader);
            } catch (ClassNotFoundException cnfe) {
            }
        } else if (oid != null) {
            // Loads all registered classes first, then takes the least derived class of the first
            // metadata whose object id class matches exactly. The map order is not fixed.
            ClassMetaData[] metas = getMetaDatas (Object.class, true,
                envLoader, false);
            for (int i = 0; i < metas.length && type == null; i++)
                if (metas[i].getObjectIdClass () == oid.getClass ())
                    type = metas[i].getLeastDerivedMetaData ().
                        getDescribedType ();
        }
        if (type == null) {
            if (required)
                throw new MetaDataNotFoundException (_loc.get ("no-oid-meta",
                    oid), oid);
            return null;
        }
        return getMetaData (type, envLoader, required);
    }

    /**
     * With <code>assignable</code>, first loads the metadata of the
     * registered classes of that type.
     */
    public ClassMetaData[] getMetaDatas (Class declared, boolean assignable,
        ClassLoader loader, boolean mustExist) {
        if (!assignable) {
            ClassMetaData meta = getMetaData (declared, loader, mustExist);
            return (meta == null) ? new ClassMetaData[0]
                : new ClassMetaData[]{ meta };
        }

        Collection registered;
        // Copying under the lock lets other threads register classes while this loop loads
        // metadata.
        synchronized (this) {
            registered = new ArrayList (_registered);
        }
        for (Iterator itr = registered.iterator (); itr.hasNext ();) {
            Class cls = (Class) itr.next ();
            if (declared.isAssignableFrom (cls))
                getMetaData (cls, loader, false);
        }

        // Every cached metadata assignable to declared is returned, not only the metadata of
        // registered classes.
        ClassMetaData[] metas = getMetaDatas ();
        List out = new ArrayList ();
        for (int i = 0; i < metas.length; i++)
            if (declared.isAssignableFrom (metas[i].getDescribedType ()))
                out.add (metas[i]);
        if (out.isEmpty () && mustExist)
            throw new MetaDataNotFoundException (_loc.get ("no-meta",
                declared), declared);
        return (ClassMetaData[]) out.toArray (new ClassMetaData[out.size ()]);
    }

    public synchronized void clear () {
        // Registered classes are kept, so their metadata loads again when next needed.
        _metas.clear ();
        if (_loader != null)
            _loader.clear ();
    }

    /**
     * Notes a class registered with the JDO implementation helper; its
     * metadata is loaded when first needed.
     */
    public synchronized void registerClass (Class cls) {
        _registered.add (cls);
    }
}
