package kodo.conf;

import com.belridex.license.SimpleCapabilities;

public class JDOCapabilities
    extends SimpleCapabilities {

    /**
     * Enterprise license.
     */
    public static final int ENTERPRISE 		= 1 <<  1;

    /**
     * Kodo standard edition.
     */
    public static final int STANDARD		= 1 <<  2;
    
    /**
     * Kodo community edition.
     */
    public static final int LITE            = 1 <<  3;

    /**
     * Evaluation license.
     */
    public static final int EVALUATION 		= 1 <<  4;

    /**
     * Ability to run advanced queries.
     */
    public static final int QUERY_EXT		= 1 <<  5;

    /**
     * Performance pack.
     */
    public static final int PERFORMANCE_PACK	= 1 <<  6;

    /**
     * Ability to run in the Managed environment.
     */
    public static final int MANAGED_ENV             = 1 <<  8;

    /**
     * Ability to use developer tools.
     */
    public static final int DEVELOPER	        = 1 <<  9;

    /**
     * Ability to use custom result object providers
     */
    public static final int CUSTOM_ROP              = 1 << 13;
    
    /**
     * Ability to use the datacache plug-in.
     */
    public static final int DATACACHE              = 1 << 14;    
    
    /**
     * Ability to use custom fetch groups.
     */
    public static final int CUSTOM_FETCH_GROUP      = 1 << 15;

    /**
     * Ability to use remote commit listeners.
     */
    public static final int REMOTE_COMMIT_LISTEN    = 1 << 16;

    /**
     * Ability to use the IDE.
     */
    public static final int IDE 		= 1 << 23;
    
    /**
     * Eager fetching.
     */
    public static final int EAGER_FETCH = 1 << 24;
    
    /**
     * Subquery support.
     */
    public static final int SUBQUERY = 1 << 25;	
    
    /**
     * Remote PM support.
     */
    public static final int REMOTE_PM   = 1 << 26;

    /**
     * Registers each capability bit with its display name. Every flag is a distinct power of two,
     * so a capability set is a bitwise OR of these values; for example ENTERPRISE | QUERY_EXT is 2
     * + 32 = 34. Bits 0, 7, 10 to 12 and 17 to 22 are not assigned here, so a new flag must take a
     * free bit and also get its own addCapability call, or it will have no display name.
     */
    public JDOCapabilities() {
        addCapability(ENTERPRISE, "Kodo Enterprise Edition");
        addCapability(STANDARD, "Kodo Standard Edition");
        addCapability(LITE, "Kodo Community Edition");
        addCapability(EVALUATION, "Kodo Evaluation Edition");
        addCapability(QUERY_EXT, "Query Extensions");
        addCapability(PERFORMANCE_PACK, "Performance Pack");
        addCapability(MANAGED_ENV, "Managed Environment");
        addCapability(DEVELOPER, "Developer Tools");
        addCapability(CUSTOM_ROP, "Custom Result Object Providers");
        addCapability(DATACACHE, "Datacache Plug-in");
        addCapability(CUSTOM_FETCH_GROUP, "Custom Fetch Groups");
        addCapability(REMOTE_COMMIT_LISTEN, "Remote Commit Listeners");
        addCapability(IDE, "Kodo IDE");
        addCapability(EAGER_FETCH, "Eager Fetching");
        addCapability(SUBQUERY, "Subqueries"); 
        addCapability(REMOTE_PM, "Remote PersistenceManager");
    }
}
