/*
 * Collects the names of classes registered with the JDO helper into a sorted set, seeded from
 * those already registered and extended by a listener as more register. Type-ahead requests get
 * that same live set.
 */
package kodo.ide.query;

import com.belridex.ide.util.TypeAheadListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.RegisterClassEvent;
import javax.jdo.spi.RegisterClassListener;

class RegisteredClassTypeAheadProvider implements TypeAheadListener.TypeAheadProvider
{
    /**
     * The TreeSet keeps names in natural order and drops duplicates.
     */
    private final SortedSet classNames = Collections
        .synchronizedSortedSet(new TreeSet());

    public RegisteredClassTypeAheadProvider()
    {

        Iterator i = JDOImplHelper.getInstance().getRegisteredClasses()
        .iterator();
        while (i.hasNext())
        {
            this.classNames.add(((Class) i.next()).getName());
        }

        JDOImplHelper.getInstance().addRegisterClassListener(
                new RegisterClassListener()
                {
                    public void registerClass(RegisterClassEvent event)
                    {
                        classNames.add(event.getRegisteredClass().getName());
                    }
                });
    }

    public SortedSet getCandidates(TypeAheadListener listener)
    {
        // Returns the live set, not a copy. Callers iterating it must synchronize on it.
        return this.classNames;
    }
}
