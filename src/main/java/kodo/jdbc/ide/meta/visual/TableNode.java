/*
 * Tracks a named table as a Reference in a ReferenceNames registry and owns a separate registry
 * for its columns. clear empties both the table's referant list and its columns, and getGroup
 * always reports "table".
 */
package kodo.jdbc.ide.meta.visual;

public class TableNode
    extends ReferenceNames.Reference
    implements Grouped {
    private Columns _cols = new Columns();

    public TableNode(ReferenceNames owner, String name) {
        super(owner, name);
    }

    public void clear() {
        super.clear();
        _cols.clear();
    }

    public ReferenceNames getColumns() {
        return _cols;
    }

    public Object getGroup() {
        return "table";
    }

    public class Columns
        extends ReferenceNames {
        /**
         * Overriding this makes reference() on the column registry create Column entries.
         */
        protected Reference newReference(String name) {
            return new Column(this, name);
        }

        public class Column
            extends Reference {
            public Column(ReferenceNames owner, String name) {
                super(owner, name);
            }
        }
    }
}
