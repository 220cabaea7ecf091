package kodo.jdbc.sql;

import kodo.jdbc.schema.ForeignKey;

/**
 * A path of joins from the tables of a select. Tables reached through a
 * relation get aliases of their own, so the same table can take part in a
 * select several times. The join methods change this instance and return
 * it.
 *
 * @nojavadoc
 */
public interface Joins {

    /**
     * Give the tables of the next join a path of their own, as for the
     * elements of a to-many relation.
     */
    public Joins setVariable(String var);

    /**
     * Join along the foreign key within the same object, from its table
     * to the primary key table, or back if <code>inverse</code>.
     */
    public Joins join(ForeignKey fk, boolean inverse, boolean toMany);

    /**
     * Like {@link #join}, with an outer join.
     */
    public Joins outerJoin(ForeignKey fk, boolean inverse, boolean toMany);

    /**
     * Join along the foreign key to the related object of the named field.
     */
    public Joins joinRelation(String name, ForeignKey fk, boolean inverse,
        boolean toMany);

    /**
     * Like {@link #joinRelation}, with an outer join.
     */
    public Joins outerJoinRelation(String name, ForeignKey fk,
        boolean inverse, boolean toMany);
}
