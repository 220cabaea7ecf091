package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Maps a single persistent field in a class to the datastore.
 *
 */
public interface FieldMapping
    extends FieldMetaData, Mapping
{

    /**
     * Used to get the field's mapping name from field extensions.
     * @see #getFieldMappingName
     */
    public static final String FIELD_MAP =
        "jdbc-field-map-name";

    /**
     * Used to get the field's column JDBC type name from field extensions.
     * @see #getJDBCTypeCode
     */
    public static final String JDBC_TYPE =
        "jdbc-type";

    /**
     * Used to get the field's column SQL type name from field extensions.
     * @see #getSQLType
     */
    public static final String SQL_TYPE =
        "jdbc-sql-type";

    /**
     * Used to get the field's column size from field extensions.
     * @see #getSize
     */
    public static final String SIZE =
        "jdbc-size";

    /**
     * Used to get the field's element column size from field extensions.
     * @see #getElementSize
     */
    public static final String ELEMENT_SIZE =
        "jdbc-element-size";

    /**
     * Used to get the field's value column size from field extensions.
     * @see #getElementSize
     */
    public static final String VALUE_SIZE =
        "jdbc-value-size";

    /**
     * Used to get the field's key column size from field extensions.
     * @see #getKeySize
     */
    public static final String KEY_SIZE =
        "jdbc-key-size";

    /**
     * Used to get the field's column index type from field extensions.
     * @see #getIndexed
     */
    public static final String INDEXED =
        "jdbc-indexed";

    /**
     * Used to get the field's element column index type from field extensions.
     * @see #getElementIndexed
     */
    public static final String ELEMENT_INDEXED =
        "jdbc-element-indexed";

    /**
     * Used to get the field's value column index type from field extensions.
     * @see #getElementIndexed
     */
    public static final String VALUE_INDEXED =
        "jdbc-value-indexed";

    /**
     * Used to get the field's key column index type from field extensions.
     * @see #getKeyIndexed
     */
    public static final String KEY_INDEXED =
        "jdbc-key-indexed";

    /**
     * Used to get the field's relationship column index type from field
     * extensions.
     * @see #getRefIndexed
     */
    public static final String REF_INDEXED =
        "jdbc-ref-indexed";

    /**
     * Used to get the field's relationship on-delete action type
     * from field extensions.
     * @see #getDeleteAction
     */
    public static final String DELETE_ACTION =
        "jdbc-delete-action";

    /**
     * Used to get the field's element column on-delete action type
     * from field extensions.
     * @see #getElementDeleteAction
     */
    public static final String ELEMENT_DELETE_ACTION =
        "jdbc-element-delete-action";

    /**
     * Used to get the field's key on-delete action type
     * from field extensions.
     * @see #getKeyDeleteAction
     */
    public static final String KEY_DELETE_ACTION =
        "jdbc-key-delete-action";

    /**
     * Used to get the field's value column on-delete action type
     * from field extensions.
     * @see #getElementDeleteAction
     */
    public static final String VALUE_DELETE_ACTION =
        "jdbc-value-delete-action";

    /**
     * Used to get the field's relationship column on-delete action type
     * from field extensions.
     * @see #getRefDeleteAction
     */
    public static final String REF_DELETE_ACTION =
        "jdbc-ref-delete-action";

    /**
     * Used to get the field's autoincrement status
     * from field extensions.
     * @see #isAutoIncrement
     */
    public static final String AUTO_INCREMENT =
        "jdbc-auto-increment";

    /**
     * All the extension keys used by this class.
     */
    public static final String[] EXTENSION_KEYS = {
        FIELD_MAP,
        SIZE,
        ELEMENT_SIZE,
        VALUE_SIZE,
        KEY_SIZE,
        INDEXED,
        ELEMENT_INDEXED,
        VALUE_INDEXED,
        KEY_INDEXED,
        REF_INDEXED,
        DELETE_ACTION,
        ELEMENT_DELETE_ACTION,
        KEY_DELETE_ACTION,
        VALUE_DELETE_ACTION,
        REF_DELETE_ACTION,
        AUTO_INCREMENT,
        JDBC_TYPE,
        SQL_TYPE,
    };

    /**
     * The columns used by this mapping.
     */
    public Column[] getColumns();

    /**
     * The key columns used by this mapping.
     */
    public Column[] getKeyColumns();

    /**
     * Return true if the field can be selected using the given select,
     * eager mode and fetch configuration.
     */
    public boolean supportsSelect(Select sel, int eagerMode, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch);

    /**
     * Add the needed selects to eagerly fetch the data for this mapping
     * in a parallel select.
     */
    public int selectEagerParallel(Select sel, Select sub, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode);

    /**
     * Fetch eager joins.
     */
    public int selectEagerJoin(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode);

    /**
     * Return true if this mapping represents a to-many relation
     * fetched through a join.
     */
    public boolean isEagerJoinToMany();

    /**
     * Add the selects needed to select the data for this field mapping.
     */
    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode);

    /**
     * Load data from eager selects.
     */
    public void loadEagerParallel(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Result sub)
        throws SQLException;

    /**
     * Load data from eager join.
     */
    public void loadEagerJoin(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException;

    /**
     * Load data from outside results.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException;

    /**
     * Load data.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException;

    /**
     * For embedded objects, nulls out the columns for this object in
     * the given row.
     */
    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * For embedded objects, deletes the columns for this object in
     * the given row.
     */
    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * For embedded objects, return true if this object uses a custom
     * null system.
     */
    public Boolean isCustomNullEmbedded(KodoStateManager sm);

    /**
     * For embedded objects, return true if this object uses a custom
     * delete system.
     */
    public Boolean isCustomDeleteEmbedded(KodoStateManager sm);

    /**
     * For embedded objects, nulls out the columns for this object in
     * the database.
     */
    public void nullEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * For embedded objects, deletes the columns for this object in
     * the database.
     */
    public void deleteEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    /**
     * Return the datastore value for the given field value.
     */
    public Object getDataStoreValue(Object val);

    /**
     * Return the datastore value for the given key value.
     */
    public Object getKeyDataStoreValue(Object val);

    /**
     * Append to the given string buffer the condition that indicates
     * whether this mapping is empty.
     */
    public void appendIsEmpty(SQLBuffer sql, Select sel, Joins joins);

    /**
     * Append to the given string buffer the condition that indicates
     * whether this mapping is <code>null</code>.
     */
    public void appendIsNull(SQLBuffer sql, Select sel, Joins joins);

    /**
     * Append to the given string buffer the condition that indicates
     * whether this mapping is <i>not</i> <code>null</code>.
     */
    public void appendIsNotNull(SQLBuffer sql, Select sel, Joins joins);

    /**
     * Join this field with its prefix.
     */
    public Joins join(Joins joins);

    /**
     * Join the key of this field to the given prefix.
     */
    public Joins joinKey(Joins joins);

    /**
     * Join through the key relation named by this mapping.
     */
    public Joins joinKeyRelation(Joins joins);

    /**
     * Join through the relation named by this mapping and traverse to
     * the related mapping.
     */
    public Joins joinRelation(Joins joins);

    /**
     * Load this field as a projection.
     *
     * @return the value for the projection
     */
    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException;

    /**
     * Load the key value for this field as a projection.
     *
     * @return the value for the projection
     */
    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException;

    /**
     * An identifier for this field mapping.
     */
    public String getFieldMappingName();

    /**
     * An identifier for this field mapping.
     */
    public void setFieldMappingName(String name);

    /**
     * JDBC TypeCode for this field.
     */
    public int getJDBCTypeCode();

    /**
     * JDBC TypeCode for this field.
     */
    public void setJDBCTypeCode(int JDBCTypeCode);

    /**
     * The SQL type name for this field's column.
     */
    public String getSQLType();

    /**
     * The SQL type name for this field's column.
     */
    public void setSQLType(String sqlType);

    /**
     * Maximum length of this field's column.
     */
    public int getSize();

    /**
     * Maximum length of this field's column.
     */
    public void setSize(int size);

    /**
     * Maximum size for elements of this field, if it is a collection
     * or array.
     */
    public int getElementSize();

    /**
     * Maximum size for elements of this field, if it is a collection
     * or array.
     */
    public void setElementSize(int size);

    /**
     * Maximum size for keys of this map, if it is one.
     */
    public int getKeySize();

    /**
     * Maximum size for keys of this map, if it is one.
     */
    public void setKeySize(int size);

    /**
     * Whether this column is indexed.
     */
    public int getIndexed();

    /**
     * Whether this column is indexed.
     */
    public void setIndexed(int indexed);

    /**
     * Whether the elements of this column are indexed.
     */
    public int getElementIndexed();

    /**
     * Whether the elements of this column are indexed.
     */
    public void setElementIndexed(int indexed);

    /**
     * Whether the keys of this column are indexed.
     */
    public int getKeyIndexed();

    /**
     * Whether the keys of this column are indexed.
     */
    public void setKeyIndexed(int indexed);

    /**
     * Whether this relation column is indexed.
     */
    public int getRefIndexed();

    /**
     * Whether this relation column is indexed.
     */
    public void setRefIndexed(int indexed);

    /**
     * Column action to take when the parent of this field is deleted.
     */
    public int getDeleteAction();

    /**
     * Return true if the delete action should be deferred.
     */
    public boolean isDeleteActionDeferred();

    /**
     * Column action to take when the parent of this field is deleted.
     */
    public void setDeleteAction(int deleteAction, boolean defer);

    /**
     * Column action to take for the elements of this field.
     */
    public int getElementDeleteAction();

    /**
     * Return true if the element delete action should be deferred.
     */
    public boolean isElementDeleteActionDeferred();

    /**
     * Column action to take for the elements of this field.
     */
    public void setElementDeleteAction(int deleteAction, boolean defer);

    /**
     * Column action to take for the keys of this field.
     */
    public int getKeyDeleteAction();

    /**
     * Return true if the key delete action should be deferred.
     */
    public boolean isKeyDeleteActionDeferred();

    /**
     * Column action to take for the keys of this field.
     */
    public void setKeyDeleteAction(int deleteAction, boolean defer);

    /**
     * Column action to take when the related field value is deleted.
     */
    public int getRefDeleteAction();

    /**
     * Return true if the reference delete action should be deferred.
     */
    public boolean isRefDeleteActionDeferred();

    /**
     * Column action to take when the related field value is deleted.
     */
    public void setRefDeleteAction(int deleteAction, boolean defer);

    /**
     * Returns true if this column should be automatically incremented
     * when a row is inserted into the table.
     */
    public boolean isAutoIncrement();

    /**
     * Sets whether this column should be automatically incremented when a
     * row is inserted into the table.
     */
    public void setAutoIncrement(boolean autoIncrement);

    /** A back-reference to the metadata */
    public FieldMetaData getMetaData();

	/**
     * The mapping of the class owning this field.
     */
    public ClassMapping getOwnerMapping();

    /**
     * The non-virtual class mapping for the owning class of this
     * field mapping.
     */
    public ClassMapping getNonVirtualOwner();

    /**
     * Sets the non-virtual class mapping for the owning class of this
     * field mapping.
     */
    public void setNonVirtualOwner(ClassMapping mapping);

    /**
     * @return the mapping of this field's type
     */
    public ClassMapping getTypeMapping();
    
    /**
     * @return the mapping of this field's element type
     */
    public ClassMapping getElementTypeMapping();
    
    /**
     * @return the mapping of this field's key type
     */
    public ClassMapping getKeyTypeMapping();

}
