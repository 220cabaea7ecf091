/*
 * Turns jdoquery XML documents into QueryMetaData objects through callbacks from its base parser.
 * startClass records the enclosing class name, and startQuery creates the current metadata from
 * the query element's attributes. Nested elements and element text then fill in more fields, and
 * endQuery hands the metadata to the result list. When a parse finishes, each result is added to
 * the repository, which is created on demand if none was set. The current class and query are held
 * in fields, so the callbacks must arrive in document order.
 */
package kodo.meta;

import com.belridex.meta.CFMetaDataParser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;

import kodo.conf.JDOConfiguration;
import kodo.util.UserException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Parses an document for meta data objects.
 * 
 */
public class QueryMetaDataParser
    extends CFMetaDataParser
{
    private static final String DOCTYPE_DEC = "<!DOCTYPE jdoquery "
        + "SYSTEM 'file:/javax/jdo/jdoquery.dtd'>";

    private final static Localizer _loc = Localizer.forPackage
        (QueryMetaDataParser.class);

    private final static NamedQueryEntityResolver _resolver = 
        new NamedQueryEntityResolver ();

    private final JDOConfiguration _conf;
    private QueryMetaDataRepository _repos = null;

    // temporary state variables
    private String _cls = null;
    private QueryMetaData _meta = null;

    public QueryMetaDataParser (JDOConfiguration conf)
    {
        _conf = conf;
	setLog (conf.getLog ("kodo.MetaData"));
	setParseText (true);
	setValidating (true);
    }
    
    public QueryMetaDataRepository getRepository ()
    {
        // The repository is created lazily on first use, so finish always has somewhere to put its
        // results.
        if (_repos == null)
            _repos = new QueryMetaDataRepository (_conf);
        return _repos;
    }

    public void setRepository (QueryMetaDataRepository repos)
    {
        _repos = repos;
    }

    protected void finish ()
    {
	super.finish ();
	QueryMetaDataRepository repos = getRepository ();
	// addMetaData keys each entry by class and name, so a query repeated in a document replaces
	// the earlier one.
	for (Iterator itr = getResults ().iterator (); itr.hasNext ();)
            repos.addMetaData ((QueryMetaData) itr.next ());
    }

    protected String getExtension ()
    {
	return "jdoquery";
    }

    protected String getExpectedRootName ()
    {
	return "jdoquery";
    }

    protected void reset ()
    {
	super.reset ();
	_meta = null;
    }

    protected Reader getDocType ()
	throws IOException
    {
        return new StringReader (DOCTYPE_DEC);
    }

    protected void startClass (String className, Attributes attrs)
        throws SAXException
    {
        // Stores the resolved class's name so that each query inside this class element gets it as
        // its candidate class.
        _cls = classForName (className, false).getName ();
    }

    protected void endClass (String className)
    {
        _cls = null;
    }

    protected void startClassElement (String name, Attributes attrs)
	throws SAXException
    {
	// elements are told apart by their first letter only
	switch (name.charAt (0))
	{
	    // Names starting with any other letter do nothing on start; filter, jdoql and sql are
	    // handled only at their end, where their text is read.
	    case 'd':
		startDeclarations (attrs);
		break;
	    case 'q':
		startQuery (attrs);
		break;
	    case 'r':
		startResult (attrs);
		break;
	}
    }

    protected void endClassElement (String name)
	throws SAXException
    {
	switch (name.charAt (0))
	{
	    case 'f':
		endFilter ();
		break;
	    case 'j':
		endJDOQL ();
		break;
	    case 'q':
		endQuery ();
		break;
	    case 'r':
		endResult ();
		break;
	    case 's':
		endSQL ();
		break;
	}
    }
    
    protected void startQuery (Attributes attrs)
	throws SAXException
    {
	_meta = new QueryMetaData (_cls, attrs.getValue ("name"));
        // The language is set before the query text so that setJDOQL, setFilter and setSQL can
        // check it; a sql attribute then forces the language to javax.jdo.query.SQL.
        _meta.setLanguage (attrs.getValue ("language"));

	setJDOQL (attrs.getValue ("jdoql"));
	setFilter (attrs.getValue ("filter"));
	setSQL (attrs.getValue ("sql"));
	
	_meta.setOrdering (attrs.getValue ("ordering"));
	// Any value other than exactly "false", including a missing attribute, includes subclasses.
	_meta.setIncludeSubclasses (!"false".equals 
	    (attrs.getValue ("include-subclasses")));
	
	String value = attrs.getValue ("ignore-cache");
	if (value != null)
	    _meta.setIgnoreCache ("true".equals (value));

	value = attrs.getValue ("range");
	if (value != null)
	{
	    // Expects two comma-separated parts. For example, "0, 10" gives 0 and 10 after trimming,
	    // and "5, Long.MAX_VALUE" gives an open end, while "1,2,3" or a non-numeric part reports
	    // bad-range.
	    String[] indexes = Strings.split (value, ",", 0);
	    if (indexes.length != 2)
		throwException (_loc.get ("bad-range", value, _meta.getName ()));
	    
	    try
	    {
		indexes[0] = indexes[0].trim ();
		indexes[1] = indexes[1].trim ();
		
		long start = Long.parseLong (indexes[0]);
		long end;
		if ("Long.MAX_VALUE".equals (indexes[1]))
		    end = Long.MAX_VALUE;
		else
		    end = Long.parseLong (indexes[1]);
		_meta.setRange (start, end);
	    }
	    catch (NumberFormatException nfe)
	    {
		throwException (_loc.get ("bad-range", value, _meta.getName ()));
	    }
	}
	_meta.setSourceFile (getSourceFile ());
    }

    private void setJDOQL (String jdoql) 
	throws SAXException
    {
	if (jdoql == null) return;

	// jdoql and sql share one query-string slot, so giving both, or giving the same one as both
	// attribute and element, reports already-string.
	if (_meta.getQueryString () != null)
	    throwException (_loc.get ("already-string", "jdoql", _meta.getName ()));
	if (_meta.getLanguage () != null
	    && "javax.jdo.query.SQL".equals (_meta.getLanguage ()))
	    throwException (_loc.get ("jdoql-in-sql-query", _meta.getName ()));
	_meta.setQueryString (jdoql);
    }

    private void setFilter (String filter) 
	throws SAXException
    {
	if (filter == null) return;

	if (_meta.getFilter () != null)
	    throwException (_loc.get ("already-string", "filter", _meta.getName ()));
	if (_meta.getLanguage () != null
	    && "javax.jdo.query.SQL".equals (_meta.getLanguage ()))
	    throwException (_loc.get ("filter-in-sql-query", _meta.getName ()));
	_meta.setFilter (filter);
    }

    private void setSQL (String sql) 
	throws SAXException
    {
	if (sql == null) return;

	if (_meta.getQueryString () != null)
	    throwException (_loc.get ("already-string", "sql", _meta.getName ()));
	// An SQL query body is rejected when a different language was declared for the query.
	if (_meta.getLanguage () != null
	    && !"javax.jdo.query.SQL".equals (_meta.getLanguage ()))
	    throwException (_loc.get ("sql-in-jdoql-query", _meta.getName ()));
	_meta.setQueryString (sql);
	_meta.setLanguage ("javax.jdo.query.SQL");
    }
    
    protected void endQuery ()
    {
	// Passes the finished query to the base parser's results; finish later moves all results into
	// the repository.
	addResult (_meta);
	_meta = null;
    }
    
    protected void startDeclarations (Attributes attrs)
	throws SAXException
    {
	// Relies on startQuery having created _meta, so declarations are valid only inside a query
	// element.
	_meta.setImports (attrs.getValue ("imports"));
	_meta.setParameters (attrs.getValue ("parameters"));
	_meta.setVariables (attrs.getValue ("variables"));
    }

    protected void startResult (Attributes attrs)
	throws SAXException
    {
	String val = attrs.getValue ("unique");
	if (val != null)
	    _meta.setUnique ("true".equals (val));
	_meta.setGrouping (attrs.getValue ("grouping"));
	try
	{
	    // Any failure resolving the result class, checked or not, is rethrown as a UserException
	    // that names the class and the query.
	    _meta.setResultClass (classForName (attrs.getValue ("class"), 
		false));
	}
	catch (Throwable t)
	{
	    throw new UserException (_loc.get ("bad-result-cls", 
		attrs.getValue ("class"), _meta.getName ()), t);
	}
    }

    protected void endResult ()
    {
	// The element's text becomes the result expression; unique, grouping and class come from its
	// start tag.
	_meta.setResult (getText ());
    }

    protected void endFilter ()
	throws SAXException
    {
	setFilter (getText ());
    }

    protected void endSQL ()
	throws SAXException
    {
	setSQL (getText ());
    }

    protected void endJDOQL ()
	throws SAXException
    {
	setJDOQL (getText ());
    }

    // try the named query resolver first, then fall back to the default
    public InputSource resolveEntity(String pub, String sys)
      throws SAXException{
      InputSource repl = null;
      // The named query resolver is tried first, and the base parser is asked only when it returns
      // null. SAX and runtime exceptions pass through unchanged, and any other checked exception
      // is wrapped in a SAXException.
      repl = _resolver.resolveEntity(pub, sys);
      try{
	return repl == null ? super.resolveEntity(pub, sys) : repl;
      }
      catch (SAXException e){
	throw e;
      }
      catch (RuntimeException e){
	throw e;
      }
      catch (Exception e){
	throw new SAXException(e);
      }
    }
}
