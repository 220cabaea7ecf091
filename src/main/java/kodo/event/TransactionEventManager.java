package kodo.event;

import com.belridex.log.Log;

import javax.jdo.JDOFatalException;

import kodo.conf.JDOConfiguration;

import serp.util.AbstractEventManager;
import serp.util.Localizer;

/**
 * The default transaction event manager
 *
 * @see TransactionEvent
 * @see TransactionListener
 *
 */
public class TransactionEventManager
    extends AbstractEventManager {

    private static final Localizer _loc = Localizer.forPackage
        (TransactionEventManager.class);

    private final Log _log;

    /**
     * Constructor. Supply configuration.
     */
    public TransactionEventManager(JDOConfiguration conf) {
        _log = conf.getLog("kodo.Runtime");
    }

    /**
     * Codes 0 to 6 map to the TransactionListener callbacks in transaction order; any other code
     * is silently ignored.
     */
    protected void fireEvent(Object event, Object listener) {
        TransactionListener listen = (TransactionListener) listener;
        TransactionEvent ev = (TransactionEvent) event;
        try {
            // dispatch on the event type
            switch (ev.getType()) {
                case 0:
                    listen.afterBegin(ev);
                    break;
                case 1:
                    listen.beforeFlush(ev);
                    break;
                case 2:
                    listen.afterFlush(ev);
                    break;
                case 3:
                    listen.beforeCommit(ev);
                    break;
                case 4:
                    listen.afterCommit(ev);
                    break;
                case 5:
                    listen.afterRollback(ev);
                    break;
                case 6:
                    listen.afterStateTransitions(ev);
                    break;
            }
        } catch (JDOFatalException jfe) {
            // the user has coded his listener to throw fatal exceptions when
            // something very very bad has happened; just re-throw it
            throw jfe;
        } catch (Exception e) {
            // any exceptions thrown during the event notification are
            // symptoms of problems in the receiver, and as such should be
            // logged
            if (_log.isWarnEnabled())
                _log.warn(_loc.get("trans-listener-ex", listen), e);
            return;
        }
    }
}
