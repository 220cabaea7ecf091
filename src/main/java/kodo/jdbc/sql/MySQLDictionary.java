package kodo.jdbc.sql;

import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.PrimaryKey;

/**
 * <p>Dictionary for MySQL, with InnoDB tables so that foreign keys and
 * transactions work.</p>
 *
 * @nojavadoc
 */
public class MySQLDictionary
    extends DBDictionary {

    public MySQLDictionary() {
        platform = "MySQL";
        maxTableNameLength = 64;
        maxColumnNameLength = 64;
        maxConstraintNameLength = 64;
        maxIndexNameLength = 64;
        supportsDeferredConstraints = false;
        supportsSelectStartIndex = true;
        supportsSelectEndIndex = true;
        autoIncrementClause = "AUTO_INCREMENT";
        lastGeneratedKeyQuery = "SELECT LAST_INSERT_ID()";
        // This engine clause is what gives these tables the foreign keys and transactions the
        // class relies on.
        tableType = "ENGINE = INNODB";
        // This appends to the inherited list instead of replacing it.
        reservedWords += ",DATABASE,LIMIT,LOCK,READ,WRITE";
        longVarcharTypeName = "TEXT";
        clobTypeName = "TEXT";
        longVarbinaryTypeName = "LONGBLOB";
        blobTypeName = "LONGBLOB";
        javaObjectTypeName = "LONGBLOB";
        timestampTypeName = "DATETIME";
        fixedSizeTypeNames = "TEXT,LONGBLOB";
    }

    public String[] getDropPrimaryKeySQL(PrimaryKey pk) {
        // A logical primary key has nothing in the database to drop.
        if (pk.isLogical())
            return new String[0];
        return new String[]{ "ALTER TABLE " + getFullName(pk.getTable(),
            false) + " DROP PRIMARY KEY" };
    }

    public String[] getDropForeignKeySQL(ForeignKey fk) {
        // An unnamed foreign key cannot be dropped by name. One this dictionary would not add has
        // nothing to drop.
        if (fk.getName() == null || getAddForeignKeySQL(fk).length == 0)
            return new String[0];
        return new String[]{ "ALTER TABLE " + getFullName(fk.getTable(),
            false) + " DROP FOREIGN KEY " + fk.getName() };
    }

    public String[] getDropIndexSQL(Index idx) {
        if (idx.getName() == null)
            return new String[0];
        // The statement names the table with ON as well as the index.
        return new String[]{ "DROP INDEX " + idx.getName() + " ON "
            + getFullName(idx.getTable(), false) };
    }

    /**
     * LIMIT offset, count.
     */
    protected void appendSelectRange(SQLBuffer buf, long start, long end) {
        // There is no value here that means no limit, so an unbounded end passes Long.MAX_VALUE as
        // the count. Start 10 and end 30 give " LIMIT 10, 20".
        long count = (end == Long.MAX_VALUE) ? Long.MAX_VALUE : end - start;
        buf.append(" LIMIT " + start + ", " + count);
    }
}
