package kodo.jdbc.schema;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kodo.jdbc.conf.JDBCConfiguration;

import serp.util.Files;
import serp.util.Localizer;

/**
 * <p>Writes tables as an XML schema document, as read by
 * {@link XMLSchemaParser}.</p>
 *
 * @nojavadoc
 */
public class XMLSchemaSerializer
    implements SchemaSerializer {

    private static final Localizer _loc = Localizer.forPackage
        (XMLSchemaSerializer.class);

    /**
     * Indexed by delete action, and the parser maps names back by position, so order and length
     * must stay in step with it. Entry 0 is null, so that action writes no attribute.
     */
    static final String[] ACTIONS = { null, "none", "exception", "cascade",
        "null", "default" };

    private final JDBCConfiguration _conf;
    private final List _tables = new ArrayList();
    private Writer _out = null;
    private boolean _pretty = true;

    public XMLSchemaSerializer(JDBCConfiguration conf) {
        _conf = conf;
    }

    public void addTables(SchemaGroup group) {
        Schema[] schemas = group.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++)
                if (!_tables.contains(tables[j]))
                    _tables.add(tables[j]);
        }
    }

    public void serialize(File file, boolean backup, boolean pretty)
        throws IOException {
        if (_conf != null && _conf.getLog(JDBCConfiguration.LOG_SCHEMA).
            isInfoEnabled())
            _conf.getLog(JDBCConfiguration.LOG_SCHEMA).info(_loc.get
                ("write-schema", file));
        // The backup is taken before the stream opens, because opening truncates the file.
        if (backup && file.exists())
            Files.backup(file);
        Writer out = new OutputStreamWriter(new FileOutputStream(file),
            "UTF-8");
        try {
            serialize(out, pretty);
        } finally {
            out.close();
        }
    }

    /**
     * Write the tables grouped by schema, in name order.
     */
    public void serialize(Writer out, boolean pretty)
        throws IOException {
        _out = out;
        _pretty = pretty;
        // Sorts a copy, so the added order is kept.
        List tables = new ArrayList(_tables);
        Collections.sort(tables, new Comparator() {
            public int compare(Object o1, Object o2) {
                Table t1 = (Table) o1;
                Table t2 = (Table) o2;
                // When either table has no schema, only the names are compared.
                int cmp = (t1.getSchema() == null || t2.getSchema() == null)
                    ? 0 : t1.getSchema().compareTo(t2.getSchema());
                return (cmp != 0) ? cmp : t1.getName().compareToIgnoreCase
                    (t2.getName());
            }
        });
        write(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        write(0, "<schemas>");
        Schema schema = null;
        for (Iterator itr = tables.iterator(); itr.hasNext();) {
            Table table = (Table) itr.next();
            // A new schema element starts whenever the schema changes, which relies on the sort
            // keeping each schema's tables together.
            if (schema == null || table.getSchema() != schema) {
                if (schema != null)
                    write(1, "</schema>");
                schema = table.getSchema();
                // A schema without a name writes no name attribute.
                write(1, "<schema" + attr("name", table.getSchemaName())
                    + ">");
            }
            writeTable(table);
        }
        if (schema != null)
            write(1, "</schema>");
        write(0, "</schemas>");
        out.flush();
    }

    private void writeTable(Table table)
        throws IOException {
        write(2, "<table" + attr("name", table.getName()) + ">");
        Column[] cols = table.getColumns();
        // Columns are written first so the parser can find them for pk, index and join elements.
        for (int i = 0; i < cols.length; i++)
            write(3, "<column" + attr("name", cols[i].getName())
                + attr("type", Schemas.getJDBCName(cols[i].getType()))
                + attr("type-name", cols[i].getTypeName())
                + attr("size", cols[i].getSize())
                + attr("decimal-digits", cols[i].getDecimalDigits())
                + attr("not-null", cols[i].isNotNull())
                + attr("auto-increment", cols[i].isAutoIncrement())
                + attr("default", cols[i].getDefault()) + "/>");

        PrimaryKey pk = table.getPrimaryKey();
        if (pk != null) {
            write(3, "<pk" + attr("name", pk.getName())
                + attr("logical", pk.isLogical()) + ">");
            writeColumns(pk.getColumns());
            write(3, "</pk>");
        }
        Index[] idxs = table.getIndexes();
        for (int i = 0; i < idxs.length; i++) {
            write(3, "<index" + attr("name", idxs[i].getName())
                + attr("unique", idxs[i].isUnique()) + ">");
            writeColumns(idxs[i].getColumns());
            write(3, "</index>");
        }
        // Foreign keys come last; the parser resolves them only after the tables are read.
        ForeignKey[] fks = table.getForeignKeys();
        for (int i = 0; i < fks.length; i++)
            writeForeignKey(fks[i]);
        write(2, "</table>");
    }

    private void writeColumns(Column[] cols)
        throws IOException {
        for (int i = 0; i < cols.length; i++)
            write(4, "<on" + attr("column", cols[i].getName()) + "/>");
    }

    private void writeForeignKey(ForeignKey fk)
        throws IOException {
        Table pkTable = fk.getPrimaryKeyTable();
        write(3, "<fk" + attr("name", fk.getName()) + attr("to-table",
            (pkTable == null) ? null : pkTable.getFullName())
            + attr("delete-action", ACTIONS[fk.getDeleteAction()])
            + attr("deferred", fk.isDeferred()) + ">");
        Column[] cols = fk.getColumns();
        for (int i = 0; i < cols.length; i++)
            write(4, "<join" + attr("column", cols[i].getName())
                + attr("to-column", fk.getPrimaryKeyColumn(cols[i]).getName())
                + "/>");
        cols = fk.getConstantColumns();
        for (int i = 0; i < cols.length; i++)
            write(4, "<join" + attr("column", cols[i].getName())
                + attr("value", toConstant(fk.getConstant(cols[i]))) + "/>");
        cols = fk.getConstantPrimaryKeyColumns();
        for (int i = 0; i < cols.length; i++)
            write(4, "<join" + attr("value", toConstant
                (fk.getPrimaryKeyConstant(cols[i])))
                + attr("to-column", cols[i].getName()) + "/>");
        write(3, "</fk>");
    }

    /**
     * Constants are written as null, a quoted string or a number.
     */
    private static String toConstant(Object val) {
        if (val == null)
            return "null";
        // Strings are single-quoted to set them apart from numbers: "abc" gives 'abc', 5 gives 5.
        if (val instanceof String)
            return "'" + val + "'";
        return val.toString();
    }

    private void write(int indent, String line)
        throws IOException {
        // Without pretty printing there is no indent and no line break, so the whole document is
        // one line.
        for (int i = 0; _pretty && i < indent; i++)
            _out.write("    ");
        _out.write(line);
        if (_pretty)
            _out.write(System.getProperty("line.separator"));
    }

    private static String attr(String name, int val) {
        // Zero writes nothing: size 0 is omitted, size 10 gives size="10".
        return (val == 0) ? "" : attr(name, String.valueOf(val));
    }

    private static String attr(String name, boolean val) {
        // False writes nothing; only true is written.
        return (val) ? attr(name, "true") : "";
    }

    private static String attr(String name, String val) {
        if (val == null)
            return "";
        StringBuffer buf = new StringBuffer(" ").append(name).append("=\"");
        // Escapes &, < and the double quote that encloses the value.
        for (int i = 0; i < val.length(); i++) {
            char ch = val.charAt(i);
            switch (ch) {
                case '&':
                    buf.append("&amp;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '"':
                    buf.append("&quot;");
                    break;
                default:
                    buf.append(ch);
            }
        }
        return buf.append('"').toString();
    }
}
