package kodo.meta;

import com.belridex.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Map-based {@link Extensions}, keeping the order extensions were added.
 */
public class ExtensionsImpl
    implements Extensions {

    private static final Localizer _loc = Localizer.forPackage
        (ExtensionsImpl.class);
    private static final String KODO = "kodo";

    // vendor -> (key -> Ext)
    private final Map _exts = new LinkedHashMap ();

    /**
     * Check that every <code>kodo</code> extension key of the given object
     * is one it understands; unknown keys are logged, or thrown if
     * <code>fail</code> is set.
     */
    public static void validateExtensionKeys (Extensions exts, Log log,
        boolean fail) {
        // Known keys come from the object itself, so each subclass reports its own through
        // addExtensionKeys.
        Set valid = new HashSet ();
        exts.addExtensionKeys (valid);
        // Only kodo keys are checked; other vendors' keys are not.
        String[] keys = exts.getExtensionKeys (KODO);
        for (int i = 0; i < keys.length; i++) {
            if (valid.contains (keys[i]))
                continue;
            String msg = _loc.get ("bad-ext-key", keys[i], exts);
            // With fail set the first unknown key throws; otherwise each is warned, or passed over
            // with no log.
            if (fail)
                throw new UserException (msg);
            if (log != null)
                log.warn (msg);
        }
    }

    public boolean isEmpty () {
        // An entry made only for comments is never pruned and keeps this false.
        return _exts.isEmpty ();
    }

    public String[] getExtensionVendors () {
        // Includes vendors whose entries hold only embedded extensions or comments.
        return (String[]) _exts.keySet ().toArray (new String[_exts.size ()]);
    }

    public String[] getExtensionKeys () {
        return getExtensionKeys (KODO);
    }

    public String[] getExtensionKeys (String vendor) {
        Map keys = (Map) _exts.get (vendor);
        if (keys == null)
            return new String[0];
        Collection out = new ArrayList ();
        for (Iterator itr = keys.entrySet ().iterator (); itr.hasNext ();) {
            Map.Entry e = (Map.Entry) itr.next ();
            // Only entries with a value set count; comment-only or embedded-only entries are
            // skipped.
            if (((Ext) e.getValue ()).set)
                out.add (e.getKey ());
        }
        return (String[]) out.toArray (new String[out.size ()]);
    }

    public boolean hasExtension (String key) {
        return hasExtension (KODO, key);
    }

    public boolean hasExtension (String vendor, String key) {
        Ext ext = getExt (vendor, key, false);
        return ext != null && ext.set;
    }

    public void addExtension (String key, Object val) {
        addExtension (KODO, key, val);
    }

    public void addExtension (String vendor, String key, Object val) {
        Ext ext = getExt (vendor, key, true);
        // A null value still counts as set, so hasExtension is true while getStringExtension gives
        // null.
        ext.value = val;
        ext.set = true;
    }

    public boolean removeExtension (String key) {
        return removeExtension (KODO, key);
    }

    public boolean removeExtension (String vendor, String key) {
        Ext ext = getExt (vendor, key, false);
        if (ext == null || !ext.set)
            return false;
        ext.set = false;
        ext.value = null;
        // The value is cleared first; prune then keeps the entry while embedded extensions remain.
        prune (vendor, key, ext);
        return true;
    }

    public Object getObjectExtension (String key) {
        return getObjectExtension (KODO, key);
    }

    public Object getObjectExtension (String vendor, String key) {
        Ext ext = getExt (vendor, key, false);
        return (ext == null) ? null : ext.value;
    }

    public String getStringExtension (String key) {
        return getStringExtension (KODO, key);
    }

    public String getStringExtension (String vendor, String key) {
        Object val = getObjectExtension (vendor, key);
        return (val == null) ? null : val.toString ();
    }

    public int getIntExtension (String key) {
        return getIntExtension (KODO, key);
    }

    public int getIntExtension (String vendor, String key) {
        String val = getStringExtension (vendor, key);
        // Absent gives 0; whitespace is trimmed and other text throws NumberFormatException.
        // Example: " 30 " gives 30.
        return (val == null) ? 0 : Integer.parseInt (val.trim ());
    }

    public double getDoubleExtension (String key) {
        return getDoubleExtension (KODO, key);
    }

    public double getDoubleExtension (String vendor, String key) {
        String val = getStringExtension (vendor, key);
        // Absent gives 0; whitespace is trimmed and other text throws NumberFormatException.
        return (val == null) ? 0 : Double.parseDouble (val.trim ());
    }

    public boolean getBooleanExtension (String key) {
        return getBooleanExtension (KODO, key);
    }

    public boolean getBooleanExtension (String vendor, String key) {
        // Absent, or any text but true in any case, gives false.
        return "true".equalsIgnoreCase (getStringExtension (vendor, key));
    }

    public Extensions getEmbeddedExtensions (String key, boolean createIfNull) {
        return getEmbeddedExtensions (KODO, key, createIfNull);
    }

    public Extensions getEmbeddedExtensions (String vendor, String key,
        boolean createIfNull) {
        // With createIfNull the entry is made but not set, so it is not among the keys.
        Ext ext = getExt (vendor, key, createIfNull);
        if (ext == null)
            return null;
        if (ext.embedded == null && createIfNull)
            ext.embedded = new ExtensionsImpl ();
        return ext.embedded;
    }

    public boolean removeEmbeddedExtensions (String key) {
        return removeEmbeddedExtensions (KODO, key);
    }

    public boolean removeEmbeddedExtensions (String vendor, String key) {
        Ext ext = getExt (vendor, key, false);
        if (ext == null || ext.embedded == null)
            return false;
        ext.embedded = null;
        prune (vendor, key, ext);
        return true;
    }

    /**
     * The base type knows no keys; subclasses add theirs.
     */
    public void addExtensionKeys (Collection out) {
    }

    public Collection getExtensionComments (String vendor, String key) {
        // Creates the entry if needed so the returned list can be filled. prune ignores comments,
        // so removing the last value drops them too.
        Ext ext = getExt (vendor, key, true);
        if (ext.comments == null)
            ext.comments = new ArrayList ();
        return ext.comments;
    }

    private Ext getExt (String vendor, String key, boolean create) {
        Map keys = (Map) _exts.get (vendor);
        if (keys == null) {
            if (!create)
                return null;
            keys = new LinkedHashMap ();
            _exts.put (vendor, keys);
        }
        Ext ext = (Ext) keys.get (key);
        if (ext == null && create) {
            ext = new Ext ();
            keys.put (key, ext);
        }
        return ext;
    }

    /**
     * Drop the entry once it holds neither a value nor embedded extensions.
     */
    private void prune (String vendor, String key, Ext ext) {
        if (ext.set || ext.embedded != null)
            return;
        Map keys = (Map) _exts.get (vendor);
        keys.remove (key);
        // The vendor goes too once its last key is removed.
        if (keys.isEmpty ())
            _exts.remove (vendor);
    }

    /**
     * One extension entry.
     */
    private static class Ext {
        /**
         * Separates an entry holding a value, possibly null, from one kept only for embedded
         * extensions or comments.
         */
        boolean set;
        Object value;
        ExtensionsImpl embedded;
        Collection comments;
    }
}
