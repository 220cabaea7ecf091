package kodo.jdbc.sql;

import java.util.ArrayList;
import java.util.List;

import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;

/**
 * {@link Joins} as a path of relation names, with the joins made along it.
 * A table is known in a select by its path and itself.
 */
class PathJoins
    implements Joins {

    private String _path;
    private String _var = null;
    private final List _joins = new ArrayList();

    public PathJoins(String path) {
        _path = path;
    }

    /**
     * The path of the tables this joins ends at.
     */
    public String getPath() {
        return _path;
    }

    /**
     * The {@link Join}s made, in order.
     */
    public List getJoins() {
        // This is the live list, which grows with each join.
        return _joins;
    }

    public Joins setVariable(String var) {
        _var = var;
        return this;
    }

    public Joins join(ForeignKey fk, boolean inverse, boolean toMany) {
        return add(null, fk, inverse, toMany, false);
    }

    public Joins outerJoin(ForeignKey fk, boolean inverse, boolean toMany) {
        return add(null, fk, inverse, toMany, true);
    }

    public Joins joinRelation(String name, ForeignKey fk, boolean inverse,
        boolean toMany) {
        return add(name, fk, inverse, toMany, false);
    }

    public Joins outerJoinRelation(String name, ForeignKey fk,
        boolean inverse, boolean toMany) {
        return add(name, fk, inverse, toMany, true);
    }

    /**
     * Builds the target path from the current one. With path "a", setVariable("v") and name "b",
     * the target is "a*v.b". With no variable and no name, the target equals the current path, so
     * a join within one object stays in the same path.
     */
    private Joins add(String name, ForeignKey fk, boolean inverse,
        boolean toMany, boolean outer) {
        String to = _path;
        if (_var != null)
            to = to + "*" + _var;
        if (name != null)
            to = to + "." + name;
        // A variable applies to the next join only.
        _var = null;
        // The Join records the path before it is advanced, as its from-path.
        _joins.add(new Join(_path, to, fk, inverse, toMany, outer));
        // Later joins continue from the new path.
        _path = to;
        return this;
    }

    /**
     * One join along a foreign key, from a table of one path to a table of
     * another (or the same) path.
     */
    static class Join {

        final String fromPath;
        final String toPath;
        final ForeignKey fk;
        final boolean inverse;
        final boolean toMany;
        /**
         * Not final, unlike the other fields, so outer can be changed after the join is made.
         */
        boolean outer;

        Join(String fromPath, String toPath, ForeignKey fk, boolean inverse,
            boolean toMany, boolean outer) {
            this.fromPath = fromPath;
            this.toPath = toPath;
            this.fk = fk;
            this.inverse = inverse;
            this.toMany = toMany;
            this.outer = outer;
        }

        Table getFromTable() {
            // inverse swaps which side of the foreign key is the start.
            return (inverse) ? fk.getPrimaryKeyTable() : fk.getTable();
        }

        Table getToTable() {
            return (inverse) ? fk.getTable() : fk.getPrimaryKeyTable();
        }
    }
}
