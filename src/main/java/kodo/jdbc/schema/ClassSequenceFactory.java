/*
 * Fetches the next value of a database sequence by running a query built from a MessageFormat
 * pattern. Placeholder {0} gets a sequence name read from the class mapping or its persistent
 * superclasses, or the configured default when none has one, and {1} gets the table name. getNext
 * opens a connection, reads the first column of the first row and closes everything. main and run
 * apply command-line options to a configuration, then print the next value for each named class,
 * or for the default sequence when no class is named.
 */
package kodo.jdbc.schema;

import com.belridex.conf.Configurations;
import com.belridex.meta.ClassArgParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.MappingRepository;
import kodo.meta.JDOEntityResolver;
import kodo.util.UserException;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Sequence factory that can look for sequence names as class-level
 * extensions under the key "jdbc-sequence-name", falling back to the
 * configured sequence name.
 */
public class ClassSequenceFactory
    implements SequenceFactory
{    
    /**
     * The extension key for the sequence name.
     */
    public static final String SEQUENCE_EXT = "jdbc-sequence-name";

    /**
     * Cached class object that both the localizer and run fill lazily through loadClass.
     */
    static Class sequenceFactoryClass;
    
    /**
     * The ternary stores the loaded class on first use, so later lookups reuse the cached value.
     */
    private static Localizer _loc = Localizer.forPackage
        (sequenceFactoryClass == null 
          ? (sequenceFactoryClass =
             loadClass("kodo.jdbc.schema.ClassSequenceFactory")) 
          : sequenceFactoryClass);

    /**
     * With these defaults the query becomes "select JDOSEQUENCE.NEXTVAL from DUAL".
     */
    private String _seqName = "JDOSEQUENCE";
    private String _dual = "DUAL";
    private String _format = "select {0}.NEXTVAL from {1}";
   
    public String getTableName() {
        return _dual;
    }

    public void setTableName(String name) {
        _dual = name;
    }

    public String getFormat() {
        return _format;
    }

    public void setFormat(String messageFormat) {
        _format = messageFormat;
    }
    
    public String getSequenceName() {
        return _seqName;
    }

    public void setSequenceName(String seqName) {
        _seqName = seqName;
    }

    public void addSchema(ClassMapping mapping, SchemaGroup group) {}

    public synchronized long getNext(ClassMapping mapping, DataSource ds)
	throws SQLException {

        // extract the name of the sequence.  This can be defined as an
        // extension of this class, or one of its superclasses.
        String seqName = null;
        // A subclass's extension wins because the walk stops at the first non-null value; a null
        // mapping, as run passes with no arguments, skips the loop.
        while (seqName == null && mapping != null) {
            seqName = mapping.getStringExtension("jdbc-sequence-name");
            mapping = mapping.getPCSuperclassMapping();
        }
        // MessageFormat treats single quotes in the pattern as quoting, so a literal quote in a
        // custom format must be doubled.
        if (seqName == null)
            seqName = getSequenceName();

        // fill in the sql
        String sql = MessageFormat.format(getFormat(), 
            new Object[] { seqName, getTableName() });


        // execute the sql
	Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
	try {
	    // Every call takes its own connection and releases it in finally, so no connection is held
	    // between calls.
	    conn = ds.getConnection();
            ps = conn.prepareStatement(sql);
	    rs = ps.executeQuery();
            // An empty result set is reported as a UserException that carries the SQL text.
            if (!rs.next())
                throw new UserException(_loc.get("invalid-seq-sql", sql));

	    return rs.getLong(1);
	} finally {
            // Resources close in reverse order of opening, and close failures are ignored so they
            // cannot replace the returned value or the original exception.
            if (rs != null)
                try { rs.close(); } catch (SQLException se) {}
            if (ps != null)
                try { ps.close(); } catch (SQLException se) {}
            if (conn != null)
                try { conn.close(); } catch (SQLException se) {}
	}
    }

    public synchronized boolean ensureCapacity(int count, ClassMapping cm,
        DataSource ds) {
        // Always returns false, so no block of values is reserved ahead of time.
        return false;
    }

    /**
     * Command-line tool that prints the next sequence values.
     */
    public static void main(String[] args)
        throws SQLException {
        Options opts = new Options();
        // args is replaced by the value setFromCmdLine returns, and run treats those entries as
        // class arguments.
        args = opts.setFromCmdLine(args);
        JDBCConfiguration conf = new JDBCConfigurationImpl();
        try {
            if (!run(conf, args, opts))
                System.out.println(_loc.get("cls-seq-usage"));
        } finally {
            // The configuration is closed even when run throws.
            conf.close();
        }
    }

    /**
     * Run the sequence generator.
     */
    public static boolean run(JDBCConfiguration conf, String[] args, 
        Options opts) throws SQLException {
        // Returning false here makes main print the usage text.
        if (opts.containsKey("help") || opts.containsKey("-help"))
            return false;

        // Options must be applied before the repository and class resolver are read from the
        // configuration.
        Configurations.populateConfiguration(conf, opts);
        MappingRepository repos = conf.getMappingRepository();
        ClassLoader loader = conf.getClassResolverInstance().
            getClassLoader((sequenceFactoryClass == null 
            	? (sequenceFactoryClass =
                   loadClass("kodo.jdbc.schema.ClassSequenceFactory")) 
            	: sequenceFactoryClass), null);

        // run
        run(conf, args, repos, loader);
        return true;
    }

    /**
     * Run the generator.
     */
    public static void run(JDBCConfiguration conf, String[] args,
        MappingRepository repos, ClassLoader loader) throws SQLException {
        // the configured native factory carries the database's query
        SequenceFactory configured = conf.getSequenceFactoryInstance();
        // Reusing a configured ClassSequenceFactory keeps its format, table and sequence name; any
        // other factory type falls back to the defaults.
        ClassSequenceFactory seq = (configured instanceof ClassSequenceFactory)
            ? (ClassSequenceFactory) configured : new ClassSequenceFactory();
        ClassArgParser classArgParser = new ClassArgParser();
        classArgParser.setClassLoader(loader);
        classArgParser.setEntityResolver(new JDOEntityResolver());
        // One data source serves every getNext call in the loop below.
        DataSource ds = conf.getDataSource2(null);

        // for each argument, and for each class described by the argument,
        // print out the next sequence value
        for (int i = 0; i < args.length; i++) {
            Class[] cls = classArgParser.parseClasses(args[i]);
            for (int j = 0; j < cls.length; j++) {
                // The repository mapping lets getNext find a sequence extension on the class or
                // its superclasses.
                long id = seq.getNext(repos.getMapping(cls[j], null, true), ds);
                System.out.println(cls[j].getName() + ": " + id);
            }
        }

        // with no arguments, use the default sequence
        if (args.length == 0)
            System.out.println(seq.getNext(null, ds));
    }

    /**
     * The checked ClassNotFoundException becomes an unchecked error so the call can sit inside a
     * static field initializer.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
