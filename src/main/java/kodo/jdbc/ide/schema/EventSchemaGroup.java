/*
 * Extends the schema group so that each successful add or remove of a schema, table, column or
 * foreign key is reported to every registered SchemaChangeListener. The group overrides the
 * newSchema and newTable factories to return EventSchema and EventTable instances, and each of
 * those holds a back reference to the group and reads its listener set. Every add and remove
 * override calls the superclass first and notifies only on a non-null or true result, then returns
 * that same value. Listeners live in a HashSet, so a listener registered twice is called once, and
 * the order of calls is unspecified.
 */
package kodo.jdbc.ide.schema;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

/**
 * A schema group that informs listeners about additions and removals of elements.
 */
public class EventSchemaGroup
    extends SchemaGroup
{
    /**
     * Listener set shared by the group and all schemas and tables built through it. The set is
     * iterated directly during notification, so a listener must not add or remove listeners from
     * inside a callback, or the HashSet iterator fails with ConcurrentModificationException.
     */
    private Collection _listeners = new HashSet ();

    /**
     * Remove the given schema listener from this group.
     */
    public void removeSchemaListener (SchemaChangeListener listener)
    {
        _listeners.remove (listener);
    }

    /**
     * Add the given schema listener to this group.
     */
    public void addSchemaListener (SchemaChangeListener listener)
    {
        _listeners.add (listener);
    }

    public Schema addSchema (String name)
    {
        // A null result from the superclass is handed back as is, and no listener is told.
        Schema schema = super.addSchema (name);
        if (schema == null)
            return null;

        // Listeners run only after the schema has been added, so a callback can already see it in
        // the group.
        for (Iterator i = _listeners.iterator (); i.hasNext ();)
            ((SchemaChangeListener) i.next ()).schemaAdded (schema);
        return schema;
    }

    public boolean removeSchema (Schema schema)
    {
        // A false result means nothing was removed, so listeners are skipped and false is
        // returned.
        boolean removed = super.removeSchema (schema);
        if (!removed)
            return removed;

        for (Iterator i = _listeners.iterator (); i.hasNext ();)
            ((SchemaChangeListener) i.next ()).schemaRemoved (schema);
        return removed;
    }

    protected Schema newSchema (String name)
    {
        // Schemas created by this group are EventSchema instances, so their table adds and removes
        // reach the same listener set.
        return new EventSchema (this, name);
    }

    protected Table newTable (String name, Schema s)
    {
        // Tables are created as EventTable instances carrying this group, so column and foreign
        // key changes on them are reported too.
        return new EventTable (this, name, s);
    }

    protected static class EventSchema
        extends Schema
    {
        /**
         * Kept so table events can reach the group's private listener set; the nested class is
         * allowed to read it.
         */
        private final EventSchemaGroup owner;

        EventSchema (EventSchemaGroup owner, String name)
        {
            super (name, owner);
            this.owner = owner;
        }

        public Table addTable (String name)
        {
            Table table = super.addTable (name);
            if (table == null)
                return null;

            // Same pattern as the group level: notify only after a non-null add, then return the
            // table.
            for (Iterator i = owner._listeners.iterator (); i.hasNext ();)
                ((SchemaChangeListener) i.next ()).tableAdded (table);
            return table;
        }

        public boolean removeTable (Table tab)
        {
            boolean removed = super.removeTable (tab);
            if (!removed)
                return removed;

            for (Iterator i = owner._listeners.iterator (); i.hasNext ();)
                ((SchemaChangeListener) i.next ()).tableRemoved (tab);
            return removed;
        }
    }

    private static class EventTable
        extends Table
    {
        private final EventSchemaGroup owner;

        EventTable (EventSchemaGroup owner, String name, Schema schema)
        {
            super (name, schema);
            this.owner = owner;
        }

        public Column addColumn (String name)
        {
            // A null column from the superclass ends the call without notification.
            Column col = super.addColumn (name);
            if (col == null)
                return null;

            for (Iterator i = owner._listeners.iterator (); i.hasNext ();)
                ((SchemaChangeListener) i.next ()).columnAdded (col);
            return col;
        }

        public boolean removeColumn (Column col)
        {
            boolean removed = super.removeColumn (col);
            if (!removed)
                return removed;

            for (Iterator i = owner._listeners.iterator (); i.hasNext ();)
                ((SchemaChangeListener) i.next ()).columnRemoved (col);
            return removed;
        }

        public ForeignKey addForeignKey (String name)
        {
            ForeignKey col = super.addForeignKey (name);
            if (col == null)
                return null;

            for (Iterator i = owner._listeners.iterator (); i.hasNext ();)
                ((SchemaChangeListener) i.next ()).fkAdded (col);
            return col;
        }

        public boolean removeForeignKey (ForeignKey col)
        {
            boolean removed = super.removeForeignKey (col);
            if (!removed)
                return removed;

            for (Iterator i = owner._listeners.iterator (); i.hasNext ();)
                ((SchemaChangeListener) i.next ()).fkRemoved (col);
            return removed;
        }

        /**
         * Equality is by full name against any Table, not only EventTable, so an EventTable and a
         * plain Table with the same full name compare equal.
         */
        public boolean equals(Object o)
        {
            if (o == this)
                return true;

            // hashCode is derived from the full name too, so tables equal here share a hash
            // bucket.
            if (o instanceof Table) 
                return getFullName().equals(((Table)o).getFullName());

            return false;
        }

        public int hashCode()
        {
            return getFullName().hashCode();
        }
    }
}
