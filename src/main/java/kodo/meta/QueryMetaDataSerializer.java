/*
 * Collects query metadata grouped by candidate class name and writes it out as a jdoquery XML
 * document. Queries without a candidate class go into one shared system wrapper. The others go
 * into per-class wrappers held in a map sorted by class name, and each wrapper keeps its queries
 * sorted by name. The protected hooks supply the root element name, the class wrappers and their
 * package names, and they write the system queries and each class element. Output follows a fixed
 * order: attributes are queued with addAttribute first, then startElement attaches them to the
 * element it opens.
 */
package kodo.meta;

import org.apache.commons.lang.StringUtils;
import com.belridex.meta.CFMetaDataSerializer;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kodo.conf.JDOConfiguration;
import kodo.util.FatalInternalException;

import org.xml.sax.SAXException;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Serializes QueryMetaData to .jdoquery format.
 */
public class QueryMetaDataSerializer
    extends CFMetaDataSerializer
{
    /**
     * Caches the Class object for this serializer; it is filled lazily by classForName the first
     * time the localizer is built.
     */
    static Class queryMetaDataSerializerClass;
    /**
     * The ternary loads this class by name only when the cached field is still null, then stores
     * it for later use.
     */
    private static final Localizer _loc =
        Localizer.forPackage((queryMetaDataSerializerClass == null)
            ? (queryMetaDataSerializerClass =
                classForName("kodo.meta.QueryMetaDataSerializer"))
            : queryMetaDataSerializerClass);

    private final JDOConfiguration _conf;
    /**
     * Keyed by candidate class name, so getObjects returns the class wrappers in alphabetical
     * class-name order.
     */
    private final Map _classes = new TreeMap();
    /**
     * Holds queries whose candidate class is null; it is created on the first such add and reset
     * to null by clear.
     */
    private ClassWrapper _system = null;
    /**
     * When true, the query string or filter is written as a child element; when false, it is
     * written as an attribute on the query element.
     */
    private boolean _elements = true;

    public QueryMetaDataSerializer(JDOConfiguration conf) {
        _conf = conf;
        // Log messages go to the "kodo.MetaData" channel of the given configuration.
        setLog(conf.getLog("kodo.MetaData"));
    }

    public boolean getUseElements() {
        return _elements;
    }

    public void setUseElements(boolean elements) {
        _elements = elements;
    }

    /**
     * Return all registered metadatas.
     */
    public QueryMetaData[] getMetaDatas() {
        // Merges the system queries and every class's queries into a HashSet, so the returned
        // array has no defined order.
        Set queries = new HashSet();
        if (_system != null)
            queries.addAll(_system.queries);
        Iterator i = _classes.values().iterator();
        while (i.hasNext())
            queries.addAll(((ClassWrapper) i.next()).queries);
        return (QueryMetaData[]) queries.toArray
            (new QueryMetaData[queries.size()]);
    }

    /**
     * Add the given metadata.
     */
    public void addMetaData(QueryMetaData meta) {
        // The candidate class name chooses the bucket: null goes to the system wrapper, anything
        // else to a per-class wrapper created on demand.
        String cls = meta.getCandidateClassName();
        ClassWrapper wrapper = null;
        if (cls == null) {
            if (_system == null)
                _system = new ClassWrapper(null);
            wrapper = _system;
        } else {
            wrapper = (ClassWrapper) _classes.get(cls);
            if (wrapper == null) {
                wrapper = new ClassWrapper(cls);
                _classes.put(cls, wrapper);
            }
        }
        // The wrapper's TreeSet compares queries by name. A query whose name matches one already
        // in that wrapper is therefore not added, even if it is a different object.
        wrapper.queries.add(meta);
    }

    /**
     * Register all metadatas in the given repos.
     */
    public void addMetaDatas(QueryMetaDataRepository repos) {
        // A null repository adds nothing.
        if (repos == null)
            return;
        QueryMetaData[] metas = repos.getMetaDatas();
        for (int i = 0; i < metas.length; i++)
            addMetaData(metas[i]);
    }

    /**
     * Remove registered metadata.
     */
    public boolean removeMetaData(QueryMetaData meta) {
        // Lookup uses the same bucket rule as addMetaData. The TreeSet removes whichever query has
        // an equal name, not necessarily the same instance.
        String cls = meta.getCandidateClassName();
        if (cls == null) {
            if (_system == null)
                return false;
            return _system.queries.remove(meta);
        }

        ClassWrapper wrapper = (ClassWrapper) _classes.get(cls);
        if (wrapper == null)
            return false;
        boolean removed = wrapper.queries.remove(meta);
        // A class wrapper left empty is dropped so getObjects no longer returns it. The system
        // wrapper is kept even when it is empty.
        if (removed && wrapper.queries.size() == 0)
            _classes.remove(cls);
        return removed;
    }

    /**
     * Remove all metas in given repos.
     */
    public boolean removeMetaDatas(QueryMetaDataRepository repos) {
        if (repos == null)
            return false;

        boolean removed = false;
        QueryMetaData[] metas = repos.getMetaDatas();
        for (int i = 0; i < metas.length; i++)
            removed = removeMetaData(metas[i]) || removed;
        return removed;
    }

    /**
     * Remove all metadata.
     */
    public void clear() {
        // Drops the system wrapper and all class wrappers together.
        _system = null;
        _classes.clear();
    }

    protected Collection getObjects() {
        return _classes.values();
    }

    protected String getRootElementName() {
        return "jdoquery";
    }

    protected String getPackageName(Object obj) {
        // Only wrappers from _classes come through here, so cls is non-null. The package is taken
        // from that class name.
        return Strings.getPackageName(((ClassWrapper) obj).cls);
    }

    protected void serializeSystem()
        throws SAXException {
        // No system queries have been added, so nothing is written.
        if (_system == null)
            return;

        // serialize the queries in the system elements
        Iterator itr = _system.queries.iterator();
        while (itr.hasNext())
            serializeQuery((QueryMetaData) itr.next());
    }

    protected void serializeClass(Object obj)
        throws SAXException {
        // don't serialize empty elements
        ClassWrapper wrapper = (ClassWrapper) obj;
        // Guards against writing an empty class element for a wrapper that exists but holds no
        // queries.
        if (wrapper.queries.size() == 0)
            return;

        // serialize the queries in the declared element
        addAttribute("name", getClassName(wrapper.cls));
        // The name attribute queued just above attaches to this class element.
        startElement("class");
        Iterator itr = wrapper.queries.iterator();
        while (itr.hasNext())
            serializeQuery((QueryMetaData) itr.next());
        endElement("class");
    }

    private void serializeQuery(QueryMetaData query)
        throws SAXException {
        // common attributes
        addAttribute("name", query.getName());
        // A null language counts as JDOQL, so queries without a language are written like explicit
        // JDOQL ones.
        boolean jdoql = query.getLanguage() == null ||
            "javax.jdo.query.JDOQL".equals(query.getLanguage());
        boolean sql = false;
        if (!jdoql) {
            // An explicit language attribute is written only for languages other than JDOQL and
            // SQL.
            sql = "javax.jdo.query.SQL".equals(query.getLanguage());
            if (!sql)
                addAttribute("language", query.getLanguage());
        }
        // Subclass inclusion defaults to true, so the attribute appears only when it is false.
        if (!query.getIncludeSubclasses())
            addAttribute("include-subclasses", "false");
        if (query.getIgnoreCache() != null)
            addAttribute("ignore-cache", query.getIgnoreCache().toString());
        if (query.getOrdering() != null)
            addAttribute("ordering", query.getOrdering());
        // The range is written only when it differs from the default 0 to Long.MAX_VALUE. For
        // example, start 5 with end MAX gives "5,Long.MAX_VALUE", and start 0 with end 10 gives
        // "0,10".
        if (query.getStartIndex() != 0L || query.getEndIndex() != Long.
            MAX_VALUE) {
            StringBuffer range = new StringBuffer();
            range.append(query.getStartIndex()).append(',');
            if (Long.MAX_VALUE == query.getEndIndex())
                range.append("Long.MAX_VALUE");
            else
                range.append(query.getEndIndex());

            addAttribute("range", range.toString());
        }

        // condensed elements
        if (!_elements && query.getQueryString() != null) {
            // In condensed mode the query string becomes an sql or jdoql attribute. Any other
            // language throws, and a filter is written only when there is no query string.
            if (sql)
                addAttribute("sql", query.getQueryString());
            else if (jdoql)
                addAttribute("jdoql", query.getQueryString());
            else
                throw new FatalInternalException();
        } else if (!_elements && query.getFilter() != null)
            addAttribute("filter", query.getFilter());
        // Every attribute queued since the class element started is attached to this query
        // element.
        startElement("query");

        // serialize query declarations
        serializeDeclarations(query);

        // serialize language and filter
        if (_elements && query.getQueryString() != null) {
            // In element mode the query string is written as a text child named after its
            // language. Any other language throws, just as in condensed mode.
            String filterName;
            if (sql)
                filterName = "sql";
            else if (jdoql)
                filterName = "jdoql";
            else
                throw new FatalInternalException();

            startElement(filterName);
            addText(query.getQueryString());
            endElement(filterName);
        } else if (_elements && query.getFilter() != null) {
            startElement("filter");
            addText(query.getFilter());
            endElement("filter");
        }

        // serialize result
        serializeResults(query);

        // close query
        endElement("query");
    }

    /**
     * Writes an empty declare element that carries only the imports, parameters and variables
     * attributes. It is skipped when all three are null.
     */
    private void serializeDeclarations(QueryMetaData query)
        throws SAXException {
        // don't serialize the declare elements if no declarations exist
        if (query.getImports() == null && query.getParameters() == null
            && query.getVariables() == null)
            return;

        if (query.getImports() != null)
            addAttribute("imports", query.getImports());
        if (query.getParameters() != null)
            addAttribute("parameters", query.getParameters());
        if (query.getVariables() != null)
            addAttribute("variables", query.getVariables());
        startElement("declare");
        endElement("declare");
    }

    /**
     * A result element is written only when a result, result class or unique flag is set. A
     * grouping alone does not trigger it.
     */
    private void serializeResults(QueryMetaData query)
        throws SAXException {
        // don't serialize the result elements if no result exists
        if (query.getResult() == null && query.getResultClass() == null
            && query.getUnique() == null)
            return;

        if (query.getResultClass() != null)
            addAttribute("class", query.getResultClass().getName());
        if (query.getGrouping() != null)
            addAttribute("grouping", query.getGrouping());
        if (query.getUnique() != null)
            addAttribute("unique", query.getUnique().toString());
        startElement("result");
        // The result expression becomes the element's text, so the element may be empty when only
        // a class or the unique flag is set.
        if (query.getResult() != null)
            addText(query.getResult());
        endElement("result");
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static
     * initializer that uses it needs no try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Orders queries by name with String.compareTo. A query with a null name throws
     * NullPointerException when it is compared.
     */
    private static class QueryComparator
        implements Comparator {
        public int compare(Object o1, Object o2) {
            QueryMetaData q1 = (QueryMetaData) o1;
            QueryMetaData q2 = (QueryMetaData) o2;
            return q1.getName().compareTo(q2.getName());
        }
    }

    /**
     * Groups the queries for one candidate class name, or for null in the system wrapper. Equality
     * and hash code are based on that name alone.
     */
    private static class ClassWrapper {
        String cls;
        Collection queries = new TreeSet(new QueryComparator());

        public ClassWrapper(String cls) {
            this.cls = cls;
        }

        public boolean equals(Object o) {
            if (o == this)
                return true;
            return StringUtils.equals(cls, ((ClassWrapper) o).cls);
        }

        public int hashCode() {
            return (cls == null) ? 0 : cls.hashCode();
        }

        public String toString() {
            // Returns the class name, or null for the system wrapper.
            return (cls == null) ? null : cls;
        }
    }
}
