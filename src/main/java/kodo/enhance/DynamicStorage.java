package kodo.enhance;

/**
 * Interface for managing dynamic fields on an instance.
 *
 */
public interface DynamicStorage {
    
    /**
     * Return the total number of fields in this storage.
     */
    public int getFieldCount();

    /**
     * Return the number of Object fields in this storage.
     */
    public int getObjectCount();

    /**
     * Return a new, empty instance of this type.
     */
    public DynamicStorage newInstance();

    ////////////////////////
    // State field access //
    ////////////////////////

    public boolean getBoolean(int index);
    /**
     * Each value is addressed by an int index per type. This interface sets no range or bounds
     * rule, so which indexes are valid belongs to each implementation.
     */
    public void setBoolean(int index, boolean val);
    public byte getByte(int index);
    public void setByte(int index, byte val);
    public char getChar(int index);
    public void setChar(int index, char val);
    public double getDouble(int index);
    public void setDouble(int index, double val);
    public float getFloat(int index);
    public void setFloat(int index, float val);
    public int getInt(int index);
    public void setInt(int index, int val);
    public long getLong(int index);
    public void setLong(int index, long val);
    public short getShort(int index);
    public void setShort(int index, short val);
    public Object getObject(int index);
    public void setObject(int index, Object val);

    /**
     * Initialize the storage.
     */
    public void initialize();
}
