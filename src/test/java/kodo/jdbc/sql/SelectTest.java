package kodo.jdbc.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;

import org.junit.Test;

public class SelectTest {

    private final Table _a = new Table("A", null);
    private final Table _b = new Table("B", null);
    private final Column _aName = _a.addColumn("NAME");
    private final Column _bName = _b.addColumn("NAME");
    private final ForeignKey _fk = _a.addForeignKey("A_B");

    /**
     * A.B_ID references B.ID; every join in these tests follows this key.
     */
    public SelectTest() {
        _fk.join(_a.addColumn("B_ID"), _b.addColumn("ID"));
    }

    /**
     * Each select gets its own configuration, so the SQL is decided by the dictionary under test.
     */
    private Select newSelect(DBDictionary dict) {
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        conf.setDBDictionary(dict);
        return new Select(conf);
    }

    @Test
    public void testJoinsGetAliasesByPath() {
        Select sel = newSelect(new HSQLDictionary());
        sel.select(_aName);
        // Joins are aliased by path name. Reusing this joins object makes the select and the ORDER
        // BY share t1, while path "c" over the same key gets its own alias, t2.
        Joins joins = sel.newJoins().joinRelation("b", _fk, false, false);
        sel.select(_bName, joins);
        sel.orderBy(_bName, false, joins);
        // outer turns this join into the LEFT OUTER JOIN of the expected SQL.
        sel.select(_bName, sel.outer(sel.newJoins().joinRelation("c", _fk,
            false, false)));
        assertEquals("SELECT t0.NAME, t1.NAME, t2.NAME FROM A t0"
            + " INNER JOIN B t1 ON t0.B_ID = t1.ID"
            + " LEFT OUTER JOIN B t2 ON t0.B_ID = t2.ID ORDER BY t1.NAME DESC",
            sel.toSelect().getSQL());
        // Only A is counted as selected; B is reached only through joins.
        assertTrue(sel.isSelected(_a));
        assertFalse(sel.isSelected(_b));
        assertTrue(sel.hasJoin(false));
    }

    @Test
    public void testRangePerDictionary() {
        DBDictionary[] dicts = { new HSQLDictionary(),
            new PostgresDictionary(), new MySQLDictionary(),
            new DerbyDictionary() };
        // A range of 5 to 15 means skip 5 rows and take 10. Each dictionary writes this its own
        // way, and the Derby SQL carries no range at all.
        String[] sqls = { "SELECT LIMIT 5 10 t0.NAME FROM A t0",
            "SELECT t0.NAME FROM A t0 LIMIT 10 OFFSET 5",
            "SELECT t0.NAME FROM A t0 LIMIT 5, 10",
            "SELECT t0.NAME FROM A t0" };
        for (int i = 0; i < dicts.length; i++) {
            Select sel = newSelect(dicts[i]);
            sel.select(_aName);
            sel.setRange(5, 15);
            assertEquals(sqls[i], sel.toSelect().getSQL());
        }
    }

    @Test
    public void testWhereAndDistinct() {
        Select sel = newSelect(new HSQLDictionary());
        sel.setDistinct(true);
        sel.select(_aName);
        // getColumnAlias yields t0.NAME. In the output the where clause is wrapped in parentheses
        // and its parameter moves into the select's buffer.
        SQLBuffer where = new SQLBuffer(new HSQLDictionary());
        where.append(sel.getColumnAlias(_aName)).append(" = ").
            appendValue("x");
        sel.where(where);
        SQLBuffer sql = sel.toSelect();
        assertEquals("SELECT DISTINCT t0.NAME FROM A t0 WHERE (t0.NAME = ?)",
            sql.getSQL());
        assertEquals("x", sql.getParameters().get(0));
    }
}
