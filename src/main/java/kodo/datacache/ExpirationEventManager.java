package kodo.datacache;

import com.belridex.log.Log;

import kodo.conf.JDOConfiguration;

import serp.util.AbstractEventManager;
import serp.util.Localizer;

/**
 * Sends {@link ExpirationEvent}s to {@link ExpirationListener}s; their
 * exceptions are logged.
 */
public class ExpirationEventManager
    extends AbstractEventManager
{
    private static final Localizer s_loc = Localizer.forPackage
        (ExpirationEventManager.class);

    private final Log _log;

    public ExpirationEventManager (JDOConfiguration conf)
    {
        _log = conf.getLog (JDOConfiguration.LOG_DATACACHE);
    }

    /**
     * A listener's Exception is logged at warn level and not rethrown. Errors are not caught.
     */
    protected void fireEvent (Object event, Object listener)
    {
        try
        {
            ((ExpirationListener) listener).onExpire ((ExpirationEvent) event);
        }
        catch (Exception e)
        {
            if (_log.isWarnEnabled ())
                _log.warn (s_loc.get ("exp-listener-ex", listener), e);
        }
    }
}
