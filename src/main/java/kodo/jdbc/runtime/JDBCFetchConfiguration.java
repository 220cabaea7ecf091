package kodo.jdbc.runtime;

import java.sql.ResultSet;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.runtime.FetchConfiguration;

/**
 * Fetch configuration with the JDBC result set settings.
 *
 * @nojavadoc
 */
public class JDBCFetchConfiguration
    extends FetchConfiguration {

    /**
     * These defaults hold until setConfiguration runs: forward-only results, forward fetching, and
     * the driver's own fetch size.
     */
    private int _rsType = ResultSet.TYPE_FORWARD_ONLY;
    private int _fetchDir = ResultSet.FETCH_FORWARD;
    private int _batch = -1;

    public void setConfiguration(JDOConfiguration conf) {
        super.setConfiguration(conf);
        // The configuration must be a JDBCConfiguration, or this cast throws.
        JDBCConfiguration jconf = (JDBCConfiguration) conf;
        _rsType = jconf.getResultSetTypeConstant();
        _fetchDir = jconf.getFetchDirectionConstant();
        _batch = jconf.getFetchBatchSize();
    }

    /**
     * The result set type for large results.
     */
    public int getResultSetType() {
        return _rsType;
    }

    public int getFetchDirection() {
        return _fetchDir;
    }

    /**
     * The JDBC fetch size, or -1 for the driver's.
     */
    public int getFetchBatchSize() {
        return _batch;
    }
}
