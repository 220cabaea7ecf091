package kodo.query;

/**
 * Makes the expressions and values of a parsed query. The in-memory
 * factory evaluates them over candidate objects; a datastore factory
 * translates them for its store.
 */
public interface ExpressionFactory
{
    /**
     * An expression that is always true.
     */
    public Expression emptyExpression ();

    /**
     * The expression that a boolean value is true.
     */
    public Expression asExpression (Value bool);

    /**
     * Both expressions hold; in memory, a variable bound by the first is tried value by value in
     * the second.
     */
    public Expression and (Expression exp1, Expression exp2);

    public Expression or (Expression exp1, Expression exp2);

    public Expression not (Expression exp);

    /**
     * In memory, equality can hold when a side is null, unlike the ordering comparisons.
     */
    public Expression equal (Value val1, Value val2);

    public Expression notEqual (Value val1, Value val2);

    /**
     * In memory, any null operand makes an ordering comparison false.
     */
    public Expression lessThan (Value val1, Value val2);

    public Expression greaterThan (Value val1, Value val2);

    public Expression lessThanEqual (Value val1, Value val2);

    public Expression greaterThanEqual (Value val1, Value val2);

    /**
     * The collection value contains the given value.
     */
    public Expression contains (Value coll, Value val);

    /**
     * The map value has the given key.
     */
    public Expression containsKey (Value map, Value key);

    /**
     * The map value has the given value among its values.
     */
    public Expression containsValue (Value map, Value val);

    /**
     * The collection or map value is empty.
     */
    public Expression isEmpty (Value val);

    /**
     * Bind the variable to the elements of the collection value.
     */
    public Expression bindVariable (Value var, Value coll);

    /**
     * The value is an instance of the given class.
     */
    public Expression isInstance (Value val, Class cls);

    /**
     * A path starting at the candidate.
     */
    public Path newPath ();

    /**
     * A path starting at the given variable or parameter.
     */
    public Path newPath (Value val);

    /**
     * A constant; the type is one of the {@link Constant} type tags.
     */
    public Value newConstant (Object val, Object ctype);

    /**
     * A parameter, given its position in the parameter array.
     */
    public Value newParameter (String name, Class type, int index);

    public Value newVariable (String name, Class type);

    /**
     * The result type of arithmetic follows from both operand types and the operation.
     */
    public Value add (Value val1, Value val2);

    public Value subtract (Value val1, Value val2);

    public Value multiply (Value val1, Value val2);

    public Value divide (Value val1, Value val2);

    public Value mod (Value val1, Value val2);

    /**
     * The unary operations take a single value.
     */
    public Value sqrt (Value val);

    public Value abs (Value val);

    /**
     * An aggregate; the argument is null if it takes none.
     */
    public Value newAggregate (AggregateListener listener, Value arg);

    /**
     * A filter listener call; the target and arguments may be null.
     */
    public Value newExtension (FilterListener listener, Value target,
        Value args);

    /**
     * Add a value to a list of arguments, making an {@link Args}.
     */
    public Value newArgumentList (Value args, Value val);
}
