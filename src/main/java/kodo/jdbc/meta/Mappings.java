package kodo.jdbc.meta;

import com.belridex.log.Log;
import com.belridex.util.StringDistance;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Static class that provides constants, utility methods, and reflective
 * static methods for creating subclass instances.
 */
public class Mappings {

    /**
     * Index settings used by checkIndex and the index constant conversions; DEFAULT defers to the
     * caller's default.
     */
    public static final int DEFAULT = 0;
    public static final int TRUE = 1;
    public static final int FALSE = 2;
    public static final int UNIQUE = 3;
    public static final int LOB = -1;

    /**
     * Results of isForeignKeyObjectId.
     */
    public static final int FKOID_ALL = 0;
    public static final int FKOID_TRUE = 1;
    public static final int FKOID_FALSE = 2;

    /**
     * Join kinds used while parsing foreign key attributes.
     */
    private static final int CONSTANT_NONE = 0;
    private static final int CONSTANT_LOCAL = 1;
    private static final int CONSTANT_PK = 2;

    private final static List _fieldMappings = new ArrayList();
    private final static ClassMapping[] _classMappings =
        new ClassMapping[] { 
            new NoneClassMapping(null), 
            new HorizontalClassMapping(null), 
            new BaseClassMapping(null), 
            new FlatClassMapping(null), 
            new VerticalClassMapping(null), 
        };

    /**
     * Log the given message.
     */
    public static void log(String msg, Mapping mapping, Class forClass) {
        log(msg, mapping, forClass, null);
    }

    /**
     * Log the given message.
     */
    public static void log(String msg, Mapping mapping, Class forClass,
        Object[] params) {
        MappingRepository repos = mapping.getMappingRepository();
        Log log = repos.getLog();
        // Messages are only formatted when warnings are enabled.
        if (log.isWarnEnabled()) {
            log.warn(getMsg(msg, mapping, forClass, params));
        }
    }

    /**
     * Return an exception for the given ill-formatted message.
     */
    public static MappingInfoNotFoundException invalidMapping(String msg,
        Mapping mapping, Class forClass) {
        return invalidMapping(msg, mapping, forClass, null);
    }

    /**
     * Return an exception for the given ill-formatted message.
     */
    public static MappingInfoNotFoundException invalidMapping(String msg,
        Mapping mapping, Class forClass, Object[] params) {
        return new MappingInfoNotFoundException(getMsg(msg, mapping, forClass, params),
            mapping);
    }

    /**
     * Return the localized log message.
     */
    private static String getMsg(String msg, Mapping mapping, Class forClass,
        Object[] params) {
        // The mapping is always the first message argument, and any extra params follow it.
        if (params == null || params.length == 0) {
            return Localizer.forPackage(forClass).get(msg, mapping);
        }

        Object[] args = new Object[params.length + 1];
        args[0] = mapping;
        System.arraycopy(params, 0, args, 1, params.length);
        return Localizer.forPackage(forClass).get(msg, args);
    }

    /**
     * Create a default table for the given mapping.
     */
    public static Table createTable(ClassMapping mapping, Schema schema) {
        MappingRepository repos = mapping.getMappingRepository();
        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();

        // if a schema isn't given, use the default for new tables
        if (schema == null) {
            String schemaName = Schemas.getNewTableSchema
                (conf.getSchemasList());
            SchemaGroup group = repos.getSchemaGroup();
            schema = group.getSchema(schemaName);
            // A missing new-table schema is created on demand.
            if (schema == null)
                schema = group.addSchema(schemaName);
        }

        DBDictionary dict = conf.getDBDictionaryInstance();

        // get a valid name for the table and primary key
        String name = mapping.getDescribedType().getName();
        // Only the simple class name is used, with '$' from nested classes replaced, so
        // a.b.Outer$Inner gives Outer_Inner before the dictionary adjusts it.
        name = name.substring(name.lastIndexOf('.') + 1);
        name = name.replace('$', '_');
        Table table = schema.addTable(dict.getValidTableName(name, schema));
        table.addPrimaryKey(dict.getValidPrimaryKeyName(name, table));
        return table;
    }

    /**
     * Create a column in the given table, using a valid column name
     * derived from the given name.
     *
     * @param mapping the mapping whose configuration is used
     * @param name the desired name for the column
     * @param jdbcType the JDBC type constant for this column
     * @param size the optional size of the column
     * @param table the table in which to create the column
     * @return the column
     */
    public static Column createColumn(Mapping mapping, String name,
        int jdbcType, int size, Table table) {
        MappingRepository repos = mapping.getMappingRepository();
        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
        DBDictionary dict = conf.getDBDictionaryInstance();

        Column col = table.addColumn(dict.getValidColumnName(name, table));
        col.setType(jdbcType);

        // Size 0 on a VARCHAR column takes the dictionary's maximum character length; negative
        // sizes leave the column's size unchanged.
        if (size == 0 && col.getType() == Types.VARCHAR)
            col.setSize(dict.maxCharacterFieldLength);
        else if (size > 0)
            col.setSize(size);

        return col;
    }

    /**
     * Create and return a foreign key from the given information.
     */
    public static ForeignKey getForeignKey(Mapping mapping, MappingInfo info,
        String attrPrefix, Table table, Table toTable) {
        // prefix all attributes with column etc
        String colPrefix = (attrPrefix == null) ? "column."
            : attrPrefix + "-column.";
        String constPrefix = (attrPrefix == null) ? "constant."
            : attrPrefix + "-constant.";

        // collect the joined columns and constants
        Collection fromList = null;
        Collection toList = null;
        Collection constColList = null;
        Collection constList = null;
        Collection constColPKList = null;
        Collection constPKList = null;

        String name;
        String val;
        int type;
        int constColType;

        String[] names = info.getAttributeNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith(colPrefix)) {
                type = CONSTANT_NONE;
                name = names[i].substring(colPrefix.length());
            } else if (names[i].startsWith(constPrefix)) {
                type = CONSTANT_LOCAL;
                name = names[i].substring(constPrefix.length());
            } else {
                continue;
            }

            // validate that the value is set
            val = info.getAttribute(names[i]);
            // Every matched attribute must carry a non-empty value; an empty one is rejected
            // before any parsing, which also keeps charAt(0) below from failing.
            if (val == null || val.length() == 0)
                throw invalidForeignKey("fk-no-attr", mapping, attrPrefix,
                    new Object[]{ names[i] });

            // grab the constant value if set
            Object constVal = null;
            constColType = Types.OTHER;
            // The literal value null, a quoted string or a number on a "column." attribute turns
            // the join into a constant join against the target table's primary key column; a plain
            // column name keeps it an ordinary column-to-column join.
            if ("null".equals(val)) {
                if (type == CONSTANT_NONE)
                    type = CONSTANT_PK;
            } else if (val.charAt(0) == '\'') {
                if (type == CONSTANT_NONE)
                    type = CONSTANT_PK;
                // Strips the first and last characters, so 'abc' yields abc; the value must be at
                // least one character long, which the empty check above guarantees.
                constVal = val.substring(1, val.length() - 1);
                constColType = Types.VARCHAR;
            } else {
                // Integer is tried before Double, so "5" becomes an Integer typed INTEGER and
                // "5.5" becomes a Double typed DOUBLE; a value that parses as neither leaves
                // constVal null and the type as OTHER.
                try {
                    constVal = new Integer(val);
                    constColType = Types.INTEGER;
                    if (type == CONSTANT_NONE)
                        type = CONSTANT_PK;
                } catch (NumberFormatException e) {
                }
                if (constVal == null) {
                    try {
                        constVal = new Double(val);
                        constColType = Types.DOUBLE;
                        if (type == CONSTANT_NONE)
                            type = CONSTANT_PK;
                    } catch (NumberFormatException e) {
                    }
                }
            }

            // After classification, type decides which pair of lists receives the column: from/to
            // columns, local constants, or primary key constants.
            switch (type) {
            case CONSTANT_NONE:
                if (toTable == null)
                    throw invalidForeignKey("fk-no-totable", mapping,
                        attrPrefix, new Object[]{ toTable });
                Column toCol = toTable.getColumn(name);
                if (toCol == null)
                    throw invalidForeignKey("fk-no-tocol", mapping, attrPrefix,
                        new Object[]{ name, toTable });

                // In an ordinary join the attribute name names the target column and the value
                // names the local column, e.g. column.ID=OWNER_ID joins this table's OWNER_ID to
                // the target's ID.
                Column fromCol = table.getColumn(val);
                if (fromCol == null)
                    throw invalidForeignKey("fk-no-fromcol", mapping,
                        attrPrefix, new Object[]{ val, table });
                if (!fromCol.isCompatible(toCol.getType(), toCol.getSize()))
                    throw invalidForeignKey("fk-fromcol-not-compat", mapping,
                        attrPrefix, new Object[]{ fromCol, toCol,
                        fromCol.getDescription(), toCol.getDescription() });

                if (fromList == null)
                    fromList = new ArrayList(3);
                fromList.add(fromCol);
                if (toList == null)
                    toList = new ArrayList(3);
                toList.add(toCol);
                break;
            case CONSTANT_LOCAL:
                fromCol = table.getColumn(name);
                if (fromCol == null)
                    throw invalidForeignKey("fk-const-no-fromcol", mapping,
                        attrPrefix, new Object[]{ name, table });
                
                // Size 0 is passed because a constant has no declared length to compare against.
                if (!fromCol.isCompatible(constColType, 0)) {
                    throw invalidForeignKey("fk-const-fromcol-not-compat", mapping,
                        attrPrefix, new Object[]{ fromCol,
                        Schemas.getJDBCName(fromCol.getType()), 
                        Schemas.getJDBCName(constColType) });
                }

                if (constList == null)
                    constList = new ArrayList(3);
                constList.add(constVal);
                if (constColList == null)
                    constColList = new ArrayList(3);
                constColList.add(fromCol);
                break;
            case CONSTANT_PK:
                if (toTable == null)
                    throw invalidForeignKey("fk-no-totable", mapping,
                        attrPrefix, new Object[]{ toTable });
                toCol = toTable.getColumn(name);
                if (toCol == null)
                    throw invalidForeignKey("fk-pk-no-tocol", mapping,
                        attrPrefix, new Object[]{ name, toTable });
                
                if (!toCol.isCompatible(constColType, 0)) {
                    throw invalidForeignKey("fk-pk-tocol-not-compat", mapping,
                        attrPrefix, new Object[]{ toCol,
                        Schemas.getJDBCName(toCol.getType()), 
                        Schemas.getJDBCName(constColType) });
                }

                if (constPKList == null)
                    constPKList = new ArrayList(3);
                constPKList.add(constVal);
                if (constColPKList == null)
                    constColPKList = new ArrayList(3);
                constColPKList.add(toCol);
                break;
            }
        }

        // create the fk
        if (fromList == null && constColList == null && constColPKList == null)
            throw invalidForeignKey("fk-nospec", mapping, attrPrefix,
                new Object[]{ colPrefix, constPrefix });
            
        Column[] fromCols = (fromList == null) ? Schemas.EMPTY_COLUMNS :
            (Column[]) fromList.toArray
            (new Column[fromList.size()]);
        Column[] toCols = (toList == null) ? Schemas.EMPTY_COLUMNS :
            (Column[]) toList.toArray
            (new Column[toList.size()]);
        Column[] constCols = (constColList == null) ? Schemas.EMPTY_COLUMNS :
            (Column[]) constColList.toArray
            (new Column[constColList.size()]);
        Object[] consts = (constList == null) ? Schemas.EMPTY_VALUES :
            constList.toArray();

        Column[] constColsPK = (constColPKList == null) ? Schemas.EMPTY_COLUMNS :
            (Column[]) constColPKList.toArray
            (new Column[constColPKList.size()]);
        Object[] constsPK = (constPKList == null) ? Schemas.EMPTY_VALUES :
            constPKList.toArray();

        // Only plain column joins are reused; a key with any constant joins is always created
        // fresh, and an existing key is reused only if it also has no constants.
        if (constCols.length == 0 && constColsPK.length == 0) {
            // check to see if such a join already exists
            ForeignKey[] fks = table.getForeignKeys();
            for (int i = 0; i < fks.length; i++)
                if (fks[i].getConstantColumns().length == 0
                    && fks[i].getConstantPrimaryKeyColumns().length == 0
                    && fks[i].columnsMatch(fromCols, toCols))
                    return fks[i];
        }

        ForeignKey fk = table.addForeignKey();
        fk.setJoins(fromCols, toCols);
        fk.setConstantJoins(constCols, consts);
        fk.setConstantJoins(constsPK, constColsPK);
        return fk;
    }

    /**
     * Return an invalid foreign key exception for the given error.
     */
    private static MappingInfoNotFoundException invalidForeignKey(String msg, Mapping mapping,
        String attrPrefix, Object[] params) {
        // The prefix gets a trailing space so messages read naturally whether or not a prefix was
        // given.
        attrPrefix = (attrPrefix == null) ? "" : attrPrefix + " ";
        // Message arguments are ordered as the mapping type, the prefix, then the caller's params.
        Object[] args = new Object[params.length + 2];
        args[0] = mapping.getMappingType();
        args[1] = attrPrefix;
        System.arraycopy(params, 0, args, 2, params.length);
        return invalidMapping(msg, mapping,
            (mappingsClass == null)
            ? (mappingsClass = classForName
               ("kodo.jdbc.meta.Mappings")) : mappingsClass, 
            args);
    }

    /**
     * Set the given mapping info with the given attribute prefix for
     * the given foreign key.
     */
    public static void setForeignKey(MappingInfo info, String attrPrefix,
        ForeignKey fk) {
        // This writes the same "column." and "-column." attribute names that getForeignKey reads,
        // so an info written here parses back into an equivalent key.
        String prefix = (attrPrefix == null) ? "column."
            : attrPrefix + "-column.";

        // primary keys
        Column[] fromCols = fk.getColumns();
        Column[] toCols = fk.getPrimaryKeyColumns();
        // fromCols and toCols are read pairwise by index, so the key's local and primary key
        // column arrays must have the same length.
        for (int i = 0; i < toCols.length; i++)
            info.addAttribute(prefix + toCols[i].getName(),
                fromCols[i].getName());

        // primary key constants
        toCols = fk.getConstantPrimaryKeyColumns();
        for (int i = 0; i < toCols.length; i++)
            info.addAttribute(prefix + toCols[i].getName(), stringifyConstant
                (fk.getPrimaryKeyConstant(toCols[i])));

        // constants
        fromCols = fk.getConstantColumns();
        if (fromCols.length > 0) {
            // The constant prefix is only computed when there are local constants to write.
            prefix = (attrPrefix == null) ? "constant."
                : attrPrefix + "-constant.";
            for (int i = 0; i < fromCols.length; i++)
                info.addAttribute(prefix + fromCols[i].getName(),
                    stringifyConstant(fk.getConstant(fromCols[i])));
        }
    }

    /**
     * Return a string constant representation for the value.
     */
    private static String stringifyConstant(Object val) {
        // The output matches the formats getForeignKey parses: null becomes the word null, strings
        // are quoted, and numbers use toString, e.g. 7 becomes "7".
        if (val == null)
            return "null";
        if (val instanceof String)
            return "'" + val + "'";
        return val.toString();
    }

    /**
     * Returns {@link #FKOID_TRUE} if the given foreign key is the standard
     * joinable representation for the primary key of the given mapping,
     * {@link #FKOID_ALL} if this foreign key is the standard representation
     * for all relationships to the given type, or {@link #FKOID_FALSE}
     * if this foreign key does not join to the standard objectid representation.
     */
    public static int isForeignKeyObjectId(ClassMapping mapping, ForeignKey fk) {
        // if the type uses a complicated objectid, then the fk can't be it.
        if (!mapping.isPrimaryKeyObjectId(false))
            return FKOID_FALSE;

        Column[] cols;
        // With identity type 1, only a single-column key pointing at the mapping's first primary
        // key column counts as the standard form.
        if (mapping.getIdentityType() == ClassMetaData.ID_DATASTORE) {
            cols = fk.getPrimaryKeyColumns();
            if (cols.length == 1 && 
                cols[0] == mapping.getPrimaryKeyColumns()[0])
                return FKOID_ALL;
            return FKOID_FALSE;
        }

        // do all join columns join to primary key fields?
        cols = fk.getPrimaryKeyColumns();
        FieldMapping fm;
        // Every target column must map to a primary key field; a single non-key column rules out
        // the objectid form.
        for (int i = 0; i < cols.length; i++) {
            fm = mapping.getJoinableMapping(cols[i]).getFieldMapping();
            if (!fm.isPrimaryKey())
                return FKOID_FALSE;
        }

        // is this a standard objectid representation?
        if (mapping.isPrimaryKeyObjectId(true)
            && cols.length == mapping.getPrimaryKeyColumns().length)
            return FKOID_ALL;
        return FKOID_TRUE;
    }

    /**
     * Verifies that an index is required for the given columns.
     * If required, ensures it gets added.
     */
    public static void checkIndex(Mapping mapping, String name, int index, 
        Column[] idxCols, int defaultIndexed) {
        // check to see if we even want an index
        if (idxCols.length == 0) 
            return;
        // An explicit setting overrides the default; if both are DEFAULT, no index is touched.
        int indexed = index != DEFAULT ? index : defaultIndexed;
        if (indexed == DEFAULT)
            return;

        // do we already have such an index?
        Table table = idxCols[0].getTable();
        Index[] idxs = table.getIndexes();
        for (int i = 0; i < idxs.length; i++) {
            // An existing index on the same columns is adjusted in place instead of adding a
            // duplicate: UNIQUE marks it unique, FALSE removes it, and TRUE leaves it unchanged.
            if (idxs[i].columnsMatch(idxCols)) {
                if (indexed == UNIQUE)
                    idxs[i].setUnique(true);
                else if (indexed == FALSE)
                    table.removeIndex(idxs[i]);
                return;
            }
        }
        
        // don't add if excluded
        if (indexed == FALSE)
            return;

        // create the index
        MappingRepository repos = mapping.getMappingRepository();
        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
        DBDictionary dict = conf.getDBDictionaryInstance();
        Index idx = table.addIndex(dict.getValidIndexName(name, table));
        idx.setUnique(indexed == UNIQUE);
        idx.setColumns(idxCols);
    }

    /**
     * Returns {@code true} if the given delete action is specified to be deferred.
     */
    public static boolean isDeleteActionDeferred(String action) {
        return action != null && action.endsWith("-deferred");
    }

    /**
     * Returns this action's constant representation.
     */
    public static int getDeleteActionConstant(String action) {
        // The checks use prefixes, so "cascade-deferred" maps to 3 just like "cascade"; unknown or
        // null actions give 0.
        return (action == null) ? 0
            : action.startsWith("exception") ? ForeignKey.ACTION_EXCEPTION
            : action.startsWith("cascade") ? ForeignKey.ACTION_CASCADE
            : action.startsWith("null") ? ForeignKey.ACTION_NULL
            : action.startsWith("default") ? ForeignKey.ACTION_DEFAULT
            : action.startsWith("none") ? ForeignKey.ACTION_NONE
            : 0;
    }

    /**
     * Returns the string name of the given action.
     */
    public static String getDeleteActionConstant(int type, boolean deferred) {
        String str;
        switch (type) {
            case ForeignKey.ACTION_NONE:
                str = "none";
                break;
            case ForeignKey.ACTION_EXCEPTION:
                str = "exception";
                break;
            case ForeignKey.ACTION_CASCADE:
                str = "cascade";
                break;
            case ForeignKey.ACTION_NULL:
                str = "null";
                break;
            case ForeignKey.ACTION_DEFAULT:
                str = "default";
                break;
            default:
                return null;
        }

        // "none" never gets the deferred suffix, so getDeleteActionConstant(1, true) returns
        // "none".
        if (deferred && !"none".equals(str))
            str += "-deferred";
        return str;
    }

    /**
     * Returns the integer value for the index type.
     */
    public static int getIndexedConstant(String str) {
        // Matching is exact and case-sensitive, so "Unique", null and any other string give
        // DEFAULT.
        return ("unique".equals(str)) ? UNIQUE
            : ("true".equals(str)) ? TRUE
            : ("false".equals(str)) ? FALSE
            : DEFAULT;
    }

    /**
     * Returns the string value for the index type.
     */
    public static String getIndexedConstant(int indexed) {
        // DEFAULT and LOB have no string form and return null.
        switch (indexed) {
            case TRUE:
                return "true";
            case FALSE:
                return "false";
            case UNIQUE:
                return "unique";
            default:
                return null;
        }
    }

    /**
     * Return whether the type is one of the simple values.
     */
    public static boolean isValue(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns a new FieldMapping that is an instance of the class using the
     * given String type name and metadata. Built-in FieldMapping class names
     * can be identified with their short, human-readable name instead of their
     * full or relative type name.
     */
    public static FieldMapping newFieldMappingInstance(String type, 
        FieldMetaData meta) {
        // A null or empty type means no mapping was named, and null is returned rather than an
        // exception.
        if (type == null || type.length() == 0)
            return null;

        // check if one of the defaults
        Iterator iter = _fieldMappings.iterator();
        FieldMapping fm;
        while (iter.hasNext()) {
            fm = ((FieldMapping) iter.next());
            // Short names are matched against the prototype instances' mapping types, then
            // resolved by that prototype's class name, so every lookup builds a new instance.
            if (fm.getMappingType().equals(type))
                return forFieldMappingName(fm.getClass().getName(), meta);
        }

        // else try qualified and relative names
        return forFieldMappingName(type, meta);
    }

    /*
     * Find the FieldMapping class with the given qualified or relative name.
     */
    private static FieldMapping forFieldMappingName(String type,
        FieldMetaData meta) {
        try {
            // Classes are loaded through the loader of FieldMapping itself, and each must declare
            // a constructor taking a FieldMetaData.
            Class mappingClass = Class.forName(type, true, ((fieldMappingClass == null)
                    ? (fieldMappingClass = classForName
                       ("kodo.jdbc.meta.FieldMapping"))
                    : fieldMappingClass).getClassLoader());
                
            return (FieldMapping) mappingClass.getDeclaredConstructor
                (new Class[]{ (fieldMetaDataClass == null) ?
                                  (fieldMetaDataClass = classForName
                                   ("kodo.meta.FieldMetaData")) :
                                  fieldMetaDataClass })
                    .newInstance(new Object[]{ meta });
        } catch (Exception e) {
            // Any lookup, access or constructor failure is reported as a UserException carrying
            // the original cause.
            throw new UserException(e.toString(), e);
        }
    }

    /**
     * Return the default FieldMapping instances.
     */
    public static List getFieldMappingDefaults() {
        // The live static list is returned, so changes made by callers affect later name lookups.
        return _fieldMappings;
    }

    /**
     * Returns a new ClassMapping that is an instance of the class using the
     * given String type name and metadata. Built-in ClassMapping class names
     * can be identified with their short, human-readable name instead of their
     * full or relative type name.
     */
    public static ClassMapping newClassMappingInstance(String type, 
        ClassMetaData meta) {
        if (type == null || type.length() == 0)
            return null;

        // check if one of the defaults
        for (int i = 0; i < _classMappings.length; i++)
            if (_classMappings[i].getMappingType().equals(type))
                return forClassMappingName(_classMappings[i].getClass()
                    .getName(), meta);

        // else try qualified and relative names
        return forClassMappingName(type, meta);
    }

    /*
     * Find the ClassMapping class with the given qualified or relative name.
     */
    private static ClassMapping forClassMappingName(String type,
        ClassMetaData meta) {
        try {
            // Classes are loaded through the loader of ClassMapping itself, and each must declare
            // a constructor taking a ClassMetaData.
            Class mappingClass = Class.forName(type, true,
                ((classMappingClass == null) ?
                (classMappingClass = classForName
                 ("kodo.jdbc.meta.ClassMapping")) :
                classMappingClass).getClassLoader());

            return (ClassMapping) mappingClass.getDeclaredConstructor
                (new Class[]{ (classMetaDataClass == null) ?
                                  (classMetaDataClass = classForName
                                   ("kodo.meta.ClassMetaData")) :
                                  classMetaDataClass })
                    .newInstance(new Object[]{ meta });
        } catch (Exception e) {
            throw new UserException(e.toString(), e);
        }
    }

    /**
     * Return the default ClassMapping instances.
     */
    public static ClassMapping[] getClassMappingDefaults() {
        // The shared array is returned directly, not copied.
        return _classMappings;
    }


    /**
     * Utility method to validate that all the attributes for the given
     * MappingInfo are valid. This is done by checking the Mapping to see
     * which attributes are valid.
     */
    protected static void validateMappingInfoAttributes(Mapping mapping, MappingInfo info)
    {
        Set validNames = new TreeSet();
        mapping.addMappingInfoAttributes(validNames);
	String[] attrs = info.getAttributeNames();
    outer:
	for (int i=0; attrs != null && i < attrs.length; i++) {
	    String attrName = attrs[i];
        // Only the part before the first dot is checked, so "column.ID" is validated as "column"
        // and the suffix ".ID" is added back onto any suggestion.
        int index = attrName.indexOf('.');
        String suffix = null; 
        if (index != -1)
        {
            suffix = attrName.substring(index);
            attrName = attrName.substring(0, index);
        }

        for (Iterator itr = validNames.iterator(); itr.hasNext();){
            if (attrName.equals(itr.next()))
                continue outer;
        }
        
	    // An unknown name within the 0.5 distance threshold gets a suggested correction; otherwise
	    // the warning lists all valid names.
	    String closest  = StringDistance.getClosestLevenshteinDistance(attrName, 
                                                                   validNames,
                                                                   0.5f);
        if (closest == null)
            log("unrecognized-attribute",
                mapping,
                (mappingsClass == null)
                ? (mappingsClass = classForName
                   ("kodo.jdbc.meta.Mappings")) : mappingsClass,
                new Object[] { 
                    mapping.getMappingType(), 
                    attrs[i], 
                    info.getAttribute(attrs[i]), 
                    validNames,
                });
        else
        {
            if (suffix != null)
                closest = closest + suffix;
            log("unrecognized-attribute-suggestion",
                mapping, 
                (mappingsClass == null)
                ? (mappingsClass = classForName
                   ("kodo.jdbc.meta.Mappings")) : mappingsClass,
                new Object[] { 
                    mapping.getMappingType(), 
                    attrs[i], 
                    info.getAttribute(attrs[i]),
                    closest,
                    validNames,
                });
        }
        
	}
    }
    
    static Class mappingsClass;
    /**
     * A missing class becomes an Error instead of a checked exception, so callers can cache the
     * result inline without a try block.
     */
    static Class classForName(String cls) {
	try {
	    return Class.forName(cls);
	}
	catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }


    static Class fieldMappingClass;
    static Class fieldMetaDataClass;
    static Class classMappingClass;
    static Class classMetaDataClass;
    static {
        // Registration order is lookup order, so the first prototype whose mapping type matches a
        // name wins.
        _fieldMappings.add(new NoneFieldMapping(null));
        _fieldMappings.add(new VirtualFieldMapping(null));
        _fieldMappings.add(new SQLDataValueFieldMapping(null));
        _fieldMappings.add(new ByteArrayFieldMapping(null));
        _fieldMappings.add(new BlobFieldMapping(null));
        _fieldMappings.add(new ClobFieldMapping(null));
        _fieldMappings.add(new SQLDataOneToOneFieldMapping(null));
        _fieldMappings.add(new EmbeddedOneToOneFieldMapping(null));
        _fieldMappings.add(new PCObjectOneToOneFieldMapping(null));
        _fieldMappings.add(new OneToOneFieldMapping(null));
        _fieldMappings.add(new PCObjectCollectionFieldMapping(null));
        _fieldMappings.add(new ManyToManyFieldMapping(null));
        _fieldMappings.add(new OneToManyFieldMapping(null));
        _fieldMappings.add(new CollectionFieldMapping(null));
        _fieldMappings.add(new PCObjectMapFieldMapping(null));
        _fieldMappings.add(new PCObjectToManyMapFieldMapping(null));
        _fieldMappings.add(new ManyToPCObjectMapFieldMapping(null));
        _fieldMappings.add(new ManyToManyMapFieldMapping(null));
        _fieldMappings.add(new NToPCObjectMapFieldMapping(null));
        _fieldMappings.add(new NToManyMapFieldMapping(null));
        _fieldMappings.add(new PCObjectToNMapFieldMapping(null));
        _fieldMappings.add(new ManyToNMapFieldMapping(null));
        _fieldMappings.add(new MapFieldMapping(null));
        _fieldMappings.add(new ValueFieldMapping(null));
        _fieldMappings.add(new StringNormalizationFieldMapping(null));

        // the Java 5 enum mapping adds itself to the defaults when loaded
        try {
            Class.forName("kodo.jdbc.meta.EnumFieldMapping");
        } catch (Throwable t) {
        }
    }
}
