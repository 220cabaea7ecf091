/*
 * Combines two values arithmetically and renders them as parenthesized SQL, such as "(a + b)", or
 * "MOD(a, b)" for the mod operator. initialize prepares both operands and merges their joins,
 * while calculateValue and clearParameters pass straight through to both operands. select writes
 * the same SQL as a selected column, which load reads back using this value as the key. The
 * reported type is always Number.
 */
package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * Arithmetic expression over two values: add, subtract, multiply,
 * divide or mod.
 */
class MathValue
    implements JDBCValue {

    public static final String ADD = " + ";
    public static final String SUBTRACT = " - ";
    public static final String MULTIPLY = " * ";
    public static final String DIVIDE = " / ";
    /**
     * The mod separator doubles as the argument separator inside MOD(...), which lets appendTo
     * write every operator the same way between its operands.
     */
    public static final String MOD = ", ";
    
    private final JDBCValue _val1;
    private final JDBCValue _val2;
    private final String _op;
    private Joins _joins = null;
    /**
     * Only getMetaData and setMetaData use it; no other method reads it.
     */
    private ClassMetaData _meta = null;

    public MathValue(JDBCValue val1, JDBCValue val2, String op) {
        _val1 = val1;
        _val2 = val2;
        _op = op;
    }

    public Class getType() {
        return Number.class;
    }

    public ClassMetaData getMetaData() {
        return _meta;
    }

    public void setMetaData(ClassMetaData type) {
        _meta = type;
    }

    public boolean isVariable() {
        return false;
    }

    /**
     * The crit flag is not passed on: both operands are always initialized with false.
     */
    public void initialize(KodoPersistenceManager kpm, Select sel, boolean crit) {
        _val1.initialize(kpm, sel, false);
        _val2.initialize(kpm, sel, false);
        _joins = sel.and(_val1.getJoins(), _val2.getJoins());
    }

    public void castTo(Class type) {
    }

    public void calculateValue(KodoPersistenceManager kpm, Map params,
        JDBCValue other) {
        _val1.calculateValue(kpm, params, null);
        _val2.calculateValue(kpm, params, null);
    }

    /**
     * The whole expression is one SQL argument, which is why appendTo ignores its index.
     */
    public int length() {
        return 1;
    }

    public void appendTo(SQLBuffer buf, int index, KodoPersistenceManager kpm) {
        // special case MOD because it's a function not an operator
        if (MOD.equals(_op))
            buf.append("MOD");
            
        buf.append("(");
        _val1.appendTo(buf, 0, kpm);
        buf.append(_op);
        _val2.appendTo(buf, 0, kpm);
        buf.append(")");
    }

    /**
     * An arithmetic result is never an empty collection, so the test is the always-false 1 <> 1.
     */
    public void appendIsEmpty(SQLBuffer buf, KodoPersistenceManager kpm) {
        buf.append("1 <> 1");
    }

    public void appendIsNull(SQLBuffer buf, KodoPersistenceManager kpm) {
        appendTo(buf, 0, kpm);
        buf.append(" IS ").appendValue(null);
    }

    public void appendIsNotNull(SQLBuffer buf, KodoPersistenceManager kpm) {
        appendTo(buf, 0, kpm);
        buf.append(" IS NOT ").appendValue(null);
    }
    
    public void clearParameters() {
        _val1.clearParameters();
        _val2.clearParameters();
    }

    public Joins getJoins() {
        return _joins;
    }

    public Object getDataStoreValue(Object val, KodoPersistenceManager kpm) {
        return val;
    }

    /**
     * Writes the expression into a fresh buffer built from the configured dictionary, then selects
     * it with the value's joins passed through sel.outer; this instance is the key that load later
     * uses.
     */
    public void select(Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
        SQLBuffer buf = new SQLBuffer(store.getConfiguration().
            getDBDictionaryInstance());
        appendTo(buf, 0, store.getPersistenceManager());
        Joins joins = sel.outer(getJoins());
        sel.select(buf, this, joins);
    }

    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        return res.getObject(this, null);
    }

    public boolean hasVariable(Variable var) {
        return _val1.hasVariable(var) || _val2.hasVariable(var);
    }
}
