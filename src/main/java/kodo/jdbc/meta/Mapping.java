/*
 * Declares what a mapping supplies: conversion to and from MappingInfo, schema creation through
 * map and reverseMap, the owning table and its schema references, and insert, update and delete
 * operations. Row writes come in two overload sets, one taking a RowManager and one taking a
 * JDBCStoreManager.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.RowManager;
import kodo.runtime.KodoStateManager;

/**
 * Mapping of metadata to the relational schema.
 *
 * @nojavadoc
 */
public interface Mapping {

    public MappingRepository getMappingRepository();

    public String getMappingType();

    public void toMappingInfo(MappingInfo mappingInfo);

    public void fromMappingInfo(MappingInfo mappingInfo, boolean adapt);

    public void addMappingInfoAttributes(Collection attrs);

    public boolean map();

    public void reverseMap(SchemaGroup group, ReverseMappingTool tool);

    public Table getTable();

    public void refSchemaComponents();

    public void insert(KodoStateManager sm, RowManager rowManager)
        throws SQLException;

    public void update(KodoStateManager sm, RowManager rowManager)
        throws SQLException;

    public void delete(KodoStateManager sm, RowManager rowManager)
        throws SQLException;

    /**
     * Returns a Boolean object rather than a primitive, so an implementation may answer null as
     * well as true or false.
     */
    public Boolean isCustomInsert(KodoStateManager sm);

    public Boolean isCustomUpdate(KodoStateManager sm);

    public Boolean isCustomDelete(KodoStateManager sm);

    /**
     * These overloads take the store manager itself instead of a RowManager.
     */
    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;

    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException;
}
