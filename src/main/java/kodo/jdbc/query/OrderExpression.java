/*
 * Wraps a filter expression and adds one ordering term to it. The filter SQL comes from the
 * wrapped expression, and the joins combine the wrapped expression's joins with those of the
 * ordering value. appendOrdering writes the ordering value into its own slot of the ordering
 * buffers. initialize must run first, because it sets the select and joins that appendTo uses.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * An order-by expression.
 */
class OrderExpression
    implements JDBCExpression {

	private static final Localizer _loc =
        Localizer.forPackage(OrderExpression.class);
	
    private final JDBCExpression _exp;
    private final JDBCValue _val;
    private final boolean _asc;
    private Select _select = null;
    private Joins _joins = null;

    public OrderExpression(JDBCExpression exp, JDBCValue val, boolean asc) {
        _exp = exp;
        _val = val;
        _asc = asc;
    }

    public void initialize(KodoPersistenceManager kpm, Select sel,
        Map contains) {
        _exp.initialize(kpm, sel, contains);
        _val.initialize(kpm, sel, false);
        _select = sel;
        // Only the ordering value's joins go through sel.outer; the wrapped expression's joins are
        // merged as they are.
        Joins valJoins = sel.outer(_val.getJoins());
        _joins = sel.and(_exp.getJoins(), valJoins);
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager kpm, Map params,
        Joins contains) {
        _exp.appendTo(buf, kpm, params, contains);
        _select.addJoins(buf, _joins);
    }

    public void appendOrdering(SQLBuffer[] buf, boolean[] asc, int idx,
        KodoPersistenceManager kpm, Map params) {
        // The wrapped expression fills the slot below this one, so chained orderings fill the
        // buffers downward: with two orderings, the outer one uses index 1 and the inner one index
        // 0.
        _exp.appendOrdering(buf, asc, idx - 1, kpm, params);
        _val.calculateValue(kpm, params, null);

        boolean booleanOrder = false;
        if (_val instanceof SQLPath) {
        	FieldMapping field = ((SQLPath) _val).getFieldMapping();
        	// type codes 0 and 16 are the boolean field types
        	if (field != null && (field.getTypeCode() == 0
        		|| field.getTypeCode() == 16))
        		booleanOrder = true;
        } else if (_val instanceof Constant) {
        	booleanOrder = ((Constant) _val).getValue() instanceof Boolean;
        }
        
        // Ordering by a boolean field or a boolean constant is rejected with a UserException
        // before this slot is written.
        if (booleanOrder)
        	throw new UserException(_loc.get("bool-order"));
        	
        _val.appendTo(buf[idx], 0, kpm);
        asc[idx] = _asc;
    }

    public void clearParameters() {
        _exp.clearParameters();
        _val.clearParameters();
    }

    public Joins getJoins() {
        return _joins;
    }

    public boolean hasContainsExpression() {
        return false;
    }

    public boolean hasVariable(Variable var) {
        return _exp.hasVariable(var) || _val.hasVariable(var);
    }
}
