package com.belridex.jdbc;

import java.util.EventListener;

/**
 * Marks listeners to the JDBC work of the relational layer; the
 * configuration keeps them as plugins.
 */
public interface JDBCListener
    extends EventListener {
}
