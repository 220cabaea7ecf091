package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.query.AggregateListener;
import kodo.query.Expression;
import kodo.query.ExpressionFactory;
import kodo.query.FilterListener;
import kodo.query.Path;
import kodo.query.Value;
import kodo.util.UnsupportedOptionException;

import serp.util.Localizer;

/**
 * Makes the expressions and values that translate a parsed query into the
 * SQL of a select over the candidate mapping.
 */
class JDBCExpressionFactory
    implements ExpressionFactory {

    private static final Localizer _loc = Localizer.forPackage
        (JDBCExpressionFactory.class);

    private final ClassMapping _mapping;
    private boolean _bound = false;
    /**
     * Counts the variables made for contains tests, so each gets its own name: _contains0,
     * _contains1, and so on.
     */
    private int _anon = 0;

    public JDBCExpressionFactory (ClassMapping mapping) {
        _mapping = mapping;
    }

    /**
     * Whether a variable was bound, so that a candidate may be found once
     * for each of its matching elements.
     */
    public boolean hasBoundVariables () {
        return _bound;
    }

    public Expression emptyExpression () {
        return new EmptyExpression ();
    }

    public Expression asExpression (Value bool) {
        if (bool instanceof Extension)
            return ((Extension) bool).toExpression ();
        // A boolean value that is not an extension becomes a comparison with the constant true.
        return equal (bool, newConstant (Boolean.TRUE,
            kodo.query.Constant.TYPE_BOOLEAN));
    }

    public Expression and (Expression exp1, Expression exp2) {
        return new LogicalExpression ((JDBCExpression) exp1,
            (JDBCExpression) exp2, LogicalExpression.AND);
    }

    public Expression or (Expression exp1, Expression exp2) {
        return new LogicalExpression ((JDBCExpression) exp1,
            (JDBCExpression) exp2, LogicalExpression.OR);
    }

    public Expression not (Expression exp) {
        return new NotExpression ((JDBCExpression) exp);
    }

    public Expression equal (Value val1, Value val2) {
        return compare (val1, val2, CompareExpression.EQUAL);
    }

    public Expression notEqual (Value val1, Value val2) {
        return compare (val1, val2, CompareExpression.NOT_EQUAL);
    }

    public Expression lessThan (Value val1, Value val2) {
        // Operators other than equality go straight through as SQL operator text.
        return compare (val1, val2, "<");
    }

    public Expression greaterThan (Value val1, Value val2) {
        return compare (val1, val2, ">");
    }

    public Expression lessThanEqual (Value val1, Value val2) {
        return compare (val1, val2, "<=");
    }

    public Expression greaterThanEqual (Value val1, Value val2) {
        return compare (val1, val2, ">=");
    }

    private Expression compare (Value val1, Value val2, String op) {
        return new CompareExpression ((JDBCValue) val1, (JDBCValue) val2, op);
    }

    public Expression contains (Value coll, Value val) {
        return contains (coll, val, false);
    }

    public Expression containsKey (Value map, Value key) {
        return contains (map, key, true);
    }

    public Expression containsValue (Value map, Value val) {
        // Map values are bound like collection elements, not keys.
        return contains (map, val, false);
    }

    /**
     * An element equal to the value: a new variable bound to the elements
     * (or keys) and compared to the value.
     */
    private Expression contains (Value coll, Value val, boolean key) {
        // The collection must be an SQLPath; any other value fails with a ClassCastException.
        FieldMapping fm = ((SQLPath) coll).getFieldMapping ();
        // The variable takes the compared value's type and the key or element mapping, so paths
        // from it resolve against that mapping.
        Variable var = new Variable ("_contains" + _anon++, val.getType ());
        var.setMetaData ((key) ? fm.getKeyTypeMapping ()
            : fm.getElementTypeMapping ());
        // Binding the variable and comparing it to the value, joined by AND, stand for the
        // contains test.
        return and (bind (var, coll, key), equal (var, val));
    }

    public Expression isEmpty (Value val) {
        return new IsEmptyExpression ((JDBCValue) val);
    }

    public Expression bindVariable (Value var, Value coll) {
        return bind ((Variable) var, coll, false);
    }

    private Expression bind (Variable var, Value coll, boolean key) {
        var.bind ((SQLPath) coll, key);
        // Once set, this makes JDBCQuery select distinct rows, since a joined collection can
        // repeat a candidate row once per matching element.
        _bound = true;
        return new BindVariableExpression (var);
    }

    public Expression isInstance (Value val, Class cls) {
        return new InstanceofExpression ((JDBCValue) val, cls);
    }

    public Path newPath () {
        // A path with no fields stands for the candidate itself.
        return new SQLPath (_mapping, null);
    }

    /**
     * Paths start at the candidate or at a variable; the fields of a
     * parameter are not known to the database.
     */
    public Path newPath (Value val) {
        if (!(val instanceof Variable))
            throw new UnsupportedOptionException (_loc.get ("path-from-value",
                val));
        return new SQLPath (null, (Variable) val);
    }

    public Value newConstant (Object val, Object ctype) {
        return new Constant (val, ctype);
    }

    public Value newParameter (String name, Class type, int index) {
        // The name is dropped; parameters are found only by position. This matches the Integer
        // keys JDBCQuery builds from the parameter array.
        return new Parameter (index, type);
    }

    public Value newVariable (String name, Class type) {
        return new Variable (name, type);
    }

    public Value add (Value val1, Value val2) {
        return math (val1, val2, MathValue.ADD);
    }

    public Value subtract (Value val1, Value val2) {
        return math (val1, val2, MathValue.SUBTRACT);
    }

    public Value multiply (Value val1, Value val2) {
        return math (val1, val2, MathValue.MULTIPLY);
    }

    public Value divide (Value val1, Value val2) {
        return math (val1, val2, MathValue.DIVIDE);
    }

    public Value mod (Value val1, Value val2) {
        return math (val1, val2, MathValue.MOD);
    }

    private Value math (Value val1, Value val2, String op) {
        return new MathValue ((JDBCValue) val1, (JDBCValue) val2, op);
    }

    public Value sqrt (Value val) {
        return new Sqrt ((JDBCValue) val);
    }

    public Value abs (Value val) {
        return new Abs ((JDBCValue) val);
    }

    /**
     * Only aggregates that write SQL run in the database; without an
     * argument, the aggregate is over the candidates.
     */
    public Value newAggregate (AggregateListener listener, Value arg) {
        if (!(listener instanceof JDBCAggregateListener))
            throw new UnsupportedOptionException (_loc.get ("no-sql-listener",
                listener.getTag ()));
        // With no argument, the aggregate is taken over a path at the candidate.
        return new Aggregate ((JDBCAggregateListener) listener, (JDBCValue)
            ((arg == null) ? newPath () : arg), _mapping);
    }

    public Value newExtension (FilterListener listener, Value target,
        Value args) {
        if (!(listener instanceof JDBCFilterListener))
            throw new UnsupportedOptionException (_loc.get ("no-sql-listener",
                listener.getTag ()));
        // The target and argument may be null; Extension checks each before use.
        return new Extension ((JDBCFilterListener) listener,
            (JDBCValue) target, (JDBCValue) args, _mapping);
    }

    /**
     * The SQL listeners take one argument at most.
     */
    public Value newArgumentList (Value args, Value val) {
        // Always throws, so no extension ever gets more than one argument.
        throw new UnsupportedOptionException (_loc.get ("no-sql-args"));
    }
}
