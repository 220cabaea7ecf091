package kodo.jdbc.schema;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.util.UserException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import serp.util.Localizer;

/**
 * <p>Reads XML schema documents, as written by {@link XMLSchemaSerializer},
 * into a schema group. Foreign keys are resolved at the end of each parse,
 * or on {@link #resolveConstraints} when resolution is delayed.</p>
 *
 * @nojavadoc
 */
public class XMLSchemaParser
    extends DefaultHandler
    implements SchemaParser {

    private static final Localizer _loc = Localizer.forPackage
        (XMLSchemaParser.class);

    private final JDBCConfiguration _conf;
    private ClassLoader _loader = null;
    private SchemaGroup _group = null;
    private boolean _delay = false;
    private final List _results = new ArrayList();
    /**
     * Foreign keys read but not yet resolved; with delayed resolution they build up across parses,
     * so keys may target tables from later documents.
     */
    private final List _fks = new ArrayList();

    // parse state
    private Schema _schema = null;
    private Table _table = null;
    private Object _constraint = null;
    private ForeignKeyInfo _fk = null;

    public XMLSchemaParser(JDBCConfiguration conf) {
        _conf = conf;
    }

    public boolean getDelayConstraintResolve() {
        return _delay;
    }

    public void setDelayConstraintResolve(boolean delay) {
        _delay = delay;
    }

    public SchemaGroup getSchemaGroup() {
        if (_group == null)
            _group = new SchemaGroup();
        return _group;
    }

    public void setSchemaGroup(SchemaGroup group) {
        _group = group;
    }

    public void setClassLoader(ClassLoader loader) {
        _loader = loader;
    }

    /**
     * Parse the schema document named after the class, if any.
     */
    public void parse(Class cls)
        throws IOException {
        // A configured loader wins over the class's own; with no loader at all, nothing is parsed.
        ClassLoader loader = (_loader != null) ? _loader
            : cls.getClassLoader();
        // The resource sits beside the class: "a.b.Foo" looks for "a/b/Foo.schema".
        URL url = (loader == null) ? null : loader.getResource
            (cls.getName().replace('.', '/') + ".schema");
        if (url != null)
            parse(url);
    }

    public void parse(File file)
        throws IOException {
        parse(new InputStreamReader(new FileInputStream(file), "UTF-8"),
            file.getPath());
    }

    public void parse(URL url)
        throws IOException {
        parse(new InputStreamReader(url.openStream(), "UTF-8"),
            url.toString());
    }

    public void parse(Reader in, String sourceName)
        throws IOException {
        // Results hold only this parse, but pending foreign keys are kept.
        _results.clear();
        if (_conf != null && _conf.getLog(JDBCConfiguration.LOG_SCHEMA).
            isTraceEnabled())
            _conf.getLog(JDBCConfiguration.LOG_SCHEMA).trace(_loc.get
                ("parsing", sourceName));
        try {
            InputSource source = new InputSource(in);
            source.setSystemId(sourceName);
            SAXParserFactory.newInstance().newSAXParser().parse(source, this);
        } catch (SAXException se) {
            // A runtime exception carried inside a SAXException is rethrown as is; other SAX
            // errors become an IOException naming the source.
            if (se.getException() instanceof RuntimeException)
                throw (RuntimeException) se.getException();
            throw (IOException) new IOException(_loc.get("parse-error",
                sourceName, se.getMessage())).initCause(se);
        } catch (javax.xml.parsers.ParserConfigurationException pce) {
            throw (IOException) new IOException(pce.toString()).
                initCause(pce);
        } finally {
            // The reader is always closed and the parse state reset, even on failure, so the next
            // parse starts clean.
            in.close();
            _schema = null;
            _table = null;
            _constraint = null;
            _fk = null;
        }
        // Without delay, keys resolve here, once every table of this document exists.
        if (!_delay)
            resolveConstraints();
    }

    /**
     * The schemas of the last parse.
     */
    public Collection getResults() {
        return _results;
    }

    public void clear() {
        _results.clear();
        _fks.clear();
    }

    /**
     * Add the foreign keys read so far to their tables.
     */
    public void resolveConstraints() {
        // Keys are added in the order they were read; clearing afterward keeps them from being
        // added twice.
        for (Iterator itr = _fks.iterator(); itr.hasNext();)
            ((ForeignKeyInfo) itr.next()).resolve();
        _fks.clear();
    }

    public void startElement(String uri, String localName, String qName,
        Attributes attrs)
        throws SAXException {
        if ("schema".equals(qName)) {
            String name = attrs.getValue("name");
            // An existing schema of the same name is reused, so several documents merge into one
            // schema.
            _schema = getSchemaGroup().getSchema(name);
            if (_schema == null)
                _schema = getSchemaGroup().addSchema(name);
            // Each schema is listed once, however often it appears.
            if (!_results.contains(_schema))
                _results.add(_schema);
        } else if ("table".equals(qName)) {
            String name = attrs.getValue("name");
            // A table element replaces any table of that name, with all its columns and
            // constraints.
            _schema.removeTable(_schema.getTable(name));
            _table = _schema.addTable(name);
        } else if ("column".equals(qName))
            startColumn(attrs);
        else if ("pk".equals(qName)) {
            PrimaryKey pk = _table.addPrimaryKey(attrs.getValue("name"));
            pk.setLogical("true".equals(attrs.getValue("logical")));
            _constraint = pk;
        } else if ("index".equals(qName)) {
            Index idx = _table.addIndex(attrs.getValue("name"));
            idx.setUnique("true".equals(attrs.getValue("unique")));
            _constraint = idx;
        } else if ("on".equals(qName)) {
            // The column must already be declared in this table, so columns have to precede pk and
            // index elements.
            Column col = findColumn(_table, attrs.getValue("column"));
            // An on element belongs to the most recent pk or index.
            if (_constraint instanceof PrimaryKey)
                ((PrimaryKey) _constraint).addColumn(col);
            else
                ((Index) _constraint).addColumn(col);
        } else if ("fk".equals(qName)) {
            // Only recorded here; the target table may not have been read yet.
            _fk = new ForeignKeyInfo(_table, attrs);
            _fks.add(_fk);
        } else if ("join".equals(qName))
            _fk.joins.add(new String[]{ attrs.getValue("column"),
                attrs.getValue("to-column"), attrs.getValue("value") });
    }

    private void startColumn(Attributes attrs) {
        Column col = _table.addColumn(attrs.getValue("name"));
        // An unknown type name fails with IllegalArgumentException.
        col.setType(Schemas.getJDBCType(attrs.getValue("type")));
        col.setTypeName(attrs.getValue("type-name"));
        // An absent size leaves the column's own value; a malformed one throws
        // NumberFormatException.
        if (attrs.getValue("size") != null)
            col.setSize(Integer.parseInt(attrs.getValue("size")));
        if (attrs.getValue("decimal-digits") != null)
            col.setDecimalDigits(Integer.parseInt
                (attrs.getValue("decimal-digits")));
        // Absent flags mean false, as the serializer omits false values.
        col.setNotNull("true".equals(attrs.getValue("not-null")));
        col.setAutoIncrement("true".equals(attrs.getValue("auto-increment")));
        col.setDefault(attrs.getValue("default"));
    }

    private static Column findColumn(Table table, String name) {
        Column col = table.getColumn(name);
        if (col == null)
            throw new UserException(_loc.get("no-column", name, table));
        return col;
    }

    /**
     * Parse a constant: null, a quoted string, or a number.
     */
    private static Object toConstant(String val) {
        // Unquoted "null" is null; "'abc'" gives "abc" by dropping the first and last characters.
        if ("null".equals(val))
            return null;
        if (val.startsWith("'"))
            return val.substring(1, val.length() - 1);
        try {
            // Integer is tried first: "42" gives an Integer, while "4.5" or "3000000000" give a
            // Double.
            return new Integer(val);
        } catch (NumberFormatException nfe) {
            return new Double(val);
        }
    }

    /**
     * A foreign key read but not yet resolved.
     */
    private class ForeignKeyInfo {

        private final Table _table;
        private final String _name;
        private final String _toTable;
        private final String _action;
        private final boolean _deferred;
        final List joins = new ArrayList();

        public ForeignKeyInfo(Table table, Attributes attrs) {
            _table = table;
            _name = attrs.getValue("name");
            _toTable = attrs.getValue("to-table");
            _action = attrs.getValue("delete-action");
            _deferred = "true".equals(attrs.getValue("deferred"));
        }

        public void resolve() {
            // Without a to-table only joins against constants on local columns can resolve.
            Table toTable = (_toTable == null) ? null
                : getSchemaGroup().findTable(_toTable);
            if (_toTable != null && toTable == null)
                throw new UserException(_loc.get("fk-no-table", _name,
                    _table, _toTable));
            ForeignKey fk = _table.addForeignKey(_name);
            // The action is its position in the serializer's list: "cascade" gives 3. A missing
            // attribute matches the leading null, giving 0, and an unknown name gives -1; both
            // leave the default.
            int action = Arrays.asList(XMLSchemaSerializer.ACTIONS).
                indexOf(_action);
            if (action > 0)
                fk.setDeleteAction(action);
            fk.setDeferred(_deferred);
            for (Iterator itr = joins.iterator(); itr.hasNext();) {
                String[] join = (String[]) itr.next();
                // No value means a column-to-column join. With a value, a local column takes the
                // constant, and otherwise the target column does.
                if (join[2] == null)
                    fk.join(findColumn(_table, join[0]),
                        findColumn(toTable, join[1]));
                else if (join[0] != null)
                    fk.joinConstant(findColumn(_table, join[0]),
                        toConstant(join[2]));
                else
                    fk.joinConstant(toConstant(join[2]),
                        findColumn(toTable, join[1]));
            }
        }
    }
}
