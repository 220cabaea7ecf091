package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;
import kodo.meta.ClassMetaDataImpl;
import kodo.meta.FieldMetaData;
import kodo.meta.FieldMetaDataImpl;

import serp.bytecode.BCClass;
import serp.bytecode.BCClassLoader;
import serp.bytecode.Project;

/**
 * Makes classes and their mappings from an existing schema: the class and
 * field mappings map the tables and columns they recognize through this
 * tool, which names and generates the classes and their metadata.
 */
public class ReverseMappingTool {

    /**
     * Decides which tables hold subclasses.
     */
    public static interface Customizer {

        /**
         * Whether the table holds the fields of a subclass of the table
         * its primary key refers to.
         */
        public boolean isSubclassTable(Table table);
    }

    /**
     * Mappings made by this tool, keyed by table, so each table has at most one class mapping.
     */
    private final JDBCConfiguration _conf;
    private final MappingRepository _repos;
    /**
     * Generated classes are defined in this project and loaded through _loader.
     */
    private final Project _project = new Project();
    private final BCClassLoader _loader;
    private final Map _mappings = new HashMap();
    private String _package = null;
    private boolean _dataStoreId = false;
    private boolean _oneToMany = true;
    private boolean _blobAsObject = false;
    private Customizer _customizer = null;

    public ReverseMappingTool(JDBCConfiguration conf) {
        _conf = conf;
        _repos = new MappingRepository(conf);
        _loader = new BCClassLoader(_project, getClass().getClassLoader());
    }

    public Log getLog() {
        return _conf.getLog("kodo.MetaData");
    }

    /**
     * The package of the generated classes.
     */
    public void setPackageName(String pkg) {
        _package = pkg;
    }

    /**
     * Whether tables with a single numeric key column are mapped with
     * datastore identity.
     */
    public boolean getUseDataStoreIdentity() {
        return _dataStoreId;
    }

    public void setUseDataStoreIdentity(boolean dataStoreId) {
        _dataStoreId = dataStoreId;
    }

    /**
     * Whether one-to-many relations are made as inverses of the one-to-one
     * relations of foreign keys.
     */
    public boolean getOneToManyRelations() {
        return _oneToMany;
    }

    /**
     * Whether blob columns become Object fields rather than byte arrays.
     */
    public boolean getBlobAsObject() {
        return _blobAsObject;
    }

    public Customizer getCustomizer() {
        return _customizer;
    }

    /**
     * Map the given schema: first the class mappings, then the field
     * mappings of the default types, and return the class mappings.
     */
    public ClassMapping[] reverseMap(SchemaGroup group) {
        ClassMapping[] defs = Mappings.getClassMappingDefaults();
        // All class mappings are made before any field mapping, so getClassMapping knows every
        // mapped table while fields are mapped.
        for (int i = 0; i < defs.length; i++)
            defs[i].reverseMap(group, this);
        List fields = Mappings.getFieldMappingDefaults();
        for (int i = 0; i < fields.size(); i++)
            ((FieldMapping) fields.get(i)).reverseMap(group, this);
        return (ClassMapping[]) _mappings.values().toArray
            (new ClassMapping[_mappings.size()]);
    }

    /**
     * The class name for the table: the table name in camel case.
     */
    public String getClassName(Table table) {
        String name = camelCase(table.getName(), true);
        // An empty package name counts as none.
        return (_package == null || _package.length() == 0) ? name
            : _package + "." + name;
    }

    /**
     * Generate an empty public class with the given superclass.
     */
    public Class generateClass(String name, Class sup) {
        BCClass bc = _project.loadClass(name);
        if (sup != null)
            bc.setSuperclass(sup);
        bc.makePublic();
        bc.addDefaultConstructor();
        try {
            // Loaded from the project through _loader without running static initializers.
            return Class.forName(name, false, _loader);
        } catch (ClassNotFoundException cnfe) {
            throw new IllegalStateException(cnfe.toString());
        }
    }

    public ClassMetaData newClassMetaData(Class cls, Class sup, int idType) {
        ClassMetaDataImpl meta = new ClassMetaDataImpl(cls);
        meta.setValidate(ClassMetaData.VALIDATE_NONE);
        meta.setPCSuperclass(sup);
        meta.setIdentityType(idType);
        meta.setRepository(_repos.getDelegate());
        return meta;
    }

    public void addClassMapping(ClassMapping mapping) {
        mapping.setRepository(_repos);
        mapping.refSchemaComponents();
        // A later mapping for the same table replaces the earlier one.
        _mappings.put(mapping.getTable(), mapping);
    }

    /**
     * The mapping data of a class mapping made by this tool.
     */
    public ClassMappingInfo getMappingInfo(ClassMapping mapping) {
        return MappingRepository.toMappingInfo(mapping,
            mapping.getDeclaredFieldMappings());
    }

    /**
     * The class mapping made for the given table, or null.
     */
    public ClassMapping getClassMapping(Table table) {
        return (ClassMapping) _mappings.get(table);
    }

    /**
     * A field name for the column, unique in the class.
     */
    public String getFieldName(String colName, ClassMapping owner) {
        return unique(camelCase(colName, false), owner);
    }

    /**
     * The field type for the column; wrappers for nullable columns or if
     * <code>object</code>.
     */
    public Class getFieldType(Column col, boolean object) {
        // Primitive only for not-null columns when no object type is asked for; the numeric, date,
        // binary and string cases always return object types.
        boolean prim = !object && col.isNotNull();
        switch (col.getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return (prim) ? boolean.class : Boolean.class;
            case Types.TINYINT:
                return (prim) ? byte.class : Byte.class;
            case Types.SMALLINT:
                return (prim) ? short.class : Short.class;
            case Types.INTEGER:
                return (prim) ? int.class : Integer.class;
            case Types.BIGINT:
                return (prim) ? long.class : Long.class;
            case Types.REAL:
                return (prim) ? float.class : Float.class;
            case Types.FLOAT:
            // JDBC FLOAT is double precision, so it maps like DOUBLE.
            case Types.DOUBLE:
                return (prim) ? double.class : Double.class;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return BigDecimal.class;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return Date.class;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return byte[].class;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return String.class;
            default:
                return Object.class;
        }
    }

    public FieldMetaData newFieldMetaData(String name, Class type,
        ClassMapping owner) {
        FieldMetaData fmd = new FieldMetaDataImpl(name, type,
            owner.getMetaData());
        fmd.setManagement(3);
        return fmd;
    }

    public void addFieldMapping(FieldMapping field, ClassMapping owner) {
        // The field is added to the owner and given its owner before its schema components are
        // referenced.
        owner.addDeclaredField(field);
        field.setNonVirtualOwner(owner);
        field.refSchemaComponents();
    }

    /**
     * A field name for a relation to the given class, unique in the owner:
     * the class name, plural for a to-many relation.
     */
    public String getRelationName(Class cls, boolean many, ForeignKey fk,
        boolean inverse, ClassMapping owner) {
        String name = cls.getName().substring(cls.getName().lastIndexOf('.')
            + 1);
        // The package is dropped and the first letter lowered; class a.b.LineItem as a to-many
        // relation gives "lineItems".
        name = Character.toLowerCase(name.charAt(0)) + name.substring(1)
            + ((many) ? "s" : "");
        return unique(name, owner);
    }

    private static String unique(String name, ClassMapping owner) {
        String base = name;
        // Suffixes start at 2: "item", then "item2", "item3".
        for (int i = 2; owner.getDeclaredField(name) != null; i++)
            name = base + i;
        return name;
    }

    /**
     * The name in camel case: underscores, spaces and case changes end
     * words, as in "ORDER_ITEM" to "OrderItem".
     */
    private static String camelCase(String name, boolean upper) {
        StringBuffer buf = new StringBuffer(name.length());
        boolean start = upper;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Other characters are dropped and make the next letter upper case, except before any
            // output.
            if (!Character.isLetterOrDigit(c)) {
                start = buf.length() > 0;
                continue;
            }
            // A leading digit gets an underscore so the result is a valid Java name; "2ND_ITEM" in
            // upper case gives "_2ndItem".
            if (buf.length() == 0 && Character.isDigit(c))
                buf.append('_');
            buf.append((start) ? Character.toUpperCase(c)
                : Character.toLowerCase(c));
            start = false;
        }
        return buf.toString();
    }
}
