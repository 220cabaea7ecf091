package com.belridex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Wraps the connections a data source hands out, for example to log or
 * cache their work.
 */
public interface ConnectionDecorator {

    /**
     * Return the decorated connection.
     */
    public Connection decorate (Connection conn)
        throws SQLException;
}
