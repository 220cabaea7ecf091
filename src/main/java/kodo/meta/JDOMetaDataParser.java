/*
 * Parses JDO XML documents into ClassMetaData objects and registers them in a repository. The base
 * parser drives the start and end callbacks for classes, fields, container elements and
 * extensions. A stack of Extensions containers tracks the current owner, so each extension
 * attaches to its enclosing class, field or extension. XML comments captured by the lexical
 * handler are buffered and handed to the next class, field or extension that is opened. finish
 * moves the parsed results into the repository. A configuration must be set before parsing,
 * because getRepository and the log setup read it.
 */
package kodo.meta;

import com.belridex.meta.CFMetaDataParser;
import com.belridex.meta.SourceTracker;
import com.belridex.meta.SourceTrackers;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import kodo.conf.JDOConfiguration;
import kodo.util.FatalUserException;
import kodo.util.GeneralException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Meta data parser for JDO documents files.
 *
 */
public class JDOMetaDataParser 
    extends CFMetaDataParser
    implements MetaDataLoader {

    /**
     * Returned as a fresh reader from getDocType each time the base parser asks for a document
     * type.
     */
    public static final String DOCTYPE_DEC =
        "<!DOCTYPE jdo SYSTEM 'file:/javax/jdo/jdo.dtd'>";

    /**
     * The cache field is declared further down and is still null during static initialization, so
     * loadClass resolves this class by name and stores it before the localizer is built.
     */
    private static final Localizer _loc = Localizer.forPackage (JDOMetaDataParser.jdoMetaDataParserClass == null
        ? (jdoMetaDataParserClass = loadClass ("kodo.meta.JDOMetaDataParser"))
        : JDOMetaDataParser.jdoMetaDataParserClass);

    /**
     * Shared by all instances; resolveEntity asks it first and falls back to the base class only
     * when it returns null.
     */
    private static final JDOEntityResolver _resolver = new JDOEntityResolver ();

    private JDOConfiguration _conf;
    private JDOMetaDataRepository _repos = null;
    private ClassLoader _pmLoader = null;
    private ClassMetaData _meta = null;
    private FieldMetaData _field = null;
    /**
     * Top of stack is the Extensions container that receives new extensions: the current class,
     * the current field, or an embedded container of an open extension.
     */
    private final Stack _exts = new Stack ();
    /**
     * Pushed and popped together with _keys in startExtension and endExtension, so both stay the
     * same depth as the open extension elements.
     */
    private final Stack _vendors = new Stack ();
    private final Stack _keys = new Stack ();
    /**
     * Position of the next field within the current class; startClass resets it, so the third
     * field listed gets index 2.
     */
    private int _fieldListingIndex = 0;
    /**
     * XML comments seen since they were last attached or cleared.
     */
    private final List _comments = new LinkedList ();

    /**
     * Constructor; supply configuration.
     */
    public JDOMetaDataParser (JDOConfiguration conf) {
        // setConfiguration dereferences conf to fetch the log, so a null configuration fails here.
        setConfiguration(conf);
        setParseText(false);
    }

    /**
     * Default constructor. Configure this instance by invoking
     * {@link #setConfiguration}.
     */
    public JDOMetaDataParser() {
        // Leaves _conf unset until setConfiguration is called; getRepository would otherwise build
        // a repository from a null configuration.
        setParseText(false);
    }

    public void setConfiguration (JDOConfiguration conf) {
        _conf = conf;
        setLog (conf.getLog ("kodo.MetaData"));
    }

    public void startConfiguration () {
    }

    public void endConfiguration () {
    }

    /**
     * Lazily builds the default repository from _conf; calling setRepository before the first
     * parse replaces it.
     */
    public JDOMetaDataRepository getRepository () {
        if (_repos == null) {
            _repos = new JDOMetaDataRepositoryImpl (_conf);
        }
        return _repos;
    }

    public void setRepository (JDOMetaDataRepository repos) {
        _repos = repos;
    }

    public ClassLoader getEnvironmentClassLoader () {
        return _pmLoader;
    }

    public void setEnvironmentClassLoader (ClassLoader loader) {
        _pmLoader = loader;
    }

    /**
     * load declares no checked exceptions, so I/O failures from parsing are wrapped in the
     * unchecked GeneralException.
     */
    public void load (Class cls) {
        try {
            parse (cls);
        }
        catch (IOException ioe) {
            throw new GeneralException (ioe.toString (), ioe);
        }
    }
    
    protected void finish () {
        super.finish ();

        Collection results = getResults ();
        JDOMetaDataRepository repos = getRepository ();
        // A type already registered keeps its existing metadata; the newly parsed entry is
        // dropped.
        for (Iterator itr = results.iterator (); itr.hasNext ();) {
            ClassMetaData meta = (ClassMetaData) itr.next ();
            if (!repos.hasMetaData (meta.getDescribedType ()))
                repos.addMetaData (meta);
        }
    }

    protected String getExtension () {
        return "jdo";
    }

    protected String getExpectedRootName () {
        return "jdo";
    }

    protected void reset () {
        super.reset ();
        _meta = null;
        _field = null;
        _exts.clear ();
    }

    protected Reader getDocType () throws IOException {
        return new StringReader (DOCTYPE_DEC);
    }

    /**
     * Comments placed before a package belong to no class or field, so they are discarded here.
     */
    protected void startElement (String name, Attributes attrs)
        throws SAXException {
        // a package element starts a new comment context
        if ("package".equals (name))
            _comments.clear ();

        super.startElement (name, attrs);
    }

    protected void endElement (String name) throws SAXException {
        super.endElement (name);

        // Comments that fall inside an element after its content was built are dropped when the
        // element closes; only comments sitting between elements reach the next one.
        _comments.clear ();
    }

    protected void startClass (String className, Attributes attrs)
        throws SAXException {
        // Runtime mode changes both how classes are resolved and how the generator builds
        // metadata.
        boolean run = isRuntime ();
        Class type = classForName (className, run);
        if (type == null)
            throw new FatalUserException (_loc.get ("no-class", className));

        // The generator builds metadata from the class itself; the attributes below then override
        // it.
        _meta = getRepository ().getGenerator ().generateMetaData (type, run);
        _meta.setValidate (getRepository ().getValidate ());
        _meta.setPMClassLoader (_pmLoader);
        _meta.setSourceFile (getSourceFile ());

        String oidClass = attrs.getValue ("objectid-class");
        if (oidClass != null)
            _meta.setObjectIdClass (classForName (oidClass, run));

        // The self-reference check must run before the superclass is resolved and set.
        String pcSuper = attrs.getValue ("persistence-capable-superclass");
        // reference to self as superclass
        if (className.equals (pcSuper))
            throw new FatalUserException (_loc.get ("super-is-self",
                className,
                SourceTrackers.
                    getSourceLocationMessage (new SourceTracker[]{ _meta })));
        _meta.setPCSuperclass (classForName (pcSuper, run));

        String extent = attrs.getValue ("requires-extent");
        // Only the literal "false" disables the extent; an absent attribute leaves it required.
        _meta.setRequiresExtent (!"false".equals (extent));

        // Any other value, including an absent attribute, keeps the identity type chosen by the
        // generator.
        String id = attrs.getValue ("identity-type");
        if ("application".equals (id)) {
            _meta.setIdentityType (ClassMetaData.ID_APPLICATION);
        } else if ("nondurable".equals (id)) {
            _meta.setIdentityType (ClassMetaData.ID_NONDURABLE);
        }

        // The class becomes the container for class-level extensions and takes any pending
        // comments.
        _exts.push (_meta);
        addComments (_meta);
        _fieldListingIndex = 0;
    }

    /**
     * Pops the class that startClass pushed, restoring the stack for the next class.
     */
    protected void endClass (String className) {
        addResult (_meta);
        _meta = null;
        _exts.pop ();
    }

    protected void startClassElement (String name, Attributes attrs)
        throws SAXException {
        // Dispatch uses only the first letter: extension, field, array, map, collection. Any other
        // name is ignored.
        switch (name.charAt (0)) {
            case 'e':
                startExtension (attrs);
                break;
            case 'f':
                startField (attrs);
                break;
            case 'a':
                startArray (attrs);
                break;
            case 'm':
                startMap (attrs);
                break;
            case 'c':
                startCollection (attrs);
                break;
        }
    }

    protected void endClassElement (String name)
        throws SAXException {
        // Only field and extension elements push onto _exts, so only they need closing work.
        switch (name.charAt (0)) {
            case 'f':
                endField ();break;
            case 'e':
                endExtension ();break;
        }
    }

    /**
     * Array, map and collection elements read _field, so they must be nested inside a field
     * element.
     */
    protected void startField (Attributes attrs) throws SAXException {
        String name = attrs.getValue ("name");
        String pers = attrs.getValue ("persistence-modifier");

        // get existing or setup new field
        _field = _meta.getDeclaredField (name);
        if (_field == null) {
            Field field = null;
            try {
                field = _meta.getDescribedType ().getDeclaredField (name);
            }
            catch (Exception e) {
                throwException (_loc.get ("invalid-field", name,
                    getDeclaredClass ()), e);
            }

            // catch final / static fields
            int mods = field.getModifiers ();
            // Final and static fields are rejected only when the field is meant to be managed,
            // meaning persistence-modifier is not "none".
            if (!"none".equals (pers)) {
                if (Modifier.isFinal (mods))
                    throwException (_loc.get ("final-field", name,
                        getDeclaredClass ()));

                if (Modifier.isStatic (mods))
                    throwException (_loc.get ("static-field", name,
                        getDeclaredClass ()));
            }

            _field = getRepository ().getGenerator ().newFieldMetaData (name,
                field.getType (), _meta, field);
            // The Java transient modifier is carried over onto the new field metadata.
            if (Modifier.isTransient (mods))
                _field.setTransient (true);
            _meta.addDeclaredField (_field);
        }

        _field.setListingIndex (_fieldListingIndex++);
        // Maps none to 0, transactional to 1 and persistent to 3. An absent or unknown value keeps
        // the current management, and only a present attribute marks the field explicit.
        if ("none".equals (pers))
            _field.setManagement (0);
        else if ("transactional".equals
            (pers))
            _field.setManagement (1);
        else if ("persistent".equals
            (pers))
            _field.setManagement (3);
        if (pers != null)
            _field.setExplicit (true);

        // other field settings
        String val = attrs.getValue ("primary-key");
        // For these boolean attributes, any value other than "true" sets false, and an absent
        // attribute leaves the setting unchanged.
        if (val != null)
            _field.setPrimaryKey ("true".equals (val));
        val = attrs.getValue ("default-fetch-group");
        if (val != null)
            _field.setInDefaultFetchGroup ("true".equals (val));
        val = attrs.getValue ("embedded");
        if (val != null)
            _field.setEmbedded ("true".equals (val));
        // Maps default to 1, exception to 2 and none to 0. Other values leave the null handling
        // unchanged.
        val = attrs.getValue ("null-value");
        if ("default".equals (val))
            _field.setNullValue (1);
        else if ("exception".equals (val))
            _field.setNullValue (2);
        else if ("none".equals (val))
            _field.setNullValue (0);

        // The field becomes the container for its own extensions until endField pops it.
        _exts.push (_field);
        addComments (_field);
    }

    protected void endField () {
        _field = null;
        _exts.pop ();
    }

    /**
     * Each container element is accepted only when the field's declared type code matches its
     * kind.
     */
    protected void startArray (Attributes attrs) throws SAXException {
        // 11: array type code
        if (_field.getDeclaredTypeCode () != 11)
            throw new FatalUserException ("bad-array", _field);

        String val = attrs.getValue ("embedded-element");
        if (val != null)
            _field.setElementEmbedded ("true".equals (val));
    }

    protected void startCollection (Attributes attrs) throws SAXException {
        // 12: collection type code
        if (_field.getDeclaredTypeCode () != 12)
            throw new FatalUserException (_loc.get ("bad-coll", _field));

        String val = attrs.getValue ("element-type");
        if (val != null)
            _field.setDeclaredElementType
                (classForName (val, isRuntime ()));
        val = attrs.getValue ("embedded-element");
        if (val != null)
            _field.setElementEmbedded ("true".equals (val));
    }

    protected void startMap (Attributes attrs) throws SAXException {
        // 13: map type code
        if (_field.getDeclaredTypeCode () != 13)
            throw new FatalUserException ("bad-map", _field);

        // The map's value type and value embedding are stored in the element slots; the key has
        // separate setters.
        String val = attrs.getValue ("value-type");
        if (val != null)
            _field.setDeclaredElementType
                (classForName (val, isRuntime ()));

        val = attrs.getValue ("embedded-value");
        if (val != null)
            _field.setElementEmbedded ("true".equals (val));

        val = attrs.getValue ("key-type");
        if (val != null)
            _field.setDeclaredKeyType
                (classForName (val, isRuntime ()));
        val = attrs.getValue ("embedded-key");
        if (val != null)
            _field.setKeyEmbedded ("true".equals (val));
    }

    /**
     * For vendor "kodo", a key such as "a/b/c" splits into a, b and c. Containers for a and then b
     * are fetched or created, and "c" is added inside b. Keys from other vendors keep their
     * slashes.
     */
    protected void startExtension (Attributes attrs) {
        String vendor = attrs.getValue ("vendor-name");
        String key = attrs.getValue ("key");
        String value = attrs.getValue ("value");

        Extensions exts = (Extensions) _exts.peek ();

        // embedded kodo key?
        if ("kodo".equals (vendor) && key != null && key.indexOf ('/') != -1) {
            String[] keys = Strings.split (key, "/", 0);

            // prepare all embedded extensions except the last one
            for (int i = 0; i < keys.length - 1; i++)
                exts = exts.getEmbeddedExtensions (vendor, keys[i], true);

            // add extension to the lowest container
            key = keys[keys.length - 1];
        }

        // add the extension
        exts.addExtension (vendor, key, value);
        // Pending comments attach to this vendor and key pair.
        addExtensionComments (exts, vendor, key);

        // make sure there is a container for embeddded extensions
        _exts.push (exts.getEmbeddedExtensions (vendor, key, true));
        // The vendor and key are saved with the pushed container so endExtension can remove that
        // container from its parent.
        _vendors.push (vendor);
        _keys.push (key);
    }

    protected void endExtension () {
        // After the pop, the parent container is on top of _exts again, and it is the one asked to
        // remove an empty child.
        Extensions exts = (Extensions) _exts.pop ();
        String vendor = (String) _vendors.pop ();
        String key = (String) _keys.pop ();

        // if we didn't add any embedded extensions, don't keep a
        // lying container around
        if (exts.isEmpty ()) {
            Extensions parent = (Extensions) _exts.peek ();
            parent.removeEmbeddedExtensions (vendor, key);
        }
    }

    /**
     * Only the base-class fallback sits inside the try. Its SAX and runtime exceptions are
     * rethrown unchanged, and any other checked exception is wrapped in a SAXException.
     */
    public InputSource resolveEntity (String pub, String sys)
        throws SAXException {
        InputSource source = _resolver.resolveEntity (pub, sys);
        try {
            return source == null ? super.resolveEntity (pub, sys) : source;
        }
        catch (SAXException se) {
            throw se;
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Exception e) {
            throw new SAXException (e);
        }
    }

    /**
     * Only comment events are used; each comment's text is appended to the pending buffer, and all
     * other lexical events are ignored.
     */
    protected LexicalHandler getLexicalHandler () {
        return new LexicalHandler () {
            public void startDTD (String name, String pub, String sys) {
            }

            public void endDTD () {
            }

            public void comment (char[] cs, int start, int len) {
                _comments.add (String.valueOf (cs, start, len));
            }

            public void startEntity (String name) {
            }

            public void endEntity (String name) {
            }

            public void startCDATA () {
            }

            public void endCDATA () {
            }
        };
    }

    /**
     * Moving and then clearing ensures each buffered comment is attached to at most one target.
     */
    private void addComments (Commentable c) {
        c.getComments ().addAll (_comments);
        _comments.clear ();
    }

    private void addExtensionComments (Extensions e, String vendor,
        String key) {
        e.getExtensionComments (vendor, key).addAll (_comments);
        _comments.clear ();
    }
    
    /**
     * The result decides how classForName resolves names and how the generator builds metadata in
     * startClass.
     */
    private boolean isRuntime () {
        // 4: runtime validation mode
        return getRepository ().getValidate () 
            == 4;
    }

    /**
     * Helper function to load given class.
     */
    static Class loadClass (String name) {
        // ClassNotFoundException is checked, so it is rethrown as an Error that the static
        // localizer initializer can propagate.
        try {
            return Class.forName (name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }

    // cached class reference used to create the localizer
    static Class jdoMetaDataParserClass;
}
