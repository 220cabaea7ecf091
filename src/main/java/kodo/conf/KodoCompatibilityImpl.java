/*
 * Holds the JDOQL quoted-number compatibility setting and accepts only jdo2 or 3.1.
 * setConfiguration must run before the setter, because every accepted change clears the
 * configuration's query compilation cache so that compiled queries pick up the new mode.
 */
package kodo.conf;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import kodo.util.FatalUserException;

import serp.util.Localizer;

public class KodoCompatibilityImpl 
    implements KodoCompatibility, Configurable {
    
    private static Localizer s_loc = 
        Localizer.forPackage (KodoCompatibility.class);
    
    private String _quotedNumbersInJDOQL = "jdo2";
    private JDOConfiguration _conf;
    
    public KodoCompatibilityImpl () {
    }

    /**
     * <p>The handling of quoted numbers in JDOQL.
     * Valid options are: <code>jdo2</code> (default) and
     * <code>3.1</code>.</p>
     */
    public String getQuotedNumbersInJDOQL () {
        return _quotedNumbersInJDOQL;
    }

    public void setQuotedNumbersInJDOQL (String sql) {
        // The check ignores case only for jdo2, so JDO2 passes and is stored as jdo2. Null fails
        // both checks and throws before the cache is touched.
        if (!"3.1".equals (sql) 
            && !"jdo2".equalsIgnoreCase (sql))
            throw new FatalUserException (s_loc.get("bad-query-compatibility", 
                sql));
        
        // compiled queries depend on this setting
        _conf.getQueryCompilationCacheInstance().clear();
        _quotedNumbersInJDOQL = sql.toLowerCase();
    }

    public void setConfiguration(Configuration c) {
        _conf = (JDOConfiguration)c;
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }
}
