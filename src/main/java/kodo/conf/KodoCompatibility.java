package kodo.conf;

/**
 * <p>Configuration options that provide compatibility
 * with previous versions of Kodo.</p>
 */
public interface KodoCompatibility {
    
    /**
     * <p>The handling of quoted numbers in JDOQL.
     * Valid options are:
     * <code>3.1</code> or <code>jdo2</code>.</p>
     */
    public String getQuotedNumbersInJDOQL ();
    /**
     * Only "3.1" or "jdo2" are accepted; any other value fails.
     */
    public void setQuotedNumbersInJDOQL (String sql);

}
