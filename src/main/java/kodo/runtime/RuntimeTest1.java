package kodo.runtime;

/**
 * Persistent class used by the test programs.
 *
 * @ignore
 */
public class RuntimeTest1 {

    private String stringField;
    private int intField;

    /**
     * The no-argument constructor leaves the string null and the int zero.
     */
    public RuntimeTest1 () {
    }

    /**
     * Takes both values as given; a null string is kept as null.
     */
    public RuntimeTest1 (String stringField, int intField) {
        this.stringField = stringField;
        this.intField = intField;
    }

    public String getStringField () {
        return stringField;
    }

    public void setStringField (String stringField) {
        this.stringField = stringField;
    }

    public int getIntField () {
        return intField;
    }

    public void setIntField (int intField) {
        this.intField = intField;
    }
}
