package kodo.query;

import org.apache.commons.collections.map.LinkedMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Parses JDOQL filters and values into the expressions and values of an
 * {@link ExpressionFactory}. The string methods startsWith, endsWith,
 * matches, toLowerCase and toUpperCase and the aggregates count and avg
 * are built in; other method and function names are looked up as the
 * query's filter and aggregate listeners.
 */
public class FilterParser
{
    private static final Localizer _loc = Localizer.forPackage
        (FilterParser.class);

    private static final FilterListener[] _listeners = new FilterListener[]{
        new StartsWith (), new EndsWith (), new Matches (),
        new ToLowerCase (), new ToUpperCase () };
    private static final AggregateListener[] _aggregates =
        new AggregateListener[]{ new Count (), new Average () };

    private static final int EOF = 0;
    private static final int IDENT = 1;
    private static final int NUMBER = 2;
    private static final int STRING = 3;
    private static final int PARAM = 4;
    private static final int OP = 5;

    private static final int EQ = 0;
    private static final int NE = 1;
    private static final int LT = 2;
    private static final int GT = 3;
    private static final int LE = 4;
    private static final int GE = 5;

    private final ExpressionFactory _factory;
    private final Resolver _resolver;
    private final ClassMetaData _meta;

    private boolean _quotedNumbers = false;
    private boolean _results = false;
    private boolean _aggregate = false;
    private final List _accessPath = new ArrayList ();
    private final LinkedMap _implicitParams = new LinkedMap ();
    private final Map _implicitVars = new HashMap ();
    private final Map _params = new HashMap ();
    private final Map _vars = new HashMap ();
    private final Set _bound = new HashSet ();
    private final Map _fields = new IdentityHashMap ();

    // the clause being parsed
    private String _str = null;
    private List _tokens = null;
    private int _idx = 0;

    public FilterParser (ExpressionFactory factory, Resolver resolver,
        ClassMetaData meta)
    {
        _factory = factory;
        _resolver = resolver;
        _meta = meta;
        // The candidate is always first on the access path.
        addAccessPath (meta);
    }

    /**
     * The compatibility rule for quoted numbers: with "3.1", a quoted
     * number compared to a numeric value is read as a number.
     */
    public void setCompatibility (String compat)
    {
        // Any other value, including null, turns the conversion off.
        _quotedNumbers = "3.1".equals (compat);
    }

    /**
     * Parse a filter; an empty filter is always true.
     */
    public Expression parseExpression (String filter)
    {
        // A null or blank filter yields the empty expression without tokenizing.
        if (filter == null || filter.trim ().length () == 0)
            return _factory.emptyExpression ();
        tokenize (filter);
        Expression exp = toExpression (parseOr ());
        // Tokens left over after a complete expression are an error, not ignored.
        expectEnd ();
        return exp;
    }

    /**
     * Parse each of the given values; aggregates in result values make
     * the query an aggregate query.
     */
    public Value[] parseValues (String[] clauses, boolean results)
    {
        Value[] vals = new Value[clauses.length];
        _results = results;
        try
        {
            for (int i = 0; i < vals.length; i++)
            {
                tokenize (clauses[i]);
                vals[i] = toValue (parseOr ());
                expectEnd ();
            }
        }
        finally
        {
            // Reset even when a clause fails, so aggregates in a later filter do not set the
            // aggregate flag.
            _results = false;
        }
        return vals;
    }

    /**
     * The metadata of the candidate and of every type reached.
     */
    public ClassMetaData[] getAccessPathMetaDatas ()
    {
        return (ClassMetaData[]) _accessPath.toArray
            (new ClassMetaData[_accessPath.size ()]);
    }

    public boolean isAggregate ()
    {
        return _aggregate;
    }

    /**
     * The undeclared parameters, by name, with their types, in the order
     * of their positions.
     */
    public LinkedMap numberImplicitParameters ()
    {
        // Returns the parser's own map, which later parsing keeps filling.
        return _implicitParams;
    }

    /**
     * The undeclared variables, by name, with their types.
     */
    public Map getImplicitVariables ()
    {
        Map vars = new HashMap ();
        Map.Entry entry;
        for (Iterator itr = _implicitVars.entrySet ().iterator ();
            itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            // Types are read at call time, so element types that contains binding gave to
            // variables are included.
            vars.put (entry.getKey (), ((Value) entry.getValue ()).getType ());
        }
        return vars;
    }

    ////////////
    // Parsing
    ////////////

    private Object parseOr ()
    {
        Object o = parseAnd ();
        // The doubled and single forms of the operator have the same meaning.
        while (accept ("||") || accept ("|"))
            o = _factory.or (toExpression (o), toExpression (parseAnd ()));
        return o;
    }

    private Object parseAnd ()
    {
        Object o = parseEquality ();
        while (accept ("&&") || accept ("&"))
            o = _factory.and (toExpression (o),
                toExpression (parseEquality ()));
        return o;
    }

    private Object parseEquality ()
    {
        Object o = parseRelational ();
        while (true)
        {
            if (accept ("=="))
                o = compare (o, parseRelational (), EQ);
            else if (accept ("!="))
                o = compare (o, parseRelational (), NE);
            else
                return o;
        }
    }

    private Object parseRelational ()
    {
        Object o = parseAdditive ();
        while (true)
        {
            // The tokenizer emits <= and >= as single tokens, and accept compares the whole token
            // text. Testing < first therefore does not consume <=.
            if (accept ("<"))
                o = compare (o, parseAdditive (), LT);
            else if (accept (">"))
                o = compare (o, parseAdditive (), GT);
            else if (accept ("<="))
                o = compare (o, parseAdditive (), LE);
            else if (accept (">="))
                o = compare (o, parseAdditive (), GE);
            else if (token (_idx).is (IDENT, "instanceof"))
            {
                _idx++;
                o = _factory.isInstance (toValue (o), parseClass ());
            }
            else
                return o;
        }
    }

    private Object parseAdditive ()
    {
        Object o = parseMultiplicative ();
        while (true)
        {
            if (accept ("+"))
                o = _factory.add (toValue (o),
                    toValue (parseMultiplicative ()));
            else if (accept ("-"))
                o = _factory.subtract (toValue (o),
                    toValue (parseMultiplicative ()));
            else
                return o;
        }
    }

    private Object parseMultiplicative ()
    {
        Object o = parseUnary ();
        while (true)
        {
            if (accept ("*"))
                o = _factory.multiply (toValue (o), toValue (parseUnary ()));
            else if (accept ("/"))
                o = _factory.divide (toValue (o), toValue (parseUnary ()));
            else if (accept ("%"))
                o = _factory.mod (toValue (o), toValue (parseUnary ()));
            else
                return o;
        }
    }

    private Object parseUnary ()
    {
        if (accept ("!"))
            return _factory.not (toExpression (parseUnary ()));
        if (accept ("-"))
        {
            Value val = toValue (parseUnary ());
            // A negated numeric constant is rewritten instead of wrapped. -5 becomes Long -5, and
            // a Float or BigDecimal becomes a Double.
            if (val instanceof Constant
                && ((Constant) val).getValue () instanceof Number)
            {
                Number n = (Number) ((Constant) val).getValue ();
                ((Constant) val).setValue ((n instanceof Double
                    || n instanceof Float
                    || n instanceof java.math.BigDecimal)
                    ? (Number) new Double (-n.doubleValue ())
                    : new Long (-n.longValue ()));
                return val;
            }
            // Any other operand is negated by multiplying it by the constant -1.
            return _factory.multiply (_factory.newConstant (new Long (-1),
                Constant.TYPE_NUMBER), val);
        }
        if (token (_idx).is (OP, "(") && isCast ())
        {
            _idx++;
            Class cls = parseClass ();
            expect (")");
            Value val = toValue (parseUnary ());
            // The operand takes the cast class and its metadata, so field traversals after the
            // cast resolve against that class.
            val.castTo (cls);
            val.setMetaData (getMetaData (cls));
            addAccessPath (val.getMetaData ());
            return val;
        }
        return parsePrimary ();
    }

    /**
     * Whether a parenthesis opens a cast: a class name in parentheses,
     * followed by a value.
     */
    private boolean isCast ()
    {
        StringBuffer name = new StringBuffer ();
        int i = _idx + 1;
        // The first segment must not also be a name in scope, so (field) or (this) followed by a
        // value stays a parenthesized expression.
        if (token (i).kind != IDENT || isName (token (i).text))
            return false;
        while (true)
        {
            if (token (i).kind != IDENT)
                return false;
            name.append (token (i++).text);
            if (token (i).is (OP, ")"))
                break;
            if (!token (i++).is (OP, "."))
                return false;
            name.append ('.');
        }
        // i is at the closing parenthesis. A cast needs a name, a parameter or a parenthesis after
        // it, so (Foo) - 1 parses as a subtraction.
        Token next = token (i + 1);
        return (next.kind == IDENT || next.kind == PARAM
            || next.is (OP, "(")) && toClass (name.toString ()) != null;
    }

    private Object parsePrimary ()
    {
        Token t = token (_idx++);
        switch (t.kind)
        {
            case NUMBER:
                return _factory.newConstant (t.value, Constant.TYPE_NUMBER);
            case STRING:
                // The token text holds the quote character, and single quotes give their own
                // constant type.
                return _factory.newConstant (t.value, ("'".equals (t.text))
                    ? Constant.TYPE_SINGLE_QUOTED_STRING
                    : Constant.TYPE_STRING);
            case PARAM:
                return parsePostfix (getParameter (t.text));
            case IDENT:
                return parsePostfix (parseIdentifier (t.text));
            case OP:
                if ("(".equals (t.text))
                {
                    Object o = parseOr ();
                    expect (")");
                    return parsePostfix (o);
                }
            // An operator other than an opening parenthesis falls through to the error.
            default:
                throw error ("unexpected", t);
        }
    }

    private Object parseIdentifier (String name)
    {
        if ("true".equals (name) || "false".equals (name))
            return _factory.newConstant (Boolean.valueOf (name),
                Constant.TYPE_BOOLEAN);
        if ("null".equals (name))
            return _factory.newConstant (null, Constant.TYPE_UNKNOWN);
        if ("this".equals (name))
        {
            Path path = _factory.newPath ();
            path.setMetaData (_meta);
            return path;
        }
        // A name followed by a parenthesis is always a function call. This is checked before
        // variables, parameters and fields.
        if (token (_idx).is (OP, "("))
            return parseFunction (name);
        // Declared variables shadow declared parameters, and both shadow fields of the candidate.
        // A name that matches none of them and is no class becomes an implicit variable of type
        // Object.
        if (_resolver.isDeclaredVariable (name))
            return getVariable (name);
        if (_resolver.isDeclaredParameter (name))
            return getParameter (name);
        if (_meta != null && _meta.getField (name) != null)
        {
            Path path = _factory.newPath ();
            path.setMetaData (_meta);
            return traverse (path, name);
        }
        Object o = parseStatic (name);
        return (o != null) ? o : getVariable (name);
    }

    /**
     * Parse a static member of a class: a constant field, or Math.sqrt
     * and Math.abs. Return null if the name is not a class name.
     */
    private Object parseStatic (String name)
    {
        int start = _idx;
        Class cls;
        // Grows a dotted name one segment at a time until a prefix names a class. For
        // java.lang.Math.sqrt(x) the names tried are java, java.lang and java.lang.Math, and sqrt
        // is then the member.
        while (token (_idx).is (OP, ".") && token (_idx + 1).kind == IDENT)
        {
            cls = toClass (name);
            String member = token (_idx + 1).text;
            _idx += 2;
            if (cls == null)
            {
                name = name + "." + member;
                continue;
            }

            if (accept ("("))
            {
                List args = parseArgs ();
                if (cls == Math.class && args.size () == 1)
                {
                    if ("sqrt".equals (member))
                        return _factory.sqrt (toValue (args.get (0)));
                    if ("abs".equals (member))
                        return _factory.abs (toValue (args.get (0)));
                }
                // The arguments are parsed before this check. Any class call other than Math.sqrt
                // or Math.abs with one argument fails after its arguments are read.
                throw error ("unknown-method", member);
            }
            try
            {
                Field field = cls.getField (member);
                // Reads a static field. A missing, inaccessible or instance field raises an
                // exception here, which is reported as no-field.
                return newConstant (field.get (null));
            }
            catch (Exception e)
            {
                throw error ("no-field", member);
            }
        }
        // No prefix named a class, so the consumed tokens are put back. The caller then reads the
        // name as a variable, and parsePostfix takes the dotted parts as field accesses.
        _idx = start;
        return null;
    }

    private Value newConstant (Object val)
    {
        Object ctype = Constant.TYPE_UNKNOWN;
        if (val instanceof Number)
            ctype = Constant.TYPE_NUMBER;
        else if (val instanceof String)
            ctype = Constant.TYPE_STRING;
        else if (val instanceof Boolean)
            ctype = Constant.TYPE_BOOLEAN;
        return _factory.newConstant (val, ctype);
    }

    /**
     * A function call without target: an aggregate, sqrt, abs, or a
     * filter listener.
     */
    private Object parseFunction (String name)
    {
        expect ("(");
        List args = parseArgs ();
        // Aggregates are looked up before sqrt, abs and filter listeners. An aggregate called with
        // no arguments, as in count(), gets a null argument. Only aggregates inside result values
        // mark the query as aggregate.
        AggregateListener agg = getAggregateListener (name);
        if (agg != null)
        {
            if (_results)
                _aggregate = true;
            return _factory.newAggregate (agg, (args.isEmpty ()) ? null
                : toValue (args.get (0)));
        }
        if (args.size () == 1 && "sqrt".equals (name))
            return _factory.sqrt (toValue (args.get (0)));
        if (args.size () == 1 && "abs".equals (name))
            return _factory.abs (toValue (args.get (0)));

        FilterListener listen = getFilterListener (name);
        if (listen == null)
            throw error ("unknown-method", name);
        return _factory.newExtension (listen, null, toArgs (args));
    }

    /**
     * Parse the arguments of a call, after its opening parenthesis.
     */
    private List parseArgs ()
    {
        List args = new ArrayList (3);
        if (accept (")"))
            return args;
        do
            args.add (parseOr ());
        while (accept (","));
        expect (")");
        return args;
    }

    private Value toArgs (List args)
    {
        if (args.isEmpty ())
            return null;
        Value val = toValue (args.get (0));
        // Several arguments fold left into nested lists: (a, b, c) becomes list(list(a, b), c).
        for (int i = 1; i < args.size (); i++)
            val = _factory.newArgumentList (val, toValue (args.get (i)));
        return val;
    }

    /**
     * Parse field accesses and method calls that follow a value.
     */
    private Object parsePostfix (Object o)
    {
        while (accept ("."))
        {
            Token t = token (_idx++);
            if (t.kind != IDENT)
                throw error ("unexpected", t);
            if (accept ("("))
                o = parseMethod (toValue (o), t.text, parseArgs ());
            else
                o = traverse (toValue (o), t.text);
        }
        return o;
    }

    private Object parseMethod (Value target, String name, List args)
    {
        if (args.size () == 1)
        {
            Value arg = toValue (args.get (0));
            if ("contains".equals (name))
            {
                // Only the first contains on a variable binds it to the collection's elements.
                // Later contains tests on the same variable become plain membership tests.
                if (arg.isVariable () && !_bound.contains (arg))
                    return bind (target, arg);
                return _factory.contains (target, arg);
            }
            if ("containsKey".equals (name))
                return _factory.containsKey (target, arg);
            if ("containsValue".equals (name))
                return _factory.containsValue (target, arg);
        }
        if (args.isEmpty () && "isEmpty".equals (name))
            return _factory.isEmpty (target);

        FilterListener listen = getFilterListener (name);
        if (listen == null)
            throw error ("unknown-method", name);
        return _factory.newExtension (listen, target, toArgs (args));
    }

    /**
     * Bind a variable to the elements of a collection, taking the element
     * type of the collection field if the variable has no type of its own.
     */
    private Expression bind (Value coll, Value var)
    {
        _bound.add (var);
        // _fields is keyed by identity, so only the Path object built by traverse finds its field.
        // A collection reached any other way binds without an element type.
        FieldMetaData field = (FieldMetaData) _fields.get (coll);
        if (field != null)
        {
            // The element type is applied only to a variable still typed Object, so a declared
            // type is kept.
            if (var.getType () == Object.class
                && field.getElementType () != null)
                var.castTo (field.getElementType ());
            if (var.getMetaData () == null)
                var.setMetaData (field.getElementTypeMetaData ());
            addAccessPath (var.getMetaData ());
        }
        return _factory.bindVariable (var, coll);
    }

    private Value traverse (Value val, String name)
    {
        ClassMetaData meta = val.getMetaData ();
        FieldMetaData field = (meta == null) ? null : meta.getField (name);
        if (field == null)
            throw error ("no-field", name);

        // An existing Path is extended rather than wrapped, so this.a.b builds one path with two
        // steps. The field recorded for that path is the last one traversed.
        Path path = (val instanceof Path) ? (Path) val
            : _factory.newPath (val);
        path.get (field);
        path.setMetaData (field.getTypeMetaData ());
        addAccessPath (field.getTypeMetaData ());
        _fields.put (path, field);
        return path;
    }

    private Expression compare (Object o1, Object o2, int op)
    {
        Value val1 = toValue (o1);
        Value val2 = toValue (o2);
        // Either side may be converted, so both "5" == num and num == "5" compare 5 as a number.
        if (_quotedNumbers)
        {
            toNumber (val1, val2);
            toNumber (val2, val1);
        }

        switch (op)
        {
            case EQ:
                return _factory.equal (val1, val2);
            case NE:
                return _factory.notEqual (val1, val2);
            case LT:
                return _factory.lessThan (val1, val2);
            case GT:
                return _factory.greaterThan (val1, val2);
            case LE:
                return _factory.lessThanEqual (val1, val2);
            default:
                return _factory.greaterThanEqual (val1, val2);
        }
    }

    /**
     * Read a quoted number compared to a numeric value as a number.
     */
    private void toNumber (Value val, Value other)
    {
        if (!(val instanceof Constant)
            || !(((Constant) val).getValue () instanceof String)
            || !Filters.isNumeric (other.getType ()))
            return;
        String str = (String) ((Constant) val).getValue ();
        // "7" becomes Long 7 and "3.5" becomes Double 3.5. Text that does not parse stays a
        // string.
        try
        {
            ((Constant) val).setValue ((str.indexOf ('.') == -1)
                ? (Object) Long.valueOf (str) : Double.valueOf (str));
        }
        catch (NumberFormatException nfe)
        {
        }
    }

    private Class parseClass ()
    {
        Token t = token (_idx++);
        if (t.kind != IDENT)
            throw error ("unexpected", t);
        String name = t.text;
        while (token (_idx).is (OP, ".") && token (_idx + 1).kind == IDENT)
        {
            name = name + "." + token (_idx + 1).text;
            _idx += 2;
        }
        Class cls = toClass (name);
        if (cls == null)
            throw error ("no-class", name);
        return cls;
    }

    ///////////////////////////
    // Names and their values
    ///////////////////////////

    private boolean isName (String name)
    {
        return "this".equals (name) || _resolver.isDeclaredVariable (name)
            || _resolver.isDeclaredParameter (name)
            || (_meta != null && _meta.getField (name) != null);
    }

    private Class toClass (String name)
    {
        return _resolver.toClass (name);
    }

    private Value getParameter (String name)
    {
        // Each parameter name maps to one Value across every clause this parser reads, so repeated
        // uses share one type and one index.
        Value param = (Value) _params.get (name);
        if (param != null)
            return param;

        int idx = _resolver.getDeclaredParameterIndex (name);
        Class type;
        if (idx != -1)
            type = _resolver.getDeclaredParameterClass (name);
        else
        {
            // Undeclared parameters are numbered from zero by first appearance and typed Object.
            // In :a > :b, a is 0 and b is 1.
            idx = _implicitParams.size ();
            type = Object.class;
            _implicitParams.put (name, type);
        }
        param = _factory.newParameter (name, type, idx);
        param.setMetaData (getMetaData (type));
        addAccessPath (param.getMetaData ());
        _params.put (name, param);
        return param;
    }

    private Value getVariable (String name)
    {
        // Variables are cached by name in the same way across filter and result clauses.
        // Undeclared ones are also recorded as implicit.
        Value var = (Value) _vars.get (name);
        if (var != null)
            return var;

        boolean declared = _resolver.isDeclaredVariable (name);
        Class type = (declared) ? _resolver.getDeclaredVariableClass (name)
            : Object.class;
        var = _factory.newVariable (name, type);
        var.setMetaData (getMetaData (type));
        addAccessPath (var.getMetaData ());
        _vars.put (name, var);
        if (!declared)
            _implicitVars.put (name, var);
        return var;
    }

    private FilterListener getFilterListener (String tag)
    {
        // A listener from the resolver takes precedence over a built-in one with the same tag.
        FilterListener listen = _resolver.getFilterListener (tag);
        for (int i = 0; listen == null && i < _listeners.length; i++)
            if (_listeners[i].getTag ().equals (tag))
                listen = _listeners[i];
        return listen;
    }

    private AggregateListener getAggregateListener (String tag)
    {
        AggregateListener listen = _resolver.getAggregateListener (tag);
        // Resolver aggregates likewise take precedence over the built-in count and avg.
        for (int i = 0; listen == null && i < _aggregates.length; i++)
            if (_aggregates[i].getTag ().equals (tag))
                listen = _aggregates[i];
        return listen;
    }

    /**
     * The metadata of a persistent type, or null.
     */
    private ClassMetaData getMetaData (Class type)
    {
        JDOConfiguration conf = _resolver.getConfiguration ();
        // Primitives, arrays, java.* types and a missing configuration have no metadata.
        if (conf == null || type == null || type.isPrimitive ()
            || type.isArray () || type.getName ().startsWith ("java."))
            return null;
        return conf.getMetaDataRepository ().getMetaData (type,
            type.getClassLoader (), false);
    }

    private void addAccessPath (ClassMetaData meta)
    {
        // Keeps the order in which types are first reached, without duplicates.
        if (meta != null && !_accessPath.contains (meta))
            _accessPath.add (meta);
    }

    private Value toValue (Object o)
    {
        if (o instanceof Value)
            return (Value) o;
        // The message carries the whole clause, since the offending part need not be a single
        // token.
        throw error ("not-value", _str);
    }

    private Expression toExpression (Object o)
    {
        if (o instanceof Expression)
            return (Expression) o;
        Value val = toValue (o);
        Class type = Filters.wrap (val.getType ());
        // A value serves as a condition only if its type is boolean, Boolean, Object or unknown. A
        // numeric field on its own is rejected.
        if (type != null && type != Boolean.class && type != Object.class)
            throw error ("not-boolean", type.getName ());
        return _factory.asExpression (val);
    }

    ////////////
    // Tokens
    ////////////

    private boolean accept (String op)
    {
        if (!token (_idx).is (OP, op))
            return false;
        _idx++;
        return true;
    }

    private void expect (String op)
    {
        if (!accept (op))
            throw error ("expected", op);
    }

    private void expectEnd ()
    {
        if (token (_idx).kind != EOF)
            throw error ("unexpected", token (_idx));
    }

    private Token token (int idx)
    {
        // Indexes past the end return the last token, which is always EOF because both tokenize
        // and tokenError end the list with one. Lookahead such as token (_idx + 1) therefore never
        // runs off the list.
        return (Token) _tokens.get (Math.min (idx, _tokens.size () - 1));
    }

    private UserException error (String key, Object arg)
    {
        int pos = (_tokens.isEmpty ()) ? 0 : token (_idx).pos;
        return new UserException (_loc.get ("parse-error", _str,
            new Integer (pos), _loc.get (key, arg)));
    }

    private UserException tokenError (String key, Object arg, int pos)
    {
        // The EOF added here lets error report the position of the bad character through token
        // (_idx), even though tokenizing stopped partway.
        _tokens.add (new Token (EOF, "", null, pos));
        _idx = _tokens.size () - 1;
        return error (key, arg);
    }

    private void tokenize (String str)
    {
        _str = str;
        _tokens = new ArrayList ();
        _idx = 0;
        int len = str.length ();
        int i = 0;
        int start;
        char c;
        while (true)
        {
            while (i < len && Character.isWhitespace (str.charAt (i)))
                i++;
            if (i >= len)
                break;

            start = i;
            c = str.charAt (i);
            if (Character.isJavaIdentifierStart (c))
            {
                while (i < len && Character.isJavaIdentifierPart
                    (str.charAt (i)))
                    i++;
                _tokens.add (new Token (IDENT, str.substring (start, i),
                    null, start));
            }
            else if (Character.isDigit (c))
                i = tokenizeNumber (str, i);
            else if (c == '"' || c == '\'')
            {
                StringBuffer buf = new StringBuffer ();
                for (i++; i < len && str.charAt (i) != c; i++)
                {
                    // A backslash makes the next character literal: 'a\'b' reads as a'b and \n
                    // reads as n. A backslash before the closing quote escapes it, which leaves
                    // the string unterminated.
                    if (str.charAt (i) == '\\' && i + 1 < len)
                        i++;
                    buf.append (str.charAt (i));
                }
                if (i >= len)
                    throw tokenError ("unterminated", str.substring (start),
                        start);
                i++;
                _tokens.add (new Token (STRING, String.valueOf (c),
                    buf.toString (), start));
            }
            else if (c == ':' && i + 1 < len
                && Character.isJavaIdentifierStart (str.charAt (i + 1)))
            {
                // A colon that is not followed by an identifier start is no parameter. It falls to
                // the operator branch and fails as an unexpected character.
                for (i++; i < len && Character.isJavaIdentifierPart
                    (str.charAt (i)); i++);
                _tokens.add (new Token (PARAM, str.substring (start + 1, i),
                    null, start));
            }
            else
            {
                // Two-character operators are tried first. A lone = is not an operator, so a = b
                // is rejected.
                String op = (i + 1 < len) ? str.substring (i, i + 2) : "";
                if (!"==".equals (op) && !"!=".equals (op)
                    && !"<=".equals (op) && !">=".equals (op)
                    && !"&&".equals (op) && !"||".equals (op))
                {
                    op = String.valueOf (c);
                    if ("<>!+-*/%().,&|".indexOf (c) == -1)
                        throw tokenError ("unexpected-char", op, start);
                }
                i += op.length ();
                _tokens.add (new Token (OP, op, null, start));
            }
        }
        // Every token list ends with EOF, which token and expectEnd rely on.
        _tokens.add (new Token (EOF, "", null, len));
    }

    private int tokenizeNumber (String str, int start)
    {
        int len = str.length ();
        int i = start;
        // Digits and dots are taken together, so 1.2.3 reaches Double.valueOf and fails as
        // bad-number. A number cannot start with a dot.
        while (i < len && (Character.isDigit (str.charAt (i))
            || str.charAt (i) == '.'))
            i++;
        if (i < len && (str.charAt (i) == 'e' || str.charAt (i) == 'E'))
        {
            i++;
            if (i < len && (str.charAt (i) == '-' || str.charAt (i) == '+'))
                i++;
            while (i < len && Character.isDigit (str.charAt (i)))
                i++;
        }
        String num = str.substring (start, i);
        // A trailing l, f or d in either case picks the type and is consumed. 10L is Long 10, 5f
        // is Double 5.0 and 1e3 is Double 1000.0, while 1.5L fails as bad-number.
        char suffix = (i < len) ? Character.toLowerCase (str.charAt (i)) : 0;
        Object val;
        try
        {
            if (suffix == 'l')
                val = Long.valueOf (num);
            else if (suffix == 'f' || suffix == 'd'
                || num.indexOf ('.') != -1 || num.indexOf ('e') != -1
                || num.indexOf ('E') != -1)
                val = Double.valueOf (num);
            else
                val = Long.valueOf (num);
        }
        catch (NumberFormatException nfe)
        {
            throw tokenError ("bad-number", num, start);
        }
        if (suffix == 'l' || suffix == 'f' || suffix == 'd')
            i++;
        _tokens.add (new Token (NUMBER, num, val, start));
        return i;
    }

    /**
     * A token of a clause.
     */
    private static class Token
    {
        public final int kind;
        public final String text;
        public final Object value;
        public final int pos;

        public Token (int kind, String text, Object value, int pos)
        {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }

        public boolean is (int kind, String text)
        {
            return this.kind == kind && this.text.equals (text);
        }

        public String toString ()
        {
            return (kind == EOF) ? "<end>" : text;
        }
    }
}
