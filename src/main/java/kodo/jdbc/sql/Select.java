package kodo.jdbc.sql;

import com.belridex.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassIndicator;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.JoinableMapping;
import kodo.jdbc.meta.VersionIndicator;
import kodo.jdbc.meta.VirtualFieldMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.util.ApplicationIds;
import kodo.util.Id;

/**
 * A SELECT statement being built: the selected columns and expressions,
 * the tables with their joins, the conditions, ordering and range. Tables
 * get the aliases t0, t1... by their join path. {@link #execute} runs it
 * and returns a {@link Result} finding the selected values.
 *
 * @nojavadoc
 */
public class Select {

    private final JDBCConfiguration _conf;
    private final DBDictionary _dict;
    /**
     * Index in this list is the alias number, so the table at index 2 is written as t2.
     */
    private final List _tables = new ArrayList();
    /**
     * Maps "path|table" keys to alias numbers; the same table under another path gets its own
     * alias.
     */
    private final Map _aliases = new HashMap();
    /**
     * Maps a target alias to the first join that reached it; that join writes its ON clause.
     */
    private final Map _joins = new HashMap();
    private final List _joinList = new ArrayList();
    private final List _selects = new ArrayList();
    /**
     * Maps a column alias such as "t0.ID", or an expression id, to its 1-based column in the
     * result.
     */
    private final Map _selected = new HashMap();
    private SQLBuffer _where = null;
    private SQLBuffer _order = null;
    private boolean _distinct = false;
    private boolean _aggregate = false;
    private boolean _lrs = false;
    private long _start = 0;
    /**
     * Long.MAX_VALUE means no end limit.
     */
    private long _end = Long.MAX_VALUE;
    /**
     * The root path "" names the tables of the object being selected; select(ClassMapping...)
     * swaps it for a while.
     */
    private PathJoins _context = new PathJoins("");

    public Select(JDBCConfiguration conf) {
        _conf = conf;
        _dict = conf.getDBDictionaryInstance();
    }

    /**
     * The join syntax of this select, one of the dictionary's SYNTAX
     * constants; joins are written in the FROM clause.
     */
    public int getJoinSyntax() {
        return DBDictionary.SYNTAX_SQL92;
    }

    /**
     * The select this one selects from; selects built here always read
     * tables, so this is null.
     */
    public Select getFromSelect() {
        return null;
    }

    public boolean isDistinct() {
        return _distinct;
    }

    public void setDistinct(boolean distinct) {
        _distinct = distinct;
    }

    /**
     * Whether this select computes aggregates, which are never distinct.
     */
    public void setAggregate(boolean agg) {
        _aggregate = agg;
    }

    /**
     * Whether the result is large and read with the fetch configuration's
     * result set type and fetch size.
     */
    public void setLRS(boolean lrs) {
        _lrs = lrs;
    }

    /**
     * The range of rows to return, end exclusive; Long.MAX_VALUE for all.
     */
    public void setRange(long start, long end) {
        _start = start;
        _end = end;
    }

    /**
     * Whether any (to-many, if <code>toMany</code>) join is part of this
     * select.
     */
    public boolean hasJoin(boolean toMany) {
        if (!toMany)
            return !_joinList.isEmpty();
        for (int i = 0; i < _joinList.size(); i++)
            if (((PathJoins.Join) _joinList.get(i)).toMany)
                return true;
        return false;
    }

    /**
     * Whether the table is among the tables of the object being selected;
     * false for no table.
     */
    public boolean isSelected(Table table) {
        return table != null && _aliases.containsKey(key(_context.getPath(),
            table));
    }

    /**
     * New joins starting at the tables of the object being selected.
     */
    public Joins newJoins() {
        return new PathJoins(_context.getPath());
    }

    /**
     * Make all the given joins outer joins.
     */
    public Joins outer(Joins joins) {
        if (joins != null)
            for (Iterator itr = ((PathJoins) joins).getJoins().iterator();
                itr.hasNext();)
                ((PathJoins.Join) itr.next()).outer = true;
        return joins;
    }

    /**
     * Joins made of the joins of both arguments, either of which may be
     * null.
     */
    public Joins and(Joins joins1, Joins joins2) {
        if (joins1 == null)
            return joins2;
        if (joins2 == null)
            return joins1;
        PathJoins joins = new PathJoins(((PathJoins) joins1).getPath());
        joins.getJoins().addAll(((PathJoins) joins1).getJoins());
        joins.getJoins().addAll(((PathJoins) joins2).getJoins());
        return joins;
    }

    /**
     * Make the given joins part of this select, as needed by SQL appended
     * to the buffer; their conditions go to the FROM clause.
     */
    public void addJoins(SQLBuffer sql, Joins joins) {
        addJoins(joins);
    }

    public String getColumnAlias(Column col) {
        return getColumnAlias(col, null);
    }

    /**
     * The column with the alias of its table under the given joins (or the
     * tables of the object being selected if null).
     */
    public String getColumnAlias(Column col, Joins joins) {
        addJoins(joins);
        // E.g. the third table aliased gives "t2.NAME".
        return "t" + alias(path(joins), col.getTable()) + "." + col.getName();
    }

    public void select(Column col) {
        select(col, null);
    }

    public void select(Column col, Joins joins) {
        String alias = getColumnAlias(col, joins);
        // A column already selected under the same alias is not selected again and keeps its first
        // position.
        if (!_selected.containsKey(alias))
            add(new SQLBuffer(_dict).append(alias), alias);
    }

    public void select(Column[] cols) {
        select(cols, null);
    }

    public void select(Column[] cols, Joins joins) {
        for (int i = 0; i < cols.length; i++)
            select(cols[i], joins);
    }

    /**
     * Select an expression, read back from the result by the given id.
     */
    public void select(SQLBuffer sql, Object id) {
        select(sql, id, null);
    }

    public void select(SQLBuffer sql, Object id, Joins joins) {
        addJoins(joins);
        // Expressions are never merged; reusing an id points it at the later copy.
        add(sql, id);
    }

    /**
     * Select the primary key columns of the mapping; with
     * <code>supers</code> also join the tables of its superclass mappings
     * and select their keys, so that the oid can be read in every case.
     */
    public void selectPrimaryKey(ClassMapping mapping, boolean supers) {
        select(mapping.getPrimaryKeyColumns());
        // Walks up the non-virtual superclasses, joining each level from the one below and
        // selecting its key.
        ClassMapping sup = mapping.getNonVirtualPCSuperclassMapping();
        while (supers && sup != null) {
            addJoins(mapping.joinSuperclass(_context, false));
            select(sup.getPrimaryKeyColumns());
            mapping = sup;
            sup = sup.getNonVirtualPCSuperclassMapping();
        }
    }

    /**
     * Select what is needed to load instances of the mapping from the
     * rows reached by the given joins: key, indicators and the fields of
     * the fetch configuration stored in the selected tables.
     *
     * @param subs 0 for the exact class and 1 or 2 for it and its
     * subclasses, limited by class conditions; 3 for any class the joined
     * rows hold; 4 for the exact class without reading its class indicator
     * @param eagerMode passed to the field mappings' selects
     */
    public void select(ClassMapping mapping, int subs, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode, Joins joins) {
        // Null joins inside the nested calls now mean these joins; the finally block restores the
        // old context even on failure.
        PathJoins prev = _context;
        if (joins != null)
            _context = (PathJoins) joins;
        try {
            selectPrimaryKey(mapping, true);
            ClassIndicator ind = mapping.getClassIndicator();
            // 4 skips the indicator; 3 selects it but adds no class condition; any other value
            // adds conditions, with subclasses unless it is 0.
            if (ind != null && subs != 4) {
                ind.select(this, mapping);
                SQLBuffer cond = (subs == 3) ? null : ind.getClassConditions
                    (store, this, null, mapping, subs != 0);
                if (cond != null)
                    where(cond);
            }
            VersionIndicator vers = mapping.getVersionIndicator();
            if (vers != null)
                vers.select(this, mapping);

            FieldMapping[] fields = mapping.getFieldMappings();
            // A field is selected only if it is not virtual, is in the default group or named by
            // the fetch configuration, and its mapping can select it here.
            for (int i = 0; i < fields.length; i++)
                if (!(fields[i] instanceof VirtualFieldMapping)
                    && (fields[i].isInDefaultFetchGroup() || (fetch != null
                    && fetch.hasField(fields[i].getFullName())))
                    && fields[i].supportsSelect(this, 3, null, store, fetch))
                    fields[i].select(this, null, store, fetch, eagerMode);
        } finally {
            _context = prev;
        }
    }

    public void where(SQLBuffer sql) {
        where(sql, null);
    }

    /**
     * Add a condition, ANDed with the others.
     */
    public void where(SQLBuffer sql, Joins joins) {
        addJoins(joins);
        // Each condition is wrapped in parentheses so an OR inside one cannot bind across the AND,
        // e.g. "(a = 1) AND (b = 2 OR c = 3)".
        if (_where == null)
            _where = new SQLBuffer(_dict);
        else
            _where.append(" AND ");
        _where.append("(").append(sql).append(")");
    }

    /**
     * Limit the select to the instance of the mapping with the given oid.
     */
    public void wherePrimaryKey(Object oid, ClassMapping mapping) {
        Column[] pks = mapping.getPrimaryKeyColumns();
        // Only application identity gives key field values; each other key column is compared with
        // the datastore id's long key.
        Object[] vals = (mapping.getIdentityType()
            == ClassMetaData.ID_APPLICATION)
            ? ApplicationIds.toPKValues(oid, mapping) : null;
        SQLBuffer sql = new SQLBuffer(_dict);
        for (int i = 0; i < pks.length; i++) {
            JoinableMapping join = mapping.getJoinableMapping(pks[i]);
            Object val = (join == null) ? new Long(((Id) oid).getKey())
                : join.getJoinValue(vals[join.getFieldMapping().
                getPrimaryKeyIndex()], pks[i]);
            if (i > 0)
                sql.append(" AND ");
            sql.append(getColumnAlias(pks[i])).append(" = ").
                appendValue(val, pks[i]);
        }
        where(sql);
    }

    public void orderBy(Column col, boolean asc) {
        orderBy(col, asc, null);
    }

    public void orderBy(Column col, boolean asc, Joins joins) {
        // getColumnAlias already recorded the joins, so none are passed on.
        orderBy(new SQLBuffer(_dict).append(getColumnAlias(col, joins)), asc,
            null);
    }

    public void orderBy(Column[] cols, boolean asc) {
        orderBy(cols, asc, null);
    }

    public void orderBy(Column[] cols, boolean asc, Joins joins) {
        for (int i = 0; i < cols.length; i++)
            orderBy(cols[i], asc, joins);
    }

    /**
     * Order by the given expression after any earlier ordering.
     */
    public void orderBy(SQLBuffer sql, boolean asc, Joins joins) {
        addJoins(joins);
        if (_order == null)
            _order = new SQLBuffer(_dict);
        else
            _order.append(", ");
        _order.append(sql);
        // Ascending is the SQL default, so only DESC is written.
        if (!asc)
            _order.append(" DESC");
    }

    /**
     * The SQL of this select.
     */
    public SQLBuffer toSelect() {
        SQLBuffer sels = new SQLBuffer(_dict);
        for (int i = 0; i < _selects.size(); i++) {
            if (i > 0)
                sels.append(", ");
            sels.append((SQLBuffer) _selects.get(i));
        }
        // The range is written into the SQL only when the dictionary supports both bounds;
        // otherwise the result applies it.
        return toSelect(sels, _order, rangeInSQL());
    }

    /**
     * Run the select with the connection of the store.
     *
     * @param fetch the fetch configuration, or null
     */
    public Result execute(JDBCStoreManager store, JDBCFetchConfiguration fetch)
        throws SQLException {
        SQLBuffer sql = toSelect();
        Connection conn = store.getJDBCConnection();
        PreparedStatement stmnt = null;
        // On success the connection and statement pass to the result; on failure both are closed
        // here before the exception is rethrown.
        try {
            stmnt = prepare(sql, conn, fetch);
            ResultSet rs = stmnt.executeQuery();
            return new SelectResult(conn, stmnt, rs);
        } catch (SQLException se) {
            if (stmnt != null)
                stmnt.close();
            conn.close();
            throw se;
        }
    }

    /**
     * The number of rows this select gives.
     */
    public int getCount(JDBCStoreManager store)
        throws SQLException {
        // A distinct select is counted by running it and counting rows, since COUNT(*) would count
        // duplicates; aggregates are never distinct, and with nothing selected COUNT(*) is used.
        boolean distinct = _distinct && !_aggregate && !_selects.isEmpty();
        SQLBuffer sels = new SQLBuffer(_dict);
        if (distinct) {
            for (int i = 0; i < _selects.size(); i++) {
                if (i > 0)
                    sels.append(", ");
                sels.append((SQLBuffer) _selects.get(i));
            }
        } else
            sels.append("COUNT(*)");
        // No ordering and no range: the count covers all matching rows.
        SQLBuffer sql = toSelect(sels, null, false);
        Connection conn = store.getJDBCConnection();
        try {
            PreparedStatement stmnt = prepare(sql, conn, null);
            try {
                ResultSet rs = stmnt.executeQuery();
                if (!distinct) {
                    // COUNT(*) always gives exactly one row.
                    rs.next();
                    return rs.getInt(1);
                }
                int count = 0;
                while (rs.next())
                    count++;
                return count;
            } finally {
                // The statement is closed before the connection, on every path.
                stmnt.close();
            }
        } finally {
            conn.close();
        }
    }

    public String toString() {
        return toSelect().getSQL();
    }

    private PreparedStatement prepare(SQLBuffer sql, Connection conn,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        Log log = _conf.getLog(JDBCConfiguration.LOG_SQL);
        if (log.isTraceEnabled())
            log.trace(sql.getSQL() + " " + sql.getParameters());
        // Large results take their result set type and fetch size from the fetch configuration.
        if (_lrs)
            return sql.prepareStatement(conn, fetch, -1, -1);
        return sql.prepareStatement(conn);
    }

    /**
     * Whether the dictionary writes the range into the SQL; otherwise the
     * result skips and limits the rows.
     */
    private boolean rangeInSQL() {
        // One supported bound is not enough; then both are applied while reading.
        return _dict.supportsSelectStartIndex && _dict.supportsSelectEndIndex;
    }

    private SQLBuffer toSelect(SQLBuffer sels, SQLBuffer order,
        boolean range) {
        SQLBuffer from = new SQLBuffer(_dict);
        boolean[] done = new boolean[_tables.size()];
        // First pass: tables reached by no join are roots, separated by commas, each followed by
        // the tables joined from it.
        for (int i = 0; i < done.length; i++)
            if (!_joins.containsKey(new Integer(i)))
                appendTable(from, i, null, done);
        // Second pass: tables whose join source was never reached from a root are listed without a
        // join condition.
        for (int i = 0; i < done.length; i++)
            if (!done[i])
                appendTable(from, i, null, done);
        // Without the range in SQL the full range is asked for here and SelectResult trims it.
        return _dict.toSelect(sels, from, _where, null, null, order,
            _distinct && !_aggregate, false, (range) ? _start : 0,
            (range) ? _end : Long.MAX_VALUE);
    }

    /**
     * Append the table of the alias, reached by the given join if any, and
     * the tables joined from it.
     */
    private void appendTable(SQLBuffer from, int alias, PathJoins.Join join,
        boolean[] done) {
        // Marked before recursing so a join leading back here does not add the table twice.
        done[alias] = true;
        if (join != null)
            from.append((join.outer) ? " LEFT OUTER JOIN " : " INNER JOIN ");
        else if (!from.isEmpty())
            from.append(", ");
        from.append((Table) _tables.get(alias)).append(" t" + alias);
        if (join != null)
            appendJoinCondition(from, join);

        // Depth first, e.g. "t0 INNER JOIN t1 ON ... LEFT OUTER JOIN t2 ON ...".
        for (int i = 0; i < _joinList.size(); i++) {
            PathJoins.Join next = (PathJoins.Join) _joinList.get(i);
            int to = alias(next.toPath, next.getToTable());
            if (!done[to] && alias(next.fromPath, next.getFromTable())
                == alias)
                appendTable(from, to, next, done);
        }
    }

    private void appendJoinCondition(SQLBuffer from, PathJoins.Join join) {
        // For an inverse join the foreign key's own table is on the target side, so the sides
        // swap.
        int local = alias((join.inverse) ? join.toPath : join.fromPath,
            join.fk.getTable());
        int pk = alias((join.inverse) ? join.fromPath : join.toPath,
            join.fk.getPrimaryKeyTable());
        ForeignKey fk = join.fk;
        from.append(" ON ");
        // Empty before the first condition and " AND " after it, across all three loops, so no
        // condition starts with AND.
        String and = "";
        Column[] cols = fk.getColumns();
        for (int i = 0; i < cols.length; i++, and = " AND ")
            from.append(and).append("t" + local + ".").append(cols[i]).
                append(" = t" + pk + ".").append(fk.getPrimaryKeyColumn
                (cols[i]));
        // Constant columns are compared with literal values rather than with the other table.
        cols = fk.getConstantColumns();
        for (int i = 0; i < cols.length; i++, and = " AND ")
            from.append(and).append("t" + local + ".").append(cols[i]).
                append(" = ").appendValue(fk.getConstant(cols[i]), cols[i]);
        cols = fk.getConstantPrimaryKeyColumns();
        for (int i = 0; i < cols.length; i++, and = " AND ")
            from.append(and).append("t" + pk + ".").append(cols[i]).
                append(" = ").appendValue(fk.getPrimaryKeyConstant(cols[i]),
                cols[i]);
    }

    private void add(SQLBuffer sql, Object key) {
        _selects.add(sql);
        // Stores the size after adding, a 1-based index like JDBC columns; findIndex uses 0 for
        // absent.
        _selected.put(key, new Integer(_selects.size()));
    }

    /**
     * Record the joins (or those of the object being selected if null) for
     * the FROM clause; a table reached before keeps the join it was first
     * reached with.
     */
    private void addJoins(Joins joins) {
        for (Iterator itr = ((PathJoins) ((joins == null) ? _context : joins)).
            getJoins().iterator(); itr.hasNext();) {
            PathJoins.Join join = (PathJoins.Join) itr.next();
            int from = alias(join.fromPath, join.getFromTable());
            Integer to = new Integer(alias(join.toPath, join.getToTable()));
            // A join to its own alias is dropped; the first join to reach a target wins.
            if (to.intValue() != from && !_joins.containsKey(to)) {
                _joins.put(to, join);
                _joinList.add(join);
            }
        }
    }

    private String path(Joins joins) {
        return ((PathJoins) ((joins == null) ? _context : joins)).getPath();
    }

    /**
     * The alias index of the table under the path, made if needed.
     */
    private int alias(String path, Table table) {
        String key = key(path, table);
        Integer alias = (Integer) _aliases.get(key);
        if (alias == null) {
            alias = new Integer(_tables.size());
            _tables.add(table);
            _aliases.put(key, alias);
        }
        return alias.intValue();
    }

    private static String key(String path, Table table) {
        // E.g. path "x" and a table full name "T" give "x|T".
        return path + "|" + table.getFullName();
    }

    /**
     * Result of this select, finding columns by their aliases and
     * expressions by id, and applying the range if the SQL does not.
     */
    private class SelectResult
        extends ResultSetResult {

        private long _skip = 0;
        private long _max = Long.MAX_VALUE;

        public SelectResult(Connection conn, PreparedStatement stmnt,
            ResultSet rs) {
            super(conn, stmnt, rs, _dict);
            // E.g. start 10 and end 20 skip 10 rows, then give at most 10.
            if (!rangeInSQL()) {
                _skip = _start;
                _max = _end - _start;
            }
        }

        protected boolean nextRow()
            throws SQLException {
            // The skipping happens on the first call only; fewer rows than the skip ends the
            // result.
            for (; _skip > 0; _skip--)
                if (!super.nextRow())
                    return false;
            // The limit is checked before reading, so no row is read once it reaches 0.
            return _max-- > 0 && super.nextRow();
        }

        protected int findIndex(Object obj, Joins joins) {
            Object key = obj;
            if (obj instanceof Column) {
                Integer alias = (Integer) _aliases.get(key(getPath(joins),
                    ((Column) obj).getTable()));
                // A column of an unaliased table, or one never selected, gives 0.
                if (alias == null)
                    return 0;
                key = "t" + alias + "." + ((Column) obj).getName();
            }
            Integer idx = (Integer) _selected.get(key);
            return (idx == null) ? 0 : idx.intValue();
        }
    }
}
