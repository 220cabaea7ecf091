package kodo.ide.query;

import java.util.EventObject;

/**
 * The query of a {@link JDOQueryBuilder} changed.
 */
public class JDOQLProviderEvent
    extends EventObject {

    /**
     * The source is always the builder whose fields changed.
     */
    public JDOQLProviderEvent (JDOQueryBuilder source) {
        super (source);
    }
}
