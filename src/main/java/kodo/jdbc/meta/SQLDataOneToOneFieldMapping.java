package kodo.jdbc.meta;

import org.apache.commons.collections.map.ListOrderedMap;

import java.math.BigDecimal;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.jdo.JDOHelper;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.runtime.KodoStateManagerSPI;
import kodo.util.ApplicationIds;
import kodo.util.FatalInternalException;
import kodo.util.FatalUserException;

import serp.bytecode.BCClass;
import serp.bytecode.BCClassLoader;
import serp.bytecode.BCField;
import serp.bytecode.BCMethod;
import serp.bytecode.Code;
import serp.bytecode.Project;
import serp.util.Localizer;

/**
 * <p>Implementation of {@link FieldMapping} that maps to an embedded
 * object stored in a structured data column.</p>
 */
public class SQLDataOneToOneFieldMapping
    extends ColumnFieldMapping {
    private static Localizer _loc = Localizer
        .forPackage(SQLDataOneToOneFieldMapping.class);

    // type code used for nested data objects
    private static final int TYPE_NESTED = Integer.MAX_VALUE;

    /**
     * The <code>mapping-type</code>.
     */
    public static final String TYPE = "sql-data";

    private ListOrderedMap _cols = null;
    private SQLDataValueFieldMapping _field = null;
    private EmbeddedClassMapping _embed = null;
    private Map _map = null;
    private Data _data = null;

    /**
     * Constructor; supply delegate.
     */
    public SQLDataOneToOneFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    ////////////////////////////
    // Configuration overrides
    ////////////////////////////

    protected int getDataStoreTypeCode() {
        return JDBCTypes.SQL_DATA;
    }

    public EmbeddedClassMapping getEmbeddedMapping() {
        return _embed;
    }

    public void setEmbeddedMapping(EmbeddedClassMapping embed) {
        _embed = embed;
    }

    /**
     * Return the mapping of columns to the field mapping that spawned
     * the column.
     */
    ListOrderedMap getColumnFieldMap() {
        return _cols;
    }

    /**
     * Return the field representing the embedded object if the
     * embedded type itself is embedded.
     */
    SQLDataValueFieldMapping getEmbeddedField() {
        return _field;
    }

    /**
     * Return the schema-specific object implementation for this
     * field's type.
     */
    Data getData() {
        if (_data == null)
            getObjectMap();
        return _data;
    }

    synchronized Map getObjectMap() {
        if (_map == null) {
            if (getSQLType() == null)
                throw new FatalUserException(_loc.get("sql-notype", this));

            _map = new HashMap();
            Class cls = generateClass();
            try {
                _data = (Data) cls.newInstance();
            } catch (Throwable t) {
                throw new FatalInternalException
                    (_loc.get("sql-failgenerate", this), t);
            }
            if (_data.getDictionary() == null)
                _data.setDictionary(getDBDictionary());

            // populate with dependent embedded types first
            FieldMapping[] fields = _embed.getFieldMappings();
            for (int i = 0; i < fields.length; i++)
                if (fields[i] instanceof SQLDataOneToOneFieldMapping)
                    _map.putAll(((SQLDataOneToOneFieldMapping) fields[i])
                        .getObjectMap());

            _map.put(getSQLType(), cls);
        }
        return _map;
    }

    public ClassMetaData getTypeMetaData() {
        return _embed;
    }

    public ClassMapping getTypeMapping() {
        return _embed;
    }

    public ClassMetaData getDeclaredTypeMetaData() {
        return _embed;
    }

    public ClassMapping getDeclaredTypeMapping() {
        return _embed;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void refSchemaComponents() {
        if (!isNestedData())
            super.refSchemaComponents();
    }

    public void toMappingInfo(MappingInfo info) {
        if (isNestedData())
            _field.toMappingInfo(info);
        else
            super.toMappingInfo(info);
        _embed.toMappingInfo(info);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!isEmbeddedOneToOne())
            throw Mappings.invalidMapping("not-embedded", this,
                SQLDataOneToOneFieldMapping.class);

        if (isNestedData()) {
            _field = new SQLDataValueFieldMapping(getDelegate());
            _field.setOwner(getOwner());
            _field.fromMappingInfo(info, adapt);
            setColumn(_field.getColumns()[0]);
        } else
            super.fromMappingInfo(info, adapt);

        _embed = new SQLEmbeddedClassMapping(getDelegate().getTypeMetaData(),
            this);
        _embed.setRepository(getMappingRepository());
        _embed.fromMappingInfo(info, adapt);
        processFields();
    }

    public boolean map() {
        // only do data mapping for non-nested data objects if specified
        String type = getFieldMappingName();
        if (!isNestedData() && !TYPE.equals(type))
            return false;
        if (!isEmbeddedOneToOne() || getSQLType() == null)
            return false;

        if (isNestedData()) {
            _field = new SQLDataValueFieldMapping(getDelegate());
            _field.setOwner(getOwner());
            if (!_field.map())
                return false;
            setColumn(_field.getColumns()[0]);
        } else if (!super.map())
            return false;
        getColumn().setType(Types.STRUCT);

        ClassMetaData relMeta = getDelegate().getTypeMetaData();
        _embed = new SQLEmbeddedClassMapping(relMeta, this);
        _embed.setRepository(getMappingRepository());
        if (!_embed.map())
            return false;

        processFields();
        return true;
    }

    /**
     * Whether or not we're a nested data mapping, i.e., embedded in another
     * data mapping.
     */
    private boolean isNestedData() {
        if (_field != null)
            return true;
        FieldMapping fm = getOwnerMapping().getEmbeddingMapping();
        if (fm == null)
            return false;
        return SQLDataOneToOneFieldMapping.class.equals(fm.getClass());
    }

    /**
     * Return whether this field mapping is an embedded one-to-one
     * relation.
     */
    private boolean isEmbeddedOneToOne() {
        Class owner = getOwner().getDescribedType();
        return getTypeCode() == 15 && isEmbedded()
            && !getType().isAssignableFrom(owner)
            && !owner.isAssignableFrom(getType());
    }

    /**
     * Process embedded fields for quicker retrieval.
     */
    private void processFields() {
        Map map = new HashMap();
        FieldMapping[] fields = _embed.getFieldMappings();
        for (int i = 0; i < fields.length; i++) {
            Column[] cols = fields[i].getColumns();
            for (int j = 0; j < cols.length; j++)
                map.put(cols[j], fields[i]);
        }

        Map map2 = new TreeMap(new ColumnComparator(map));
        map2.putAll(map);
        _cols = new ListOrderedMap();
        _cols.putAll(map2);

        map.clear();
        map2.clear();
    }

    public Object getDataStoreValue(Object val) {
        ClassMapping typeMapping = getTypeMapping();
        return typeMapping.getDataStoreValue(val,
            typeMapping.getPrimaryKeyColumns());
    }

    //////////
    // Joins
    //////////

    public Joins joinRelation(Joins joins) {
        if (_field != null)
            return _field.joinRelation(joins);
        return super.joinRelation(joins);
    }

    ////////////////////////////
    // Result-set loading code
    ////////////////////////////

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        if (!res.contains(getColumn()))
            return;

        Data data = (Data) res.getObject(getColumn(), JDBCTypes.SQL_DATA,
            getObjectMap());
        if (data == null)
            sm.storeObject(getIndex(), null);
        else {
            KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
                sm.getPersistenceManager();
            KodoStateManagerSPI embed = (KodoStateManagerSPI)
                pm.makeEmbedded(null, null, sm, getIndex());
            data.load(embed, this);
            sm.storeObject(getIndex(),
                ((KodoStateManager) embed).getPersistenceCapable());
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        throw new FatalInternalException();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        throw new FatalInternalException();
    }

    ///////////////////////////
    // Main insert/update code
    ///////////////////////////

    public void update(KodoStateManager sm, Row row)
        throws SQLException {
        Map map = getObjectMap();
        Data data = _data.newInstance();
        KodoStateManager em = sm.getPersistenceManager().getStateManager
            (sm.fetchObject(getIndex()));
        if (em == null)
            row.setObject(getColumn(), null, JDBCTypes.SQL_DATA, map);
        else {
            data.store(em, this);
            row.setObject(getColumn(), data, JDBCTypes.SQL_DATA, map);
        }
    }

    /////////////////////
    // Code generation
    /////////////////////

    /**
     * Generate the correct {@link Data} subclass.
     */
    private Class generateClass() {
        Project p = new Project();
        BCClassLoader loader = new BCClassLoader(p, Data.class.getClassLoader());
        BCClass bc = p.loadClass(getFullName() + "$sqldata"
            + System.identityHashCode(this));
        bc.setSuperclass(Data.class);
        bc.makePublic();

        bc.addDefaultConstructor();
        addFactory(bc);
        addGetSQLTypeName(bc);
        addDictionaryMethods(bc);
        addReadSQL(bc);
        addWriteSQL(bc);
        try {
            Class c = Class.forName(bc.getName(), false, loader);
            return c;
        } catch (Throwable t) {
            throw new FatalInternalException(t.toString(), t);
        } finally {
            p.clear();
        }
    }

    /**
     * Add factory method: <code>Data newInstance()</code>.
     */
    private void addFactory(BCClass bc) {
        BCMethod meth = bc.declareMethod("newInstance", Data.class, null);
        Code code = meth.getCode(true);
        code.anew().setType(bc);
        code.dup();
        code.invokespecial().setMethod(bc.getName(), "<init>", "void", null);
        code.areturn();
        code.calculateMaxLocals();
        code.calculateMaxStack();
    }

    /**
     * Implement <code>String getSQLTypeName()</code>.
     */
    private void addGetSQLTypeName(BCClass bc) {
        BCMethod meth = bc.declareMethod("getSQLTypeName", String.class, null);
        Code code = meth.getCode(true);
        code.constant().setValue(getSQLType());
        code.areturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add the static dictionary to the given BCClass, along with methods for
     * accessing it: <ul>
     * <li><code>void setDictionary (DBDictionary)</code></li>
     * <li><code>DBDictionary getDictionary ()</code></li></ul>
     */
    private void addDictionaryMethods(BCClass bc) {
        BCField field = bc.declareField("dict", DBDictionary.class);
        field.setStatic(true);

        // setter
        BCMethod meth = bc.declareMethod("setDictionary", void.class,
            new Class[]{DBDictionary.class});
        Code code = meth.getCode(true);
        code.aload().setParam(0);
        code.putstatic().setField(field);
        code.vreturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();

        // getter
        meth = bc.declareMethod("getDictionary", DBDictionary.class, null);
        code = meth.getCode(true);
        code.getstatic().setField(field);
        code.areturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }

    /**
     * Add code for <code>void readSQL(SQLInput, String)</code>.
     */
    private void addReadSQL(BCClass bc) {
        BCMethod meth = bc.declareMethod("readSQL", void.class,
            new Class[]{SQLInput.class, String.class});
        meth.getExceptions(true).addException(SQLException.class);
        meth.makePublic();
        Code code = meth.getCode(true);

        // allocate data array
        code.aload().setThis();
        code.constant().setValue(_cols.size());
        code.anewarray().setType(Object.class);
        code.putfield().setField("data", Object[].class);

        // go through columns
        int index = 0;
        Iterator it = _cols.keySet().iterator();
        while (it.hasNext()) {
            Column col = (Column) it.next();
            FieldMapping fm = (FieldMapping) _cols.get(col);
            if (fm.getTypeCode() == 15
                && !(fm instanceof SQLDataOneToOneFieldMapping)) {
                col = ((SQLDataValueFieldMapping) fm).getTarget(col);
                fm = fm.getTypeMapping().getJoinableMapping(col).
                    getFieldMapping();
            }

            // call readData
            code.aload().setThis();
            code.aload().setParam(0);
            code.constant().setValue(index);
            if (fm instanceof SQLDataOneToOneFieldMapping)
                code.constant().setValue(TYPE_NESTED);
            else
                code.constant().setValue(fm.getTypeCode());
            code.constant().setValue(fm.getElementTypeCode());
            code.invokevirtual().setMethod(Data.class, "readData",
                void.class, new Class[]{SQLInput.class, int.class, int.class,
		    			    int.class});
            index++;
        }

        code.vreturn();
        code.calculateMaxLocals();
        code.calculateMaxStack();
    }

    /**
     * Add code for <code>void writeSQL(SQLOutput)</code>.
     */
    private void addWriteSQL(BCClass bc) {
        BCMethod meth = bc.declareMethod("writeSQL", void.class,
            new Class[]{SQLOutput.class});
        meth.getExceptions(true).addException(SQLException.class);
        meth.makePublic();
        Code code = meth.getCode(true);

        // go through columns
        int index = 0;
        Iterator it = _cols.keySet().iterator();
        while (it.hasNext()) {
            Column col = (Column) it.next();
            FieldMapping fm = (FieldMapping) _cols.get(col);
            if (fm.getTypeCode() == 15
                && !(fm instanceof SQLDataOneToOneFieldMapping)) {
                col = ((SQLDataValueFieldMapping) fm).getTarget(col);
                fm = fm.getTypeMapping().getJoinableMapping(col).
                    getFieldMapping();
            }

            // call storeData
            code.aload().setThis();
            code.aload().setParam(0);
            code.constant().setValue(index);
            if (fm instanceof SQLDataOneToOneFieldMapping)
                code.constant().setValue(TYPE_NESTED);
            else
                code.constant().setValue(fm.getTypeCode());
            code.constant().setValue(fm.getElementTypeCode());
            code.invokevirtual().setMethod(Data.class, "storeData",
                void.class, new Class[]{SQLOutput.class, int.class, int.class,
                    int.class});
            index++;
        }

        code.vreturn();
        code.calculateMaxLocals();
        code.calculateMaxStack();
    }

    /**
     * Sorts first on the order, then on the field name, then on the column.
     */
    private static class ColumnComparator
        implements Comparator {

        private Map _cols;

        public ColumnComparator(Map cols) {
            _cols = cols;
        }

        public int compare(Object o1, Object o2) {
            if (o1 == o2)
                return 0;

            Column col1 = (Column) o1;
            Object fm = _cols.get(col1);
            SQLDataValueFieldMapping fm1;
            if (fm instanceof SQLDataOneToOneFieldMapping)
                fm1 = ((SQLDataOneToOneFieldMapping) fm).getEmbeddedField();
            else
                fm1 = ((SQLDataValueFieldMapping) fm);

            Column col2 = (Column) o2;
            fm = _cols.get(col2);
            SQLDataValueFieldMapping fm2;
            if (fm instanceof SQLDataOneToOneFieldMapping)
                fm2 = ((SQLDataOneToOneFieldMapping) fm).getEmbeddedField();
            else
                fm2 = ((SQLDataValueFieldMapping) fm);

            int order = fm1.getOrder(col1) - fm2.getOrder(col2);
            if (order != 0)
                return order;
            order = fm1.getName().compareTo(fm2.getName());
            if (order != 0)
                return order;
            return col1.compareTo(col2);
        }
    }

    /**
     * Embedded mapping for this one-to-one mapping.
     */
    public static class SQLEmbeddedClassMapping
        extends EmbeddedClassMapping {
        public SQLEmbeddedClassMapping(ClassMetaData meta,
            FieldMapping owner) {
            super(meta, owner);
        }

        /**
         * Implemented to add embedded info keys. Subclasses adding to the
         * embedded info attributes should override this method and call
         * <code>super</code>.
         */
        public void addMappingInfoAttributes(Collection attrs) {
            super.addMappingInfoAttributes(attrs);
            attrs.add("column");
            attrs.add("order");
        }

        /**
         * Implemented to add embedded info keys. Subclasses adding to the
         * embedded info extension keys should override this method and call
         * <code>super</code>.
         */
        public void addExtensionKeys(Collection attrs) {
            super.addExtensionKeys(attrs);
            attrs.add("column");
            attrs.add("order");
        }

        /**
         * Allows super to handle information.
         */
        public boolean canDelegateEmbeddedInfo() {
            return true;
        }
    }

    /**
     * Abstract structured data value. Used dynamically during code generation.
     */
    public abstract static class Data
        implements SQLData {

        protected Object[] data;

        /**
         * Factory method.
         */
        protected abstract Data newInstance();

        /**
         * Set the mapping dictionary.
         */
        public abstract void setDictionary(DBDictionary dict);

        /**
         * Return the mapping dictionary.
         */
        public abstract DBDictionary getDictionary();

        /**
         * Load data from array into state manager.
         */
        public void load(KodoStateManager sm, SQLDataOneToOneFieldMapping fm) {
            ListOrderedMap colMap = fm.getColumnFieldMap();
            FieldMetaData[] fields = sm.getMetaData().getFields();
            Column[] cols;
            for (int i = 0; i < fields.length; i++) {
                cols = ((FieldMapping) fields[i]).getColumns();
                if (fields[i] instanceof SQLDataOneToOneFieldMapping) {
                    Data eData = (Data) data[colMap.indexOf(cols[0])];
                    if (eData == null)
                        sm.storeObject(fields[i].getIndex(), null);
                    else {
                        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
                            sm.getPersistenceManager();
                        KodoStateManagerSPI embed = (KodoStateManagerSPI)
                            pm.makeEmbedded(null, null, sm, fields[i].getIndex());
                        eData.load(embed, (SQLDataOneToOneFieldMapping) fields[i]);
                        sm.storeObject(fields[i].getIndex(),
                            ((KodoStateManager) embed).getPersistenceCapable());
                    }
                } else if (fields[i].getTypeCode() == 15) {
                    SQLDataValueFieldMapping sfm = (SQLDataValueFieldMapping)
                        fields[i];
                    ClassMapping relMap = sfm.getTypeMapping();
                    List pks = Arrays.asList(relMap.getPrimaryKeyFields());
                    Object[] pkVals = new Object[pks.size()];
                    for (int j = 0; j < cols.length; j++) {
                        int index = pks.indexOf(relMap.getJoinableMapping
                            (sfm.getTarget(cols[j])).getFieldMapping());
                        pkVals[index] = data[colMap.indexOf(cols[j])];
                    }

                    boolean allNull = true;
                    for (int j = 0; allNull && j < pkVals.length; j++)
                        allNull = pkVals[j] == null;
                    if (allNull)
                        sm.storeObject(i, null);
                    else
                        sm.setIntermediate(i, ApplicationIds.fromPKValues
                            (pkVals, relMap));
                } else
                    sm.storeField(i, data[colMap.indexOf(cols[0])]);
            }
            data = null; // conserve memory
        }

        /**
         * Read data.
         */
        protected void readData(SQLInput input, int index, int typeCode,
            int element)
            throws SQLException {
            DBDictionary dict = getDictionary();
            Object obj = null;
            switch (typeCode) {
                case 0:
                case 16:
                    obj = (input.readBoolean()) ? Boolean.TRUE : Boolean.FALSE;
                    break;
                case 1:
                case 17:
                    obj = new Byte(input.readByte());
                    break;
                case 2:
                case 18:
                    if (dict.storeCharsAsNumbers) {
                        obj = new Character((char) input.readInt());
                        break;
                    }
                    String str = input.readString();
                    if (str == null || str.length() == 0)
                        obj = new Character('\u0000');
                    else
                        obj = new Character(str.charAt(0));
                    break;
                case 3:
                case 19:
                    obj = new Double(input.readDouble());
                    break;
                case 4:
                case 20:
                    obj = new Float(input.readFloat());
                    break;
                case 5:
                case 21:
                    obj = new Integer(input.readInt());
                    break;
                case 6:
                case 22:
                    obj = new Long(input.readLong());
                    break;
                case 7:
                case 24:
                    obj = input.readBigDecimal();
                    break;
                case 8:
                case 23:
                    obj = new Short(input.readShort());
                    break;
                case 9:
                    obj = input.readString();
                    break;
                case 14:
                    Timestamp ts = input.readTimestamp();
                    if (ts != null) {
                        int frac = Math.round (ts.getNanos() / 1000000);
                        long millis = (ts.getTime() / 1000) * 1000;
                        obj = new Date(millis + frac);
                    }
                    break;
                case TYPE_NESTED:
                    obj = input.readObject();
                    break;
                default:
                    throw new FatalUserException(_loc.get("sql-badfield",
                        this));
            }
            if (input.wasNull())
                obj = null;

            data[index] = obj;
        }

        /**
         * Populate data from state manager.
         */
        public void store(KodoStateManager sm, SQLDataOneToOneFieldMapping fm) {
            ListOrderedMap colMap = fm.getColumnFieldMap();
            data = new Object[colMap.size()];
            FieldMetaData[] fields = sm.getMetaData().getFields();
            Column[] cols;
            for (int i = 0; i < fields.length; i++) {
                cols = ((FieldMapping) fields[i]).getColumns();
                if (fields[i] instanceof SQLDataOneToOneFieldMapping) {
                    Data eData = ((SQLDataOneToOneFieldMapping) fields[i]).
                        getData().newInstance();

                    KodoStateManager em = sm.getPersistenceManager().
                        getStateManager(sm.fetchObject(fields[i].getIndex()));
                    if (em != null) {
                        eData.store(em, (SQLDataOneToOneFieldMapping) fields[i]);
                        data[colMap.indexOf(cols[0])] = eData;
                    }
                } else if (fields[i].getTypeCode() == 15) {
                    SQLDataValueFieldMapping sfm = (SQLDataValueFieldMapping)
                        fields[i];
                    Object[] pkVals = ApplicationIds.toPKValues
                        (JDOHelper.getObjectId(sm.fetchField(i, false)),
                            fields[i].getTypeMetaData());
                    ClassMapping relMap = sfm.getTypeMapping();
                    List pks = Arrays.asList(relMap.getPrimaryKeyFields());
                    int index;
                    for (int j = 0; j < pkVals.length; j++) {
                        index = colMap.indexOf(sfm.getLocal
                            (((FieldMapping) pks.get(j)).getColumns()[0]));
                        data[index] = pkVals[j];
                    }
                } else
                    data[colMap.indexOf(cols[0])] = sm.fetchField(i, false);
            }
        }

        /**
         * Write data.
         */
        protected void storeData(SQLOutput output, int index, int typeCode,
            int element)
            throws SQLException {
            Object val = data[index];
            DBDictionary dict = getDictionary();
            switch (typeCode) {
                case 0:
                case 16:
                    if (val == null)
                        output.writeBigDecimal(null);
                    else
                        output.writeBoolean(((Boolean) val).booleanValue());
                    return;
                case 1:
                case 17:
                    if (val == null)
                        output.writeBigDecimal(null);
                    else
                        output.writeByte((Byte) val);
                    return;
                case 2:
                case 18:
                    if (dict.storeCharsAsNumbers) {
                        if (val == null)
                            output.writeBigDecimal(null);
                        else
                        	output.writeInt(val == null ? 0
                            	: (int) ((Character) val).charValue());
                    } else 
                        output.writeString(val == null ? null : "" + val);
                    return;
                case 3:
                case 19:
                    if (val == null)
                        output.writeBigDecimal(null);
                    else
                        output.writeDouble((Double) val);
                    return;
                case 4:
                case 20:
                    if (val == null)
                        output.writeBigDecimal(null);
                    else
                        output.writeFloat((Float) val);
                    return;
                case 5:
                case 21:
                    if (val == null)
                        output.writeBigDecimal(null);
                    else
                        output.writeInt((Integer) val);
                    return;
                case 6:
                case 22:
                    if (val == null)
                        output.writeBigDecimal(null);
                    else
                        output.writeLong((Long) val);
                    return;
                case 7:
                    val = (val == null) ? null : new BigDecimal(
                        ((Number) val).doubleValue());
                case 24:
                    output.writeBigDecimal((BigDecimal) val);
                    return;
                case 8:
                case 23:
                    if (val == null)
                        output.writeBigDecimal(null);
                    else
                        output.writeShort((Short) val);
                    return;
                case 9:
                    output.writeString((String) val);
                    return;
                case 14:
                    if (val == null) {
                        output.writeTimestamp(null);
                    } else {
                        Timestamp ts = new Timestamp(((Date) val).getTime());
                        int rounded = Math.round(ts.getNanos() / 
                        	dict.datePrecision);
                        ts.setNanos(rounded * dict.datePrecision);
                        output.writeTimestamp(ts);
                    }
                    return;
                case TYPE_NESTED:
                    output.writeObject((SQLData) val);
                    return;
                default:
                    throw new FatalUserException(_loc.get("sql-badfield",
                        this));
            }
        }

        public abstract void writeSQL(SQLOutput output)
            throws SQLException;

        public abstract void readSQL(SQLInput input, String typeName)
            throws SQLException;

        public abstract String getSQLTypeName()
            throws SQLException;
    }
}
