package kodo.meta;

import com.belridex.meta.CFMetaDataSerializer;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import kodo.conf.JDOConfiguration;

import org.xml.sax.SAXException;

import serp.util.Strings;

/**
 * Writes {@link ClassMetaData} as <code>.jdo</code> documents. Only
 * settings that differ from the defaults are written unless verbose.
 */
public class JDOMetaDataSerializer
    extends CFMetaDataSerializer {

    /**
     * Indexed directly by the identity type and null-value codes, so the order must match the code
     * values, 0 to 2.
     */
    private static final String[] IDENTITY = { "nondurable", "datastore",
        "application" };
    private static final String[] NULL_VALUE = { "none", "default",
        "exception" };

    /**
     * Keyed by class name, so output is sorted by name and a second metadata with the same name
     * replaces the first.
     */
    private final Map _metas = new TreeMap ();
    private boolean _verbose = false;

    public JDOMetaDataSerializer (JDOConfiguration conf) {
        setLog (conf.getLog ("kodo.MetaData"));
    }

    /**
     * Whether to write default settings too.
     */
    public void setVerbose (boolean verbose) {
        _verbose = verbose;
    }

    public void addMetaData (ClassMetaData meta) {
        _metas.put (meta.getDescribedType ().getName (), meta);
    }

    public void addMetaDatas (JDOMetaDataRepository repos) {
        ClassMetaData[] metas = repos.getMetaDatas ();
        for (int i = 0; i < metas.length; i++)
            addMetaData (metas[i]);
    }

    public boolean removeMetaData (ClassMetaData meta) {
        return _metas.remove (meta.getDescribedType ().getName ()) != null;
    }

    protected Collection getObjects () {
        return _metas.values ();
    }

    protected String getRootElementName () {
        return "jdo";
    }

    protected String getPackageName (Object obj) {
        return Strings.getPackageName (((ClassMetaData) obj).
            getDescribedType ());
    }

    protected void serializeClass (Object obj) throws SAXException {
        ClassMetaData meta = (ClassMetaData) obj;
        addComments (meta.getComments ());
        addAttribute ("name", getClassName (meta.getDescribedType ().
            getName ()));
        // Identity settings are only written for a class without a persistence-capable superclass.
        if (meta.getPCSuperclass () == null) {
            int id = meta.getIdentityType ();
            // Datastore identity is the default and is left out unless verbose.
            if (id != ClassMetaData.ID_DATASTORE || _verbose)
                addAttribute ("identity-type", IDENTITY[id]);
            if (id == ClassMetaData.ID_APPLICATION
                && meta.getObjectIdClass () != null)
                addAttribute ("objectid-class", getClassName (meta.
                    getObjectIdClass ().getName ()));
        }
        // requires-extent is written only when it is false or verbose, true being the default.
        if (!meta.getRequiresExtent () || _verbose)
            addAttribute ("requires-extent", String.valueOf
                (meta.getRequiresExtent ()));
        if (meta.getPCSuperclass () != null)
            addAttribute ("persistence-capable-superclass", getClassName
                (meta.getPCSuperclass ().getName ()));
        // Attributes must be added before startElement, which puts them on the element it opens.
        startElement ("class");
        serializeExtensions (meta);
        FieldMetaData[] fields = meta.getFieldsInListingOrder ();
        for (int i = 0; i < fields.length; i++)
            serializeField (fields[i]);
        endElement ("class");
    }

    private void serializeField (FieldMetaData fmd) throws SAXException {
        // True when embedding differs from the default for the type code, meaning it has to be
        // written.
        boolean embedded = fmd.isEmbedded () != isEmbeddedDefault
            (fmd.getTypeCode ());
        // Dry run that only asks whether the container element has anything to write.
        boolean container = serializeContainer (fmd, false);
        // A field with nothing but defaults is left out entirely unless verbose.
        if (!_verbose && !fmd.isExplicit () && !fmd.isPrimaryKey ()
            && fmd.getNullValue () == 0 && !fmd.isDefaultFetchGroupExplicit ()
            && !embedded && !container && fmd.isEmpty ()
            && fmd.getComments ().isEmpty ())
            return;

        addComments (fmd.getComments ());
        addAttribute ("name", fmd.getName ());
        if (fmd.isExplicit () || _verbose)
            addAttribute ("persistence-modifier", (fmd.getManagement () == 0)
                ? "none" : (fmd.getManagement () == 1) ? "transactional"
                : "persistent");
        if (fmd.isPrimaryKey ())
            addAttribute ("primary-key", "true");
        // Null-value code 0 is the default, "none".
        if (fmd.getNullValue () != 0 || _verbose)
            addAttribute ("null-value", NULL_VALUE[fmd.getNullValue ()]);
        if (fmd.isDefaultFetchGroupExplicit () || _verbose)
            addAttribute ("default-fetch-group", String.valueOf
                (fmd.isInDefaultFetchGroup ()));
        if (embedded || _verbose)
            addAttribute ("embedded", String.valueOf (fmd.isEmbedded ()));
        startElement ("field");
        if (container || _verbose)
            serializeContainer (fmd, true);
        serializeExtensions (fmd);
        endElement ("field");
    }

    /**
     * Write the collection, map or array element of the field, or only
     * tell whether it has anything to write.
     */
    private boolean serializeContainer (FieldMetaData fmd, boolean write)
        throws SAXException {
        String elem;
        boolean attrs = false;
        // Codes 11, 12 and 13 are written as array, collection and map. Any other field has no
        // container element.
        switch (fmd.getDeclaredTypeCode ()) {
            case 11:
                elem = "array";
                attrs |= addEmbedded ("embedded-element", fmd.
                    isElementEmbedded (), fmd.getElementTypeCode (), write);
                break;
            case 12:
                elem = "collection";
                attrs |= addType ("element-type", fmd.getDeclaredElementType (),
                    write);
                attrs |= addEmbedded ("embedded-element", fmd.
                    isElementEmbedded (), fmd.getElementTypeCode (), write);
                break;
            case 13:
                elem = "map";
                attrs |= addType ("key-type", fmd.getDeclaredKeyType (), write);
                attrs |= addEmbedded ("embedded-key", fmd.isKeyEmbedded (),
                    fmd.getKeyTypeCode (), write);
                // Map values take the field's element type and element embedding.
                attrs |= addType ("value-type", fmd.getDeclaredElementType (),
                    write);
                attrs |= addEmbedded ("embedded-value", fmd.
                    isElementEmbedded (), fmd.getElementTypeCode (), write);
                break;
            default:
                return false;
        }
        // The element has no children; all of its content is in the attributes added above.
        if (write) {
            startElement (elem);
            endElement (elem);
        }
        return attrs;
    }

    private boolean addType (String attr, Class type, boolean write) {
        // Object is skipped unless verbose, and a null type is never written.
        if (type == null || (type == Object.class && !_verbose))
            return false;
        if (write)
            addAttribute (attr, getClassName (type.getName ()));
        return true;
    }

    private boolean addEmbedded (String attr, boolean embedded, int code,
        boolean write) {
        if (embedded == isEmbeddedDefault (code) && !_verbose)
            return false;
        if (write)
            addAttribute (attr, String.valueOf (embedded));
        return true;
    }

    private static boolean isEmbeddedDefault (int code) {
        // Codes 15, 27 and 10 default to not embedded; every other code defaults to embedded.
        return code != 15 && code != 27 && code != 10;
    }

    private void serializeExtensions (Extensions exts) throws SAXException {
        String[] vendors = exts.getExtensionVendors ();
        for (int i = 0; i < vendors.length; i++) {
            String[] keys = exts.getExtensionKeys (vendors[i]);
            for (int j = 0; j < keys.length; j++) {
                addComments (exts.getExtensionComments (vendors[i], keys[j]));
                addAttribute ("vendor-name", vendors[i]);
                addAttribute ("key", keys[j]);
                Object val = exts.getObjectExtension (vendors[i], keys[j]);
                // An extension without a value gets no value attribute.
                if (val != null)
                    addAttribute ("value", val.toString ());
                startElement ("extension");
                Extensions embed = exts.getEmbeddedExtensions (vendors[i],
                    keys[j], false);
                // Nested extensions are written recursively inside this extension element.
                if (embed != null)
                    serializeExtensions (embed);
                endElement ("extension");
            }
        }
    }
}
