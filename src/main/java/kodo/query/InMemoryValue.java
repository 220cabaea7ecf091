/*
 * Base for in-memory query values: subclasses supply single-candidate evaluation, and the
 * collection form applies it to each candidate in turn. It also stores an optional class metadata
 * reference that callers set and read.
 */
package kodo.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

abstract class InMemoryValue implements Value {

    private ClassMetaData _meta = null;

    public abstract void castTo(Class type);

    public Class getType() {
        return Object.class;
    }

    public abstract Object evaluate(Object candidate, Object orig,
        KodoPersistenceManager pm, Map params);

    public Collection evaluate(Collection candidates, Object orig,
        KodoPersistenceManager pm, Map params) {
        // The result holds one entry per candidate in iteration order, so each position lines up
        // with the input.
        Collection ret = new ArrayList(candidates.size());
        Object candidate;
        for (Iterator itr = candidates.iterator(); itr.hasNext();) {
            candidate = itr.next();
            try {
                // When orig is null, each candidate serves as its own original.
                ret.add(evaluate(candidate,
                    (orig == null) ? candidate : orig, pm, params));
            } catch (ClassCastException cce) {
                // A failed type check or a null along the path gives a null entry for that
                // candidate instead of stopping the whole evaluation.
                ret.add(null);
            } catch (NullPointerException npe) {
                ret.add(null);
            }
        }
        return ret;
    }

    public  ClassMetaData getMetaData() {
        return _meta;
    }

    public void setMetaData(ClassMetaData meta) {
        _meta = meta;
    }

    public abstract boolean isVariable();
}
