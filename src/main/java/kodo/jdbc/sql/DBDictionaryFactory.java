/*
 * Chooses, instantiates and configures the DBDictionary for a database, and can dump a JDBC
 * DatabaseMetaData as aligned name=value text. The public entry points either take a dictionary
 * class name directly, derive one from a URL or driver string, or open a connection from a
 * DataSource and inspect its metadata. All of them funnel into the private four-argument
 * createDBDictionary. That method checks license capabilities, creates the instance reflectively,
 * logs the choice, applies the property string and, when a connection is present, lets the
 * dictionary configure itself from it. Class detection is a case-insensitive substring match in
 * which the earliest matching test wins, and the class keeps no mutable state.
 */
package kodo.jdbc.sql;

import com.belridex.conf.Configurations;
import com.belridex.license.License;
import com.belridex.log.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.util.FatalDataStoreException;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Factory for creating {@link DBDictionary} instances.
 * 
 */
public class DBDictionaryFactory
{
    /**
     * Held as a fully qualified name rather than a class literal; it is resolved only later,
     * through Class.forName in createDBDictionary.
     */
    private static final String ORACLE_DICT_NAME =
        "kodo.jdbc.sql.OracleDictionary";
    /**
     * Same as the name above: a plain string that dictionaryClassForString returns and
     * createDBDictionary loads reflectively.
     */
    private static final String HSQL_DICT_NAME =
        "kodo.jdbc.sql.HSQLDictionary";

    /**
     * Supplies the package-local "warn-generic" and "using-dict" messages logged while a
     * dictionary is created.
     */
    private static final Localizer _loc = Localizer.forPackage
        (DBDictionaryFactory.class);

    /**
     * Creates and returns a dictionary instance according to the
     * given properties. (This is independent of a connection.)
     *
     * @param conf the configuration for the factory
     * @param dclass the class of the dictionary
     * @param props dictionary properties as a parseable string
     */
    public static DBDictionary createDBDictionary(JDBCConfiguration conf, 
        String dclass, String props)
    {
        // Passes a null connection, so the dictionary gets no connection-driven configuration and
        // the info log line carries no database or driver details.
        return createDBDictionary(conf, dclass, props, null);
    }

    /**
     * Calculates the dictionary to use given the passed JDBC data.
     *
     * @param conf the configuration for the factory
     * @param url the url to the database
     * @param driver the name of the driver
     * @param props dictionary properties
     */
    public static DBDictionary calculateDBDictionary(JDBCConfiguration conf,
        String url, String driver, String props)
    {
        // The URL is tried first, so it wins whenever both strings would match; a null or empty
        // URL simply yields null and falls through to the driver.
        String dclass = dictionaryClassForString(url);
        if (dclass == null)
            dclass = dictionaryClassForString(driver);
		// Unlike the DataSource variant, there is no fallback to the generic DBDictionary here;
		// callers must handle a null result when neither string is recognised.
		if (dclass == null)
            return null;
        // Goes through the connectionless overload, so nothing is read from a live database.
        return createDBDictionary(conf, dclass, props);
    }

    /**
     * Creates and returns a dictionary instance according to the
     * given properties. This method will retrieve a new connection.
     *
     * @param conf the configuration for the factory
     * @param ds the data source
     * @param props dictionary properties as a parseable string
     */
    public static DBDictionary createDBDictionary(JDBCConfiguration conf,
        DataSource ds, String props)
    {
        // Declared outside the try so the finally block can close it whatever path is taken.
        Connection conn = null;
        try
        {
            // A failure to connect surfaces as an SQLException and is wrapped below like any other
            // metadata failure.
            conn = ds.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            // The metadata URL is checked before the product name, mirroring the URL-then-driver
            // order of calculateDBDictionary.
            String dclass = dictionaryClassForString(meta.getURL());
            if (dclass == null)
                dclass = dictionaryClassForString
                    (meta.getDatabaseProductName());
            // Unrecognised databases still get a dictionary, the generic base class, which later
            // triggers the "warn-generic" warning.
            if (dclass == null)
                dclass = DBDictionary.class.getName();

            // The open connection is handed over only for the duration of the call; the private
            // method reads it but never closes it, leaving that to the finally block here.
            return createDBDictionary(conf, dclass, props, conn);
        }
        catch (SQLException se)
        {
            // Only SQLException is translated; runtime exceptions from dictionary creation pass
            // through unchanged, but the finally block still closes the connection.
            throw new FatalDataStoreException(se.toString(), se);
        }
        finally
        {
            // Runs on success as well, so the dictionary must not keep or rely on the connection
            // after construction; errors while closing are deliberately ignored so they cannot
            // mask the result or the original exception.
            if (conn != null)
                try { conn.close(); } catch (SQLException se) {}
        }
    }

    /**
     * Creates and returns a dictionary instance according to the
     * given properties. If a connection is given, the dictionary is
     * also configured from it; the caller remains responsible for it.
     *
     * @param conf the configuration for the factory
     * @param dclass the class of the dictionary
     * @param props dictionary properties as a parseable string
     * @param conn a connection retrieved by the caller, or null
     */
    private static DBDictionary createDBDictionary(JDBCConfiguration conf,
        String dclass, String props, Connection conn)
    {
        // The license is consulted three times in order: by class name before loading, by concrete
        // class after instantiation, and for batching near the end.
        License lic = conf.getLicense();
        // dictionaries outside of kodo need a license capability
        if (!dclass.startsWith("kodo."))
            lic.assertCapabilities(1024);

        DBDictionary dict = null;
        try
        {
            // The class is initialised and loaded with DBDictionary's own class loader, not the
            // thread context loader. A missing class, no public no-argument constructor, or a
            // class that is not a DBDictionary (the cast sits inside the try) all end up as
            // FatalUserException.
            dict = (DBDictionary) Class.forName(dclass, true,
                DBDictionary.class.getClassLoader()).newInstance();
        }
        catch (Exception e)
        {
            throw new FatalUserException(e.toString(), e);
        }

        // if not a product specific dictionary, warn
        Log log = conf.getLog("kodo.jdbc.JDBC");
        // The comparison is on the exact class, so subclasses of DBDictionary never warn; the
        // capability check that follows compares exact classes the same way, so a subclass of one
        // of the listed dictionaries still needs capability 2048.
        if (log.isWarnEnabled() && dict.getClass() == DBDictionary.class)
            log.warn(_loc.get("warn-generic"));

        // databases other than the listed ones need a license capability
        if (dict.getClass() != MySQLDictionary.class
            && dict.getClass() != PostgresDictionary.class
            && dict.getClass() != DerbyDictionary.class
            && dict.getClass() != FirebirdDictionary.class
            && dict.getClass() != InterbaseDictionary.class
            && dict.getClass() != HSQLDictionary.class)
            lic.assertCapabilities(2048);

        // Metadata is queried only when info logging is on, so with info disabled a connected call
        // makes no metadata requests here.
        if (log.isInfoEnabled())
        {
            // Stays empty when no connection was given. Otherwise, with product "X" version "1.0"
            // and driver "D" version "2.1", it becomes " (X 1.0 ,D 2.1)", the comma sitting after
            // the space exactly as the concatenation below builds it.
            String infoString = "";
            if (conn != null)
            {
                try
                {
                    DatabaseMetaData meta = conn.getMetaData();
                    infoString = " (" 
                        + meta.getDatabaseProductName() + " " 
                        + meta.getDatabaseProductVersion() + " ," 
                        + meta.getDriverName() + " " 
                        + meta.getDriverVersion()+ ")";
                }
                catch (SQLException se)
                {
                    // A metadata failure is only traced. Because infoString is assigned after all
                    // four getters succeed, it stays empty, and the info message is still logged.
                    if (log.isTraceEnabled())
                        log.trace(se.toString(), se);
                }
            }
            // Logs the class name chosen, which for a detected database is the name returned by
            // dictionaryClassForString, not necessarily the class name of a subclass.
            log.info(_loc.get("using-dict", dclass, infoString));
        }
        // batching requires a license capability
        if (!lic.hasCapabilities(192))
            dict.batchLimit = 0;

        // let the dictionary have access to the input properties
        Configurations.configureInstance(dict, conf, props, "DBDictionary");
        // Connection-driven configuration runs after the property string has been applied, so it
        // sees the dictionary as configured by props.
        if (conn != null)
        {
            try
            {
                // An SQLException here aborts creation as a FatalDataStoreException; the
                // connection itself is left open for the caller to close.
                dict.connectedConfiguration(conn);
            }
            catch (SQLException se)
            {
                throw new FatalDataStoreException(se.toString(), se);
            }
        }
        // At this point the dictionary has passed all license checks, had its properties applied
        // and, if possible, read the live database.
        return dict;
    }

    /**
     * Return the appropriate dictionary class name for the given product
     * or driver.
     */
    private static String dictionaryClassForString(String prod)
    {
        // Null and empty input both mean "unknown", letting callers chain lookups with a null
        // check.
        if (prod == null || prod.length() == 0)
            return null;

        // Lower-casing makes every test below case-insensitive, so a product name written in
        // capitals matches the same lower-case substring.
        prod = prod.toLowerCase();
        // Tests run top to bottom and the first hit returns, so order decides ties. A string
        // containing two of the substrings maps to whichever test comes earlier, and reordering
        // these lines can change which dictionary a database gets.
        if (prod.indexOf("oracle") != -1)
            return ORACLE_DICT_NAME;
        // Two different substrings lead to SQLServerDictionary; either one alone is enough.
        if (prod.indexOf("sqlserver") != -1)
            return SQLServerDictionary.class.getName();
        if (prod.indexOf("jsqlconnect") != -1)
            return SQLServerDictionary.class.getName();
        // Either substring alone selects DB2Dictionary.
        if (prod.indexOf("db2")!= -1 || prod.indexOf("as400")!= -1)
            return DB2Dictionary.class.getName();
        if (prod.indexOf("mysql") != -1)
            return MySQLDictionary.class.getName();
        if (prod.indexOf("postgres") != -1)
            return PostgresDictionary.class.getName();
        // Paired with the "adaptive server" test below; both return SybaseDictionary.
        if (prod.indexOf("sybase") != -1)
            return SybaseDictionary.class.getName();
        if (prod.indexOf("adaptive server") != -1)
            return SybaseDictionary.class.getName();
        if (prod.indexOf("informix") != -1)
            return InformixDictionary.class.getName();
        // Returns the string constant rather than a class name computed here, like the first test.
        if (prod.indexOf("hsql") != -1)
            return HSQL_DICT_NAME;
        if (prod.indexOf("foxpro") != -1)
            return FoxProDictionary.class.getName();
        if (prod.indexOf("interbase") != -1)
            return InterbaseDictionary.class.getName();
        // Paired with the "borland" test below; both select JDataStoreDictionary.
        if (prod.indexOf("jdatastore") != -1)
            return JDataStoreDictionary.class.getName();
        if (prod.indexOf("borland") != -1)
            return JDataStoreDictionary.class.getName();
        // Any string containing these letters matches, and everything tested after this point is
        // never reached for such a string.
        if (prod.indexOf("access") != -1)
            return AccessDictionary.class.getName();
        if (prod.indexOf("pointbase") != -1)
            return PointbaseDictionary.class.getName();
        if (prod.indexOf("empress") != -1)
            return EmpressDictionary.class.getName();
        if (prod.indexOf("firebird") != -1)
            return FirebirdDictionary.class.getName();
        // Being a plain substring test, this matches whenever the letters appear anywhere in the
        // lower-cased input, including the middle of a longer word.
        if (prod.indexOf("cache") != -1)
            return CacheDictionary.class.getName();
        if (prod.indexOf("derby") != -1)
			return DerbyDictionary.class.getName();
        // These final tests map known names explicitly to the generic DBDictionary. In the
        // DataSource path that equals the fallback, but in calculateDBDictionary it yields a
        // dictionary where otherwise null would be returned.
        if (prod.indexOf("cloudscape") != -1)
			return DBDictionary.class.getName();
        if (prod.indexOf("idb") != -1)
			return DBDictionary.class.getName();
        if (prod.indexOf("daffodil") != -1)
            return DBDictionary.class.getName();
        if (prod.indexOf("sapdb") != -1)
           return DBDictionary.class.getName();
		// No test matched; callers decide whether to fall back or give up.
		return null;
    }

    /**
     * Returns a list of datastore metadata properties as name=value
     * pairs, one per line.
     */
    public static String toString(DatabaseMetaData meta)
        throws SQLException
    {
        // Lines end with the platform separator, so the text is meant for logging or display
        // rather than parsing across systems.
        final String lineSep = System.getProperty("line.separator");
        // Filled by one long chain of appends; any values appended before a failure remain in the
        // buffer.
        StringBuffer buf = new StringBuffer();
        
        // Every getter may throw, and some drivers do not implement all of them. The catch turns
        // any Throwable, SQLException included, into a trailing "Caught throwable: " note, so in
        // practice the declared SQLException never leaves this method. The note has no line
        // separator after it.
        try {
        	
        	buf.append(pad("catalogSeparator="))
              .append(meta.getCatalogSeparator())
			  .append(lineSep)
			  .append(pad("catalogTerm="))
              .append(meta.getCatalogTerm())
			  .append(lineSep)
			  .append(pad("databaseProductName="))
              .append(meta.getDatabaseProductName())
			  .append(lineSep)
			  .append(pad("databaseProductVersion="))
              .append(meta.getDatabaseProductVersion())
			  .append(lineSep)
			  .append(pad("driverName="))
              .append(meta.getDriverName())
			  .append(lineSep)
			  .append(pad("driverVersion="))
              .append(meta.getDriverVersion())
			  .append(lineSep)
			  .append(pad("extraNameCharacters="))
              .append(meta.getExtraNameCharacters())
			  .append(lineSep)
			  .append(pad("identifierQuoteString="))
              .append(meta.getIdentifierQuoteString())
			  .append(lineSep)
			  .append(pad("numericFunctions="))
              .append(meta.getNumericFunctions())
			  .append(lineSep)
			  .append(pad("procedureTerm="))
              .append(meta.getProcedureTerm())
			  .append(lineSep)
			  .append(pad("schemaTerm="))
              .append(meta.getSchemaTerm())
			  .append(lineSep)
			  .append(pad("searchStringEscape="))
              .append(meta.getSearchStringEscape())
			  .append(lineSep)
			  .append(pad("sqlKeywords="))
              .append(meta.getSQLKeywords())
			  .append(lineSep)
			  .append(pad("stringFunctions="))
              .append(meta.getStringFunctions())
			  .append(lineSep)
			  .append(pad("systemFunctions="))
              .append(meta.getSystemFunctions())
			  .append(lineSep)
			  .append(pad("timeDateFunctions="))
              .append(meta.getTimeDateFunctions())
			  .append(lineSep)
			  .append(pad("url="))
              .append(meta.getURL())
			  .append(lineSep)
			  .append(pad("userName="))
              .append(meta.getUserName())
			  .append(lineSep)
			  .append(pad("defaultTransactionIsolation="))
              .append(meta.getDefaultTransactionIsolation())
			  .append(lineSep)
			  .append(pad("driverMajorVersion="))
              .append(meta.getDriverMajorVersion())
			  .append(lineSep)
			  .append(pad("driverMinorVersion="))
              .append(meta.getDriverMinorVersion())
			  .append(lineSep)
			  .append(pad("maxBinaryLiteralLength="))
              .append(meta.getMaxBinaryLiteralLength())
			  .append(lineSep)
			  .append(pad("maxCatalogNameLength="))
              .append(meta.getMaxCatalogNameLength())
			  .append(lineSep)
			  .append(pad("maxCharLiteralLength="))
              .append(meta.getMaxCharLiteralLength())
			  .append(lineSep)
			  .append(pad("maxColumnNameLength="))
              .append(meta.getMaxColumnNameLength())
			  .append(lineSep)
			  .append(pad("maxColumnsInGroupBy="))
              .append(meta.getMaxColumnsInGroupBy())
			  .append(lineSep)
			  .append(pad("maxColumnsInIndex="))
              .append(meta.getMaxColumnsInIndex())
			  .append(lineSep)
			  .append(pad("maxColumnsInOrderBy="))
              .append(meta.getMaxColumnsInOrderBy())
			  .append(lineSep)
			  .append(pad("maxColumnsInSelect="))
              .append(meta.getMaxColumnsInSelect())
			  .append(lineSep)
			  .append(pad("maxColumnsInTable="))
              .append(meta.getMaxColumnsInTable())
			  .append(lineSep)
			  .append(pad("maxConnections="))
              .append(meta.getMaxConnections())
			  .append(lineSep)
			  .append(pad("maxCursorNameLength="))
              .append(meta.getMaxCursorNameLength())
			  .append(lineSep)
			  .append(pad("maxIndexLength="))
              .append(meta.getMaxIndexLength())
			  .append(lineSep)
			  .append(pad("maxProcedureNameLength="))
              .append(meta.getMaxProcedureNameLength())
			  .append(lineSep)
			  .append(pad("maxRowSize="))
              .append(meta.getMaxRowSize())
			  .append(lineSep)
			  .append(pad("maxSchemaNameLength="))
              .append(meta.getMaxSchemaNameLength())
			  .append(lineSep)
			  .append(pad("maxStatementLength="))
              .append(meta.getMaxStatementLength())
			  .append(lineSep)
			  .append(pad("maxStatements="))
              .append(meta.getMaxStatements())
			  .append(lineSep)
			  .append(pad("maxTableNameLength="))
              .append(meta.getMaxTableNameLength())
			  .append(lineSep)
			  .append(pad("maxTablesInSelect="))
              .append(meta.getMaxTablesInSelect())
			  .append(lineSep)
			  .append(pad("maxUserNameLength="))
              .append(meta.getMaxUserNameLength())
			  .append(lineSep)
			  .append(pad("isCatalogAtStart="))
              .append(meta.isCatalogAtStart())
			  .append(lineSep)
			  .append(pad("isReadOnly="))
              .append(meta.isReadOnly())
			  .append(lineSep)
			  .append(pad("nullPlusNonNullIsNull="))
              .append(meta.nullPlusNonNullIsNull())
			  .append(lineSep)
			  .append(pad("nullsAreSortedAtEnd="))
              .append(meta.nullsAreSortedAtEnd())
			  .append(lineSep)
			  .append(pad("nullsAreSortedAtStart="))
              .append(meta.nullsAreSortedAtStart())
			  .append(lineSep)
			  .append(pad("nullsAreSortedHigh="))
              .append(meta.nullsAreSortedHigh())
			  .append(lineSep)
			  .append(pad("nullsAreSortedLow="))
              .append(meta.nullsAreSortedLow())
			  .append(lineSep)
			  .append(pad("storesLowerCaseIdentifiers="))
              .append(meta.storesLowerCaseIdentifiers())
			  .append(lineSep)
			  .append(pad("storesLowerCaseQuotedIdentifiers="))
              .append(meta.storesLowerCaseQuotedIdentifiers())
			  .append(lineSep)
			  .append(pad("storesMixedCaseIdentifiers="))
              .append(meta.storesMixedCaseIdentifiers())
			  .append(lineSep)
			  .append(pad("storesMixedCaseQuotedIdentifiers="))
              .append(meta.storesMixedCaseQuotedIdentifiers())
			  .append(lineSep)
			  .append(pad("storesUpperCaseIdentifiers="))
              .append(meta.storesUpperCaseIdentifiers())
			  .append(lineSep)
			  .append(pad("storesUpperCaseQuotedIdentifiers="))
              .append(meta.storesUpperCaseQuotedIdentifiers())
			  .append(lineSep)
			  .append(pad("supportsAlterTableWithAddColumn="))
              .append(meta.supportsAlterTableWithAddColumn())
			  .append(lineSep)
			  .append(pad("supportsAlterTableWithDropColumn="))
              .append(meta.supportsAlterTableWithDropColumn())
			  .append(lineSep)
			  .append(pad("supportsANSI92EntryLevelSQL="))
              .append(meta.supportsANSI92EntryLevelSQL())
			  .append(lineSep)
			  .append(pad("supportsANSI92FullSQL="))
              .append(meta.supportsANSI92FullSQL())
			  .append(lineSep)
			  .append(pad("supportsANSI92IntermediateSQL="))
              .append(meta.supportsANSI92IntermediateSQL())
			  .append(lineSep)
			  .append(pad("supportsCatalogsInDataManipulation="))
              .append(meta.supportsCatalogsInDataManipulation())
			  .append(lineSep)
			  .append(pad("supportsCatalogsInIndexDefinitions="))
              .append(meta.supportsCatalogsInIndexDefinitions())
			  .append(lineSep)
			  .append(pad("supportsCatalogsInPrivilegeDefinitions="))
              .append(meta.supportsCatalogsInPrivilegeDefinitions())
			  .append(lineSep)
			  .append(pad("supportsCatalogsInProcedureCalls="))
              .append(meta.supportsCatalogsInProcedureCalls())
			  .append(lineSep)
			  .append(pad("supportsCatalogsInTableDefinitions="))
              .append(meta.supportsCatalogsInTableDefinitions())
			  .append(lineSep)
			  .append(pad("supportsColumnAliasing="))
              .append(meta.supportsColumnAliasing())
			  .append(lineSep)
			  .append(pad("supportsConvert="))
              .append(meta.supportsConvert())
			  .append(lineSep)
			  .append(pad("supportsCoreSQLGrammar="))
              .append(meta.supportsCoreSQLGrammar())
			  .append(lineSep)
			  .append(pad("supportsCorrelatedSubqueries="))
              .append(meta.supportsCorrelatedSubqueries())
			  .append(lineSep)
			  .append(pad("supportsDataDefinitionAndDataManipulationTransactions="))
              .append(meta.supportsDataDefinitionAndDataManipulationTransactions())
			  .append(lineSep)
			  .append(pad("supportsDataManipulationTransactionsOnly="))
              .append(meta.supportsDataManipulationTransactionsOnly())
			  .append(lineSep)
			  .append(pad("supportsDifferentTableCorrelationNames="))
              .append(meta.supportsDifferentTableCorrelationNames())
			  .append(lineSep)
			  .append(pad("supportsExpressionsInOrderBy="))
              .append(meta.supportsExpressionsInOrderBy())
			  .append(lineSep)
			  .append(pad("supportsExtendedSQLGrammar="))
              .append(meta.supportsExtendedSQLGrammar())
			  .append(lineSep)
			  .append(pad("supportsFullOuterJoins="))
              .append(meta.supportsFullOuterJoins())
			  .append(lineSep)
			  .append(pad("supportsGroupBy="))
              .append(meta.supportsGroupBy())
			  .append(lineSep)
			  .append(pad("supportsGroupByBeyondSelect="))
              .append(meta.supportsGroupByBeyondSelect())
			  .append(lineSep)
			  .append(pad("supportsGroupByUnrelated="))
              .append(meta.supportsGroupByUnrelated())
			  .append(lineSep)
			  .append(pad("supportsIntegrityEnhancementFacility="))
              .append(meta.supportsIntegrityEnhancementFacility())
			  .append(lineSep)
			  .append(pad("supportsLikeEscapeClause="))
              .append(meta.supportsLikeEscapeClause())
			  .append(lineSep)
			  .append(pad("supportsLimitedOuterJoins="))
              .append(meta.supportsLimitedOuterJoins())
			  .append(lineSep)
			  .append(pad("supportsMinimumSQLGrammar="))
              .append(meta.supportsMinimumSQLGrammar())
			  .append(lineSep)
			  .append(pad("supportsMixedCaseIdentifiers="))
              .append(meta.supportsMixedCaseIdentifiers())
			  .append(lineSep)
			  .append(pad("supportsMixedCaseQuotedIdentifiers="))
              .append(meta.supportsMixedCaseQuotedIdentifiers())
			  .append(lineSep)
			  .append(pad("supportsMultipleResultSets="))
              .append(meta.supportsMultipleResultSets())
			  .append(lineSep)
			  .append(pad("supportsMultipleTransactions="))
              .append(meta.supportsMultipleTransactions())
			  .append(lineSep)
			  .append(pad("supportsNonNullableColumns="))
              .append(meta.supportsNonNullableColumns())
			  .append(lineSep)
			  .append(pad("supportsOpenCursorsAcrossCommit="))
              .append(meta.supportsOpenCursorsAcrossCommit())
			  .append(lineSep)
			  .append(pad("supportsOpenCursorsAcrossRollback="))
              .append(meta.supportsOpenCursorsAcrossRollback())
			  .append(lineSep)
			  .append(pad("supportsOpenStatementsAcrossCommit="))
              .append(meta.supportsOpenStatementsAcrossCommit())
			  .append(lineSep)
			  .append(pad("supportsOpenStatementsAcrossRollback="))
              .append(meta.supportsOpenStatementsAcrossRollback())
			  .append(lineSep)
			  .append(pad("supportsOrderByUnrelated="))
              .append(meta.supportsOrderByUnrelated())
			  .append(lineSep)
			  .append(pad("supportsOuterJoins="))
              .append(meta.supportsOuterJoins())
			  .append(lineSep)
			  .append(pad("supportsPositionedDelete="))
              .append(meta.supportsPositionedDelete())
			  .append(lineSep)
			  .append(pad("supportsPositionedUpdate="))
              .append(meta.supportsPositionedUpdate())
			  .append(lineSep)
			  .append(pad("supportsSchemasInDataManipulation="))
              .append(meta.supportsSchemasInDataManipulation())
			  .append(lineSep)
			  .append(pad("supportsSchemasInIndexDefinitions="))
              .append(meta.supportsSchemasInIndexDefinitions())
			  .append(lineSep)
			  .append(pad("supportsSchemasInPrivilegeDefinitions="))
              .append(meta.supportsSchemasInPrivilegeDefinitions())
			  .append(lineSep)
			  .append(pad("supportsSchemasInProcedureCalls="))
              .append(meta.supportsSchemasInProcedureCalls())
			  .append(lineSep)
			  .append(pad("supportsSchemasInTableDefinitions="))
              .append(meta.supportsSchemasInTableDefinitions())
			  .append(lineSep)
			  .append(pad("supportsSelectForUpdate="))
              .append(meta.supportsSelectForUpdate())
			  .append(lineSep)
			  .append(pad("supportsStoredProcedures="))
              .append(meta.supportsStoredProcedures())
			  .append(lineSep)
			  .append(pad("supportsSubqueriesInComparisons="))
              .append(meta.supportsSubqueriesInComparisons())
			  .append(lineSep)
			  .append(pad("supportsSubqueriesInExists="))
              .append(meta.supportsSubqueriesInExists())
			  .append(lineSep)
			  .append(pad("supportsSubqueriesInIns="))
              .append(meta.supportsSubqueriesInIns())
			  .append(lineSep)
			  .append(pad("supportsSubqueriesInQuantifieds="))
              .append(meta.supportsSubqueriesInQuantifieds())
			  .append(lineSep)
			  .append(pad("supportsTableCorrelationNames="))
              .append(meta.supportsTableCorrelationNames())
			  .append(lineSep)
			  .append(pad("supportsTransactions="))
              .append(meta.supportsTransactions())
			  .append(lineSep)
			  .append(pad("supportsUnion="))
              .append(meta.supportsUnion())
			  .append(lineSep)
			  .append(pad("supportsUnionAll="))
              .append(meta.supportsUnionAll())
			  .append(lineSep)
			  .append(pad("usesLocalFilePerTable="))
              .append(meta.usesLocalFilePerTable())
			  .append(lineSep)
			  .append(pad("usesLocalFiles="))
              .append(meta.usesLocalFiles())
			  .append(lineSep)
			  .append(pad("allProceduresAreCallable="))
              .append(meta.allProceduresAreCallable())
			  .append(lineSep)
			  .append(pad("allTablesAreSelectable="))
              .append(meta.allTablesAreSelectable())
			  .append(lineSep)
			  .append(pad("dataDefinitionCausesTransactionCommit="))
              .append(meta.dataDefinitionCausesTransactionCommit())
			  .append(lineSep)
			  .append(pad("dataDefinitionIgnoredInTransactions="))
              .append(meta.dataDefinitionIgnoredInTransactions())
			  .append(lineSep)
			  .append(pad("doesMaxRowSizeIncludeBlobs="))
              .append(meta.doesMaxRowSizeIncludeBlobs())
			  .append(lineSep)
			  .append(pad("supportsBatchUpdates="))
              .append(meta.supportsBatchUpdates())
			  .append(lineSep);
        } catch (Throwable t) {
        	// catch all exceptions and return whatever we can
        	buf.append("Caught throwable: ").append(t);
        }
        // Returns either the full listing, one name=value per line, or the lines completed before
        // the first failure plus the note.
        return buf.toString();
    }

    /**
     * Right-pads a label with spaces to 54 characters so the values line up in a column. "url=" (4
     * characters) gets 50 spaces, and "supportsDataDefinitionAndDataManipulationTransactions=" is
     * exactly 54 characters, so it gets none.
     */
    private static String pad(String str)
    {
        StringBuffer sb = new StringBuffer(str);
        // Labels already at or over 54 characters are returned unchanged, never truncated.
        while (sb.length() < 54)
            sb.append(" ");
        return sb.toString();
    }
}
