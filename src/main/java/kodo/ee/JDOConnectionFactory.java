package kodo.ee;

import javax.resource.Referenceable;
import javax.resource.cci.ConnectionFactory;

import kodo.conf.JDOConfiguration;
import kodo.runtime.KodoPersistenceManagerFactory;

/**
 * Interface intended for use within Java EE application servers.
 */
public interface JDOConnectionFactory
    extends JDOConfiguration, ConnectionFactory, Referenceable,
        KodoPersistenceManagerFactory
{
}
