package kodo.ee;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.naming.NamingException;

/**
 * Base JDO entity bean. Performs EJB 2.0 CMP-like elision of findByPrimary and
 * remove to deferr persistence management to the container. For finder methods,
 * the absence of a Query in the public abstract method signature can be seen as
 * a symbolic link to the JDO extent.
 *
 * <pre>
 * public abstract MyPerson findByPrimaryKey (Object pk) throws FinderException;
 *
 * public abstract Collection findAllPersons ()
 *     throws FinderException;
 * </pre>
 *
 * Obviously this can be expanded to include defining more Query parameters via
 * a combination of Query and setter abstract methods, but that is not shown
 * explicitly here.
 *
 * <p/>
 * <strong>Example Implementation</strong>
 * <pre>
 * public abstract class MyPersonBean extends JDOEntityBean {
 * 
 *     public abstract void setName(String name);
 *  
 *     public abstract String getName();
 * 
 *     public Class getPersistentClass() {
 *         return MyPerson.class;
 *     }
 *  
 *     public abstract Collection findAllPersons()
 *         throws FinderException;
 * 
 *     public Object ejbFindAllPersons()
 *         throws FinderException {
 *         return ejbFindByQuery("SELECT FROM " + MyPerson.class.getName() + 
 *             " ORDER BY name");
 *     }
 * }
 * </pre>
 *
 * No remove() method for the local EJB instance needs to be defined in the leaf
 * bean implementation. Calling remove() on the local EJB instance will delete
 * the JDO instance.
 * 
 */
public abstract class JDOEntityBean extends JDOBean implements EntityBean {
	protected EntityContext ctx = null;
	private Object _jdoInstance = null;

	public JDOEntityBean() {
	}

	/**
	 * Abstract method to override to return the {@link Class} of the
	 * {@link javax.jdo.spi.PersistenceCapable} instance for this operation.
	 */
	public abstract Class getPersistentClass();

	/**
	 * Subclasses can override to perform more sophesticated pre-processing
	 * before creation of the {@link javax.jdo.spi.PersistenceCapable} instance.
	 */
	public Object createPersistent() throws InstantiationException,
			IllegalAccessException {
		return getPersistentClass().newInstance();
	}

	/**
	 * Get the persistence-capable instance for the persistent class of this
	 * bean. If the class of this persistent bean had multiple,
	 * JDO-persistence-capable subclasses, the subclasses of this class could
	 * easily override this method to return the actual instance for these
	 * classes.
	 */
	public Serializable getPersistenceCapableInstance() {
		if (_jdoInstance != null) {
			// An instance cached under an earlier persistence manager is dropped and reloaded
			// through the current one.
			if (JDOHelper.getPersistenceManager(_jdoInstance) != getPersistenceManager()) {
				_jdoInstance = null;
			}
		}
		if (_jdoInstance == null) {
			getPersistenceCapableByCtx();
		}
		return (Serializable) _jdoInstance;
	}

	/**
	 * Get the {@link javax.jdo.spi.PersistenceCapable} from the bean context.
	 */
	private void getPersistenceCapableByCtx() {
		_jdoInstance = null;
		// The container's primary key is used directly as the JDO object id, because ejbCreate
		// returns the object id as the key.
		Object id = ctx.getPrimaryKey();
		if (id == null) {
			throw new EJBException("id == null (" + ctx + ")");
		}
		_jdoInstance = getById(id);
	}

	/**
	 * Create a new persistent bean and return its object id.
	 * 
	 */
	public Object ejbCreate() throws EJBException, RemoteException {
		ejbLog("ejbCreate");
		try {
			_jdoInstance = createPersistent();
			getPersistenceManager().makePersistent(_jdoInstance);
			// The id is read only after makePersistent, since a transient instance has no object
			// id.
			Object id = JDOHelper.getObjectId(_jdoInstance);
			if (id == null) {
				throw new EJBException("id == null (" + _jdoInstance + ")");
			}
			return id;
		} catch (InstantiationException ie) {
			throw ejbException(ie);
		} catch (IllegalAccessException iae) {
			throw ejbException(iae);
		}
	}

	public void ejbPostCreate() throws EJBException, RemoteException {
		ejbLog("ejbPostCreate");
	}

	public void ejbActivate() throws EJBException, RemoteException {
		ejbLog("ejbActivate");
		// Activation reloads only when the context already carries a key.
		if (ctx != null && ctx.getPrimaryKey() != null) {
			getPersistenceCapableByCtx();
		}
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		ejbLog("ejbPassivate");
		// The cached instance must be cleared before the manager closes, so no stale reference
		// survives passivation.
		_jdoInstance = null;
		getPersistenceManager().close();
	}

	/**
	 * Implementation of ejbRemove to delete this entity from the store. The
	 * instance is looked up again by its object id in the current
	 * persistence manager before it is deleted.
	 * 
	 */
	public void ejbRemove() throws EJBException, RemoteException {
		ejbLog("ejbRemove");
		PersistenceManager pm = getPersistenceManager();

		// The instance is loaded again from the context's primary key through the current
		// manager before deletion.
		getPersistenceCapableByCtx();
		Object oid = JDOHelper.getObjectId(_jdoInstance);
		pm.deletePersistent(pm.getObjectById(oid, false));
	}

	public void ejbLoad() throws EJBException, RemoteException {
		ejbLog("ejbLoad");
		// Called only to confirm a manager can be obtained; the instance itself is loaded lazily.
		getPersistenceManager();
	}

	public void ejbStore() throws EJBException, RemoteException {
		ejbLog("ejbStore");
	}

	/**
	 * Stores the context and loads the
	 * {@link javax.resource.cci.ConnectionFactory} from JNDI or the property
	 * resource set via {@link kodo.ee.JDOBean#setPropertiesResource}.
	 */
	public void setEntityContext(EntityContext ctx) throws EJBException {
		ejbLog("setEntityContext(" + ctx + ")");
		this.ctx = ctx;
		try {
			setConnectionFactory();
		} catch (EJBException ejbe) {
			// Rethrown as is so an existing EJBException is not wrapped a second time.
			throw ejbe;
		} catch (NamingException ne) {
			throw ejbException(ne);
		} catch (RuntimeException e) {
			throw ejbException(e);
		}
	}

	public void unsetEntityContext() throws EJBException, RemoteException {
		ejbLog("unsetEntityContext");
		ctx = null;
		unsetConnectionFactory();
	}

	/**
	 * Looks up the instance for the primary key via {@link #getById(Object)}
	 * and returns its object id.
	 */
	public Object ejbFindByPrimaryKey(Object pk) throws ObjectNotFoundException,
			FinderException {
		ejbLog("ejbFindByPrimaryKey(" + pk + ")");
		Object pc = getById(pk);
		// Only reached if getById returns null rather than throwing.
		if (pc == null) {
			throw new ObjectNotFoundException(pk.toString());
		}
		return JDOHelper.getObjectId(pc);
	}

	/**
	 * Implementation to execute a JDOQL filter against the extent of the
	 * persistent class and return the object ids of the matching instances.
	 * This implementation does NOT support parameterized queries.
	 * 
	 */
	public Collection ejbFindByQuery(String queryText) throws FinderException {
		ejbLog("ejbFindByQuery(" + queryText + ")");
		PersistenceManager pm = getPersistenceManager();
		Extent extent = pm.getExtent(getPersistentClass(), true);
		Query query = getPersistenceManager().newQuery(extent, queryText);
		try {
			// Ignoring the cache makes the query run against the datastore, so uncommitted
			// in-memory changes are not reflected.
			query.setIgnoreCache(true);
			Collection results = (Collection) query.execute();
			List pkWrapper = new LinkedList();
			Iterator i = results.iterator();
			while (i.hasNext()) {
				pkWrapper.add(JDOHelper.getObjectId(i.next()));
			}
			return pkWrapper;
		} finally {
			// closeAll frees the query results. The ids are copied into pkWrapper beforehand, so
			// the returned list stays usable.
			query.closeAll();
		}
	}

	public void ejbLog(String msg, Throwable t, PrintWriter logWriter) {
		if (logWriter != null) {
			try {
				// toString of the bean or the instance may throw; the fallback still logs the
				// message.
				logWriter.println("" + this + "[" + _jdoInstance + "]: " + msg);
			} catch (Exception e) {
				logWriter.println("???[???]: " + msg);
			}
			try {
				// t is null for plain messages; the resulting exception is swallowed, so no trace
				// is printed.
				t.printStackTrace(logWriter);
			} catch (Exception e) {
				;
			}
		}
	}

}
