/*
 * Forwards every query call to a wrapped KodoQuerySPI, so that subclasses can override only the
 * calls they need to change. Standard JDO Query methods are reached through a cast to
 * javax.jdo.Query and KodoQuery methods through a cast to KodoQuery. The delegate must therefore
 * implement both, or those calls throw ClassCastException. SPI methods call the delegate directly.
 * Apart from the delegate no state is kept, so results and exceptions come straight from the
 * delegate.
 */
package kodo.query;

import org.apache.commons.collections.map.LinkedMap;

import java.util.Collection;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import kodo.meta.ClassMetaData;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoExtent;

public class DelegatingKodoQuerySPI
	implements KodoQuerySPI
{
	/**
	 * Set once by the constructor, so a wrapper always targets the same query; a null delegate
	 * makes each forwarded call throw NullPointerException.
	 */
	protected final KodoQuerySPI _delegate;


	// CONSTRUCTORS //////////////////////////////////////////////////////////////////////////

	protected DelegatingKodoQuerySPI (KodoQuerySPI delegate)
	{
		// Stored without a null check; the constructor is protected, so instances come from
		// subclasses or this package.
		_delegate = delegate;
	}


	// Query implementation ////////////////////////////////////////////////////////////////////

	public void setClass (Class cls)
	{
		((Query) _delegate).setClass (cls);
	}


	/**
	 * The Extent and Collection overloads are forwarded separately so that the delegate's own
	 * overload resolution picks the candidate source.
	 */
	public void setCandidates (Extent candidates)
	{
		((Query) _delegate).setCandidates (candidates);
	}


	public void setCandidates (Collection candidates)
	{
		((Query) _delegate).setCandidates (candidates);
	}


	/**
	 * The filter string is passed on unparsed; any syntax errors surface from the delegate, here
	 * or at compile or execute.
	 */
	public void setFilter (String filter)
	{
		((Query) _delegate).setFilter (filter);
	}


	public void declareImports (String imports)
	{
		((Query) _delegate).declareImports (imports);
	}


	public void declareParameters (String parameters)
	{
		((Query) _delegate).declareParameters (parameters);
	}


	public void declareVariables (String variables)
	{
		((Query) _delegate).declareVariables (variables);
	}


	public void setOrdering (String ordering)
	{
		((Query) _delegate).setOrdering (ordering);
	}


	public void setIgnoreCache (boolean ignoreCache)
	{
		((Query) _delegate).setIgnoreCache (ignoreCache);
	}


	public boolean getIgnoreCache ()
	{
		return ((Query) _delegate).getIgnoreCache ();
	}


	/**
	 * Compilation is left wholly to the delegate, so overriding only setFilter without this method
	 * would compile the delegate's own state.
	 */
	public void compile ()
	{
		((Query) _delegate).compile ();
	}


	public java.lang.Object execute ()
	{
		// Every execute variant passes its parameters unchanged and returns the delegate's result
		// object as is.
		return ((Query) _delegate).execute ();
	}


	public java.lang.Object execute (java.lang.Object param)
	{
		return ((Query) _delegate).execute (param);
	}


	public java.lang.Object execute (java.lang.Object param1, java.lang.Object param2)
	{
		return ((Query) _delegate).execute (param1, param2);
	}


	public java.lang.Object execute (java.lang.Object param1, java.lang.Object param2, java.lang.Object param3)
	{
		return ((Query) _delegate).execute (param1, param2, param3);
	}


	/**
	 * The map and array forms forward the caller's container itself, so later changes to it by the
	 * caller remain visible to the delegate.
	 */
	public java.lang.Object executeWithMap (Map parameters)
	{
		return ((Query) _delegate).executeWithMap (parameters);
	}


	public java.lang.Object executeWithArray (java.lang.Object[] parameters)
	{
		return ((Query) _delegate).executeWithArray (parameters);
	}


	public PersistenceManager getPersistenceManager ()
	{
		return ((Query) _delegate).getPersistenceManager ();
	}


	/**
	 * Closing results goes to the delegate that produced them; a subclass that wraps results must
	 * also override close and closeAll.
	 */
	public void close (java.lang.Object result)
	{
		((Query) _delegate).close (result);
	}


	public void closeAll ()
	{
		((Query) _delegate).closeAll ();
	}


	public void closeResources ()
	{
		// Called on the SPI interface directly rather than through the Query cast.
		_delegate.closeResources ();
	}


	// KodoQuery implementation /////////////////////////////////////////////////////////////////////

	public String getLanguage ()
	{
		return ((KodoQuery) _delegate).getLanguage ();
	}


	public FetchConfiguration getFetchConfiguration ()
	{
		return ((KodoQuery) _delegate).getFetchConfiguration ();
	}


	public Collection getFilterListeners ()
	{
		// The listener collection is the delegate's own, returned without copying here.
		return ((KodoQuery) _delegate).getFilterListeners ();
	}


	/**
	 * Adding and removing filter and aggregate listeners change the delegate's registrations, so
	 * they affect the wrapped query too.
	 */
	public void addFilterListener (FilterListener listener)
	{
		((KodoQuery) _delegate).addFilterListener (listener);
	}


	public void removeFilterListener (FilterListener listener)
	{
		((KodoQuery) _delegate).removeFilterListener (listener);
	}


	public Collection getAggregateListeners ()
	{
		return ((KodoQuery) _delegate).getAggregateListeners ();
	}


	public void addAggregateListener (AggregateListener listener)
	{
		((KodoQuery) _delegate).addAggregateListener (listener);
	}


	public void removeAggregateListener (AggregateListener listener)
	{
		((KodoQuery) _delegate).removeAggregateListener (listener);
	}


	public String[] getDataStoreActions (Map parameters)
	{
		// The parameter map is forwarded unchanged to build the delegate's data store actions.
		return ((KodoQuery) _delegate).getDataStoreActions (parameters);
	}


	public KodoExtent getCandidateExtent ()
	{
		return ((KodoQuery) _delegate).getCandidateExtent ();
	}


	public java.util.Collection getCandidateCollection ()
	{
		return ((KodoQuery) _delegate).getCandidateCollection ();
	}


	public java.lang.Class getCandidateClass ()
	{
		return ((KodoQuery) _delegate).getCandidateClass ();
	}


	public boolean hasSubclasses ()
	{
		return ((KodoQuery) _delegate).hasSubclasses ();
	}


	public String getQueryString()
	{
		return ((KodoQuery) _delegate).getQueryString();
	}


	public String getFilter()
	{
		return ((KodoQuery) _delegate).getFilter();
	}


	public String getOrdering()
	{
		return ((KodoQuery) _delegate).getOrdering();
	}


	public String getImports()
	{
		return ((KodoQuery) _delegate).getImports();
	}


	public String getParameters()
	{
		return ((KodoQuery) _delegate).getParameters ();
	}


	public String getVariables ()
	{
		return ((KodoQuery) _delegate).getVariables ();
	}


	public void setUnique (boolean unique)
	{
		((KodoQuery) _delegate).setUnique (unique);
	}


	public boolean isUnique ()
	{
		return ((KodoQuery) _delegate).isUnique ();
	}


	public void setResult (String result)
	{
		((KodoQuery) _delegate).setResult (result);
	}


	public String getResult ()
	{
		return ((KodoQuery) _delegate).getResult ();
	}


	public void setResultClass (Class resultClass)
	{
		((KodoQuery) _delegate).setResultClass (resultClass);
	}


	public Class getResultClass ()
	{
		return ((KodoQuery) _delegate).getResultClass ();
	}


	public void setGrouping (String grouping)
	{
		((KodoQuery) _delegate).setGrouping (grouping);
	}


	public String getGrouping ()
	{
		return ((KodoQuery) _delegate).getGrouping ();
	}


	/**
	 * Start and end indices are forwarded without any range or order check in this class.
	 */
	public void setRange (long startIndex, long endIndex)
	{
		((KodoQuery) _delegate).setRange (startIndex, endIndex);
	}


	public long getStartIndex ()
	{
		return ((KodoQuery) _delegate).getStartIndex ();
	}


	public long getEndIndex ()
	{
		return ((KodoQuery) _delegate).getEndIndex ();
	}


	/**
	 * Extensions are stored by the delegate; setExtensions forwards the whole map in one call.
	 */
	public void addExtension (String key, java.lang.Object value)
	{
		((KodoQuery) _delegate).addExtension (key, value);
	}


	public void setExtensions (Map extensions)
	{
		((KodoQuery) _delegate).setExtensions (extensions);
	}


	// KodoQuerySPI implementation //////////////////////////////////////////////////////////////

	public void setQuery (final java.lang.Object query)
	{
		// Hands the query object to the delegate directly; the parameter is final only within this
		// method.
		_delegate.setQuery (query);
	}


	public boolean isQueryStringPreferred ()
	{
		return _delegate.isQueryStringPreferred ();
	}


	public boolean isAggregate ()
	{
		return _delegate.isAggregate ();
	}


	public ClassMetaData[] getAccessPathMetaDatas ()
	{
		return _delegate.getAccessPathMetaDatas ();
	}


	public String[] getImportPackages ()
	{
		return _delegate.getImportPackages ();
	}


	/**
	 * Returns the delegate's ordered map of parameter types as given.
	 */
	public LinkedMap getParameterTypes ()
	{
		return _delegate.getParameterTypes ();
	}


	public Map getVariableTypes ()
	{
		return _delegate.getVariableTypes ();
	}


	/**
	 * The ordering clauses and ascending flags come from separate calls, each forwarded
	 * independently.
	 */
	public String[] getOrderingClauses ()
	{
		return _delegate.getOrderingClauses ();
	}


	public boolean[] getAscending ()
	{
		return _delegate.getAscending ();
	}


	public String[] getResultClauses ()
	{
		return _delegate.getResultClauses ();
	}


	public java.lang.Class[] getResultTypes ()
	{
		return _delegate.getResultTypes ();
	}


	public String[] getAliases ()
	{
		return _delegate.getAliases ();
	}


	public String getAlias ()
	{
		return _delegate.getAlias ();
	}


	public boolean isDistinct ()
	{
		return _delegate.isDistinct ();
	}


	public String[] getGroupingClauses ()
	{
		return _delegate.getGroupingClauses ();
	}


	public String getHaving ()
	{
		return _delegate.getHaving ();
	}


	/**
	 * Locking is forwarded directly, so any required pairing with unlock is the delegate's
	 * concern.
	 */
	public void lock ()
	{
		_delegate.lock ();
	}


	public void unlock ()
	{
		_delegate.unlock ();
	}


	/**
	 * The result packer provider is stored on the delegate, and the getter reads it back from
	 * there.
	 */
	public void setResultPackerProvider (ResultPackerProvider provider)
	{
		_delegate.setResultPackerProvider (provider);
	}


	public ResultPackerProvider getResultPackerProvider ()
	{
		return _delegate.getResultPackerProvider ();
	}
}
