package com.belridex.jdbc;

import java.sql.DatabaseMetaData;

/**
 * Database metadata that wraps the metadata of a decorated connection.
 */
public interface DelegatingDatabaseMetaData
    extends DatabaseMetaData {

    /**
     * The metadata of the driver, under all wrappers.
     */
    public DatabaseMetaData getInnermostDelegate ();
}
