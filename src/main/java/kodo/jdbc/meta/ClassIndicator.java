package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.util.UserException;

/**
 * Base class for class indicators, which tell the class of the instance
 * in a row of a class hierarchy.
 */
public abstract class ClassIndicator
    extends Indicator {

    /**
     * Built-in indicators, used here only to turn short type names into class names.
     */
    private static final ClassIndicator[] _inds = new ClassIndicator[]{
        new InClassNameClassIndicator(), new MetaDataValueClassIndicator(),
    };

    /**
     * A new indicator of the given short type name or class name, or null
     * for none.
     */
    public static ClassIndicator newInstance(String type) {
        // A null or empty type means the mapping has no class indicator.
        if (type == null || type.length() == 0)
            return null;
        // A short name is replaced by the built-in class name; any other text is used as a class
        // name.
        for (int i = 0; i < _inds.length; i++)
            if (_inds[i].getMappingType().equals(type))
                type = _inds[i].getClass().getName();
        try {
            // Loaded and initialized through this class's loader; the class needs a public
            // no-argument constructor.
            return (ClassIndicator) Class.forName(type, true,
                ClassIndicator.class.getClassLoader()).newInstance();
        } catch (Exception e) {
            // Any load, instantiation or cast failure becomes a user error.
            throw new UserException(e.toString(), e);
        }
    }

    /**
     * The class of the instance in the current row of the result, which
     * holds an instance of the given mapping or of a subclass.
     */
    public abstract Class getClass(JDBCStoreManager store, ClassMapping base,
        Result res)
        throws SQLException, ClassNotFoundException;

    /**
     * The condition that limits rows to instances of the given mapping,
     * and of its subclasses if <code>subs</code>; null for no condition.
     */
    public SQLBuffer getClassConditions(JDBCStoreManager store, Select sel,
        Joins joins, ClassMapping base, boolean subs) {
        // By default there is no condition, so every row matches.
        return null;
    }

    public String toString() {
        // Requires the owner mapping; e.g. com.x.Foo gives com.x.Foo.<class-indicator>.
        return getOwnerMapping().getDescribedType().getName()
            + ".<class-indicator>";
    }
}
