package kodo.jdbc.meta;

/**
 * Class indicator that keeps the class name in its column.
 */
public class InClassNameClassIndicator
    extends InValueClassIndicator {

    public static final String TYPE = "in-class-name";

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return 9;
    }

    protected Object getClassIndicator(ClassMapping mapping) {
        // The fully qualified name is stored, so renaming or moving a class changes the value and
        // older rows no longer resolve.
        return mapping.getDescribedType().getName();
    }

    protected Class getClass(Object indicator, ClassLoader loader)
        throws ClassNotFoundException {
        // A null column value is reported as a missing class rather than passed to Class.forName.
        if (indicator == null)
            throw new ClassNotFoundException("null");
        // Loads and initializes the class through the given loader.
        return Class.forName(indicator.toString(), true, loader);
    }
}
