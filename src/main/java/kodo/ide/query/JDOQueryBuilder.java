package kodo.ide.query;

import com.belridex.ide.ui.FormPanel;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.TypeAheadListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.spi.PersistenceCapable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.ClassUtils;

import kodo.query.KodoQuerySPI;
import kodo.util.ClassResolver;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * A form for the parts of a JDOQL query: candidate class, filter,
 * parameter declarations and values, variables, imports, ordering, result
 * and grouping.
 */
public class JDOQueryBuilder
    extends FormPanel {

    private static final Localizer _loc = Localizer.forPackage
        (JDOQueryBuilder.class);

    /**
     * The order of PARTS must match the index constants below. It also fixes the order of the
     * fields on the form and of the parts saved in QueryBuilderData.
     */
    private static final String[] PARTS = { "candidate", "filter",
        "parameters", "values", "variables", "imports", "ordering", "result",
        "grouping" };
    private static final int CANDIDATE = 0;
    private static final int FILTER = 1;
    private static final int PARAMS = 2;
    private static final int VALUES = 3;
    private static final int VARS = 4;
    private static final int IMPORTS = 5;
    private static final int ORDERING = 6;
    private static final int RESULT = 7;
    private static final int GROUPING = 8;

    private final ClassResolver _resolver;
    private final JTextField[] _fields = new JTextField[PARTS.length];
    private final List _listeners = new ArrayList ();

    /**
     * @param resolver resolves the loader of the candidate class; null for
     * the loader of this class
     */
    public JDOQueryBuilder (ClassResolver resolver) {
        _resolver = resolver;
        DocumentListener changes = new DocumentListener () {
            public void insertUpdate (DocumentEvent e) {
                fireChanged ();
            }

            public void removeUpdate (DocumentEvent e) {
                fireChanged ();
            }

            public void changedUpdate (DocumentEvent e) {
                fireChanged ();
            }
        };
        // One listener serves every field, so any edit notifies listeners. setText fires a removal
        // and an insertion, so clear and setQueryBuilderData can notify several times.
        for (int i = 0; i < PARTS.length; i++) {
            _fields[i] = addTextField (SLabel.get (_loc, "builder-"
                + PARTS[i]), "", 40);
            _fields[i].getDocument ().addDocumentListener (changes);
        }
        new TypeAheadListener (_fields[CANDIDATE],
            new RegisteredClassTypeAheadProvider ());
    }

    public void addJDOQLProviderListener (JDOQLProviderListener listener) {
        _listeners.add (listener);
    }

    private void fireChanged () {
        JDOQLProviderEvent e = new JDOQLProviderEvent (this);
        // Iterates a copy so a listener may add listeners while being notified without a
        // ConcurrentModificationException.
        for (Iterator i = new ArrayList (_listeners).iterator ();
            i.hasNext ();)
            ((JDOQLProviderListener) i.next ()).eventOccured (e);
    }

    public void setCandidateClass (String name) {
        _fields[CANDIDATE].setText (name);
    }

    /**
     * Empty every part of the query.
     */
    public void clear () {
        for (int i = 0; i < _fields.length; i++)
            _fields[i].setText ("");
    }

    /**
     * The text of the given part, or null if it is blank.
     */
    private String text (int part) {
        // Whitespace-only text counts as absent, so it clears that part of the query instead of
        // setting it.
        String text = _fields[part].getText ().trim ();
        return (text.length () == 0) ? null : text;
    }

    /**
     * The query of the form for the given persistence manager, or null if
     * no candidate class is given.
     *
     * @param compile whether to compile the query, which throws if the
     * query is invalid
     */
    public Query getQuery (PersistenceManager pm, boolean compile) {
        String name = text (CANDIDATE);
        if (name == null)
            return null;

        ClassLoader loader = (_resolver == null) ? getClass ().
            getClassLoader () : _resolver.getClassLoader (getClass (), null);
        Class cls;
        try {
            // The class is initialized, so its static initializers run. An unknown name becomes a
            // user exception carrying the name.
            cls = Class.forName (name, true, loader);
        } catch (ClassNotFoundException cnfe) {
            throw new JDOUserException (_loc.get ("builder-no-class", name),
                cnfe);
        }

        Query q = pm.newQuery (cls);
        q.setFilter (text (FILTER));
        q.declareParameters (text (PARAMS));
        q.declareVariables (text (VARS));
        q.declareImports (text (IMPORTS));
        q.setOrdering (text (ORDERING));
        q.setResult (text (RESULT));
        q.setGrouping (text (GROUPING));
        if (compile)
            q.compile ();
        return q;
    }

    /**
     * The parameter values of the form keyed by parameter name. The values
     * are separated by commas in the order of the declarations; a value
     * of a persistent type is the string form of an object id.
     */
    public Map getParameterMap (PersistenceManager pm) {
        Map params = new HashMap ();
        String values = text (VALUES);
        // The query is compiled to learn the parameter types. An invalid query therefore throws
        // here even when no values are given, and a missing candidate gives an empty map.
        Query q = getQuery (pm, true);
        if (values == null || q == null)
            return params;

        LinkedMap types = ((KodoQuerySPI) q).getParameterTypes ();
        String[] vals = Strings.split (values, ",", 0);
        // Values beyond the declared parameters are ignored, and declared parameters without a
        // value are left out of the map. For example, declarations "String n, int a" with values
        // "'Bob'" give {n=Bob}.
        for (int i = 0; i < vals.length && i < types.size (); i++)
            params.put (types.get (i), toValue (pm, (Class) types.getValue
                (i), vals[i].trim ()));
        return params;
    }

    /**
     * Convert the given text to a parameter value of the given type.
     */
    private static Object toValue (PersistenceManager pm, Class type,
        String val) {
        // Only the bare word null gives null. A quoted "null" passes on and, for a String type,
        // comes back as the text null.
        if ("null".equals (val))
            return null;
        // A matching pair of quotes at both ends is stripped, e.g. 'Bob' or "Bob" becomes Bob. A
        // single character is never stripped.
        if (val.length () > 1 && (val.charAt (0) == '"'
            || val.charAt (0) == '\'') && val.charAt (val.length () - 1)
            == val.charAt (0))
            val = val.substring (1, val.length () - 1);
        if (type == String.class || type == Object.class)
            return val;
        // A persistent type takes the string form of its object id and loads the instance with
        // validation.
        if (PersistenceCapable.class.isAssignableFrom (type))
            return pm.getObjectById (pm.newObjectIdInstance (type, val),
                true);
        // Only the first character is used, e.g. "abc" gives 'a'.
        if (type == char.class || type == Character.class)
            return new Character (val.charAt (0));
        try {
            // Other types, primitives through their wrapper, are built with a String constructor,
            // e.g. int "42" becomes new Integer("42"). Unparsable text or a type without such a
            // constructor ends in a user exception naming the value and type.
            return ClassUtils.primitiveToWrapper (type).getConstructor
                (new Class[]{ String.class }).newInstance (new Object[]{ val });
        } catch (Exception e) {
            throw new JDOUserException (_loc.get ("builder-bad-value", val,
                type.getName ()), e);
        }
    }

    public QueryBuilderData getQueryBuilderData () {
        // Saves the raw, untrimmed text of every field, blank ones included.
        String[] parts = new String[_fields.length];
        for (int i = 0; i < parts.length; i++)
            parts[i] = _fields[i].getText ();
        return new QueryBuilderData (parts);
    }

    public void setQueryBuilderData (QueryBuilderData data) {
        // Data with fewer parts fills only the leading fields and leaves the rest as they are;
        // extra parts are ignored.
        for (int i = 0; i < _fields.length && i < data._parts.length; i++)
            _fields[i].setText (data._parts[i]);
    }

    /**
     * The parts of a query of the form, as saved to files and kept in the
     * list of recent queries.
     */
    public static class QueryBuilderData
        implements Serializable {

        /**
         * Parts are in PARTS order. Equality and hashing compare every part exactly, so entries
         * that differ only in whitespace are distinct.
         */
        private final String[] _parts;

        QueryBuilderData (String[] parts) {
            _parts = parts;
        }

        public boolean equals (Object other) {
            return other instanceof QueryBuilderData && Arrays.equals
                (_parts, ((QueryBuilderData) other)._parts);
        }

        public int hashCode () {
            return Arrays.hashCode (_parts);
        }

        /**
         * The short candidate class name and the filter, e.g.
         * "Person: age > 3".
         */
        public String toString () {
            String str = Strings.getClassName (_parts[CANDIDATE].trim ());
            if (_parts[FILTER].trim ().length () > 0)
                str += ": " + _parts[FILTER].trim ();
            return str;
        }
    }
}
