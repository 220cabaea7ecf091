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
                case TransactionEvent.AFTER_BEGIN:
                    listen.afterBegin(ev);
                    break;
                case TransactionEvent.BEFORE_FLUSH:
                    listen.beforeFlush(ev);
                    break;
                case TransactionEvent.AFTER_FLUSH:
                    listen.afterFlush(ev);
                    break;
                case TransactionEvent.BEFORE_COMMIT:
                    listen.beforeCommit(ev);
                    break;
                case TransactionEvent.AFTER_COMMIT:
                    listen.afterCommit(ev);
                    break;
                case TransactionEvent.AFTER_ROLLBACK:
                    listen.afterRollback(ev);
                    break;
                case TransactionEvent.AFTER_STATE_TRANSITIONS:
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
