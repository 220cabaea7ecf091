package kodo.jdbc.meta;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;

import kodo.conf.JDOConfigurationImpl;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.runtime.PersistenceManagerImpl;

import static org.junit.Assert.*;

/**
 * Persists, finds, changes and deletes instances of the enhanced test
 * classes through all their mappings; loaded with the enhanced classes by
 * {@link MappingPersistenceTest}.
 */
public class MappingScenario
    implements Callable {

    private static final Class[] CLASSES = {
        MapPerson.class, MapEmployee.class, MapManager.class,
        MapProject.class, MapAddress.class, MapItem.class, MapBook.class,
        MapShape.class, MapCircle.class, MapTicket.class,
    };

    private JDBCPersistenceManagerFactory _factory;

    /**
     * A persistence manager made directly, behind the licence check of
     * the factory.
     */
    private PersistenceManagerImpl newPM() {
        PersistenceManagerImpl pm = new PersistenceManagerImpl();
        pm.initialize(_factory, new JDBCStoreManager(), null, null, false, 0);
        return pm;
    }

    public Object call()
        throws Exception {
        JDBCConfiguration conf = MappingToolTest.newConfiguration("persist");
        // the query compilation cache is made directly, behind its licence
        // check, as DirectFactory does
        Field cache = JDOConfigurationImpl.class.getDeclaredField
            ("queryCompilationCache");
        cache.setAccessible(true);
        cache.set(conf, new HashMap());
        MappingTool tool = new MappingTool(conf);
        for (int i = 0; i < CLASSES.length; i++)
            tool.refresh(CLASSES[i]);
        tool.record();
        _factory = new JDBCPersistenceManagerFactory(conf);

        MapPerson ann = new MapPerson("ann");
        ann.age = 30;
        ann.born = new Date(1000000000000L);
        ann.notes = "notes";
        ann.photo = new byte[]{ 1, 2, 3 };
        ann.extra = new Integer(5);
        ann.address = new MapAddress();
        ann.address.street = "main";
        ann.friend = new MapPerson("bob");
        ann.nicknames.add("a");
        ann.nicknames.add("b");
        MapProject project = new MapProject("x");
        project.lead = ann;
        ann.led.add(project);
        ann.projects.add(project);
        ann.props.put("k", "v");
        ann.projectsByRole.put("lead", project);
        MapCircle circle = new MapCircle();
        circle.radius = 2;
        ann.favorite = circle;
        MapBook book = new MapBook();
        book.label = "l";
        book.pages = 10;
        ann.item = book;
        MapCircle other = new MapCircle();
        other.radius = 3;
        MapProject second = new MapProject("y");
        ann.shapes.add(circle);
        ann.shapePairs.put(circle, other);
        ann.shapeProjects.put(circle, second);
        ann.projectShapes.put(second, other);
        ann.projectPairs.put(project, second);
        ann.namedShapes.put("c", circle);
        ann.shapeNames.put(other, "o");
        ann.projectNotes.put(second, "n");
        MapManager meg = new MapManager();
        meg.name = "meg";
        meg.salary = 1.5;
        meg.bonus = 7;

        PersistenceManagerImpl pm = newPM();
        pm.begin();
        pm.makePersistent(ann);
        pm.makePersistent(meg);
        pm.commit();
        Object annId = JDOHelper.getObjectId(ann);
        Object megId = JDOHelper.getObjectId(meg);
        pm.close();

        pm = newPM();
        ann = (MapPerson) pm.getObjectById(annId, true);
        pm.retrieve(ann);
        assertEquals("ann", ann.name);
        assertEquals(30, ann.age);
        assertEquals(1000000000000L, ann.born.getTime());
        assertEquals("notes", ann.notes);
        assertEquals(3, ann.photo[2]);
        assertEquals(new Integer(5), ann.extra);
        assertEquals("main", ann.address.street);
        pm.retrieve(ann.friend);
        assertEquals("bob", ann.friend.name);
        assertEquals("[a, b]", ann.nicknames.toString());
        project = (MapProject) ann.projects.iterator().next();
        pm.retrieve(project);
        assertEquals("x", project.title);
        assertSame(ann, project.lead);
        assertSame(project, ann.led.iterator().next());
        assertEquals("v", ann.props.get("k"));
        assertSame(project, ann.projectsByRole.get("lead"));
        pm.retrieve(ann.favorite);
        assertEquals(2, ((MapCircle) ann.favorite).radius, 0);
        pm.retrieve(ann.item);
        assertEquals(10, ((MapBook) ann.item).pages);
        MapCircle circ = (MapCircle) ann.shapes.iterator().next();
        assertSame(ann.favorite, circ);
        MapCircle oth = (MapCircle) ann.shapePairs.get(circ);
        pm.retrieve(oth);
        assertEquals(3, oth.radius, 0);
        MapProject sec = (MapProject) ann.shapeProjects.get(circ);
        pm.retrieve(sec);
        assertEquals("y", sec.title);
        assertSame(oth, ann.projectShapes.get(sec));
        assertSame(sec, ann.projectPairs.get(project));
        assertSame(circ, ann.namedShapes.get("c"));
        assertEquals("o", ann.shapeNames.get(oth));
        assertEquals("n", ann.projectNotes.get(sec));
        meg = (MapManager) pm.getObjectById(megId, true);
        pm.retrieve(meg);
        assertEquals(7, meg.bonus);
        assertEquals(1.5, meg.salary, 0);
        int count = 0;
        for (Iterator itr = pm.getExtent(MapPerson.class, true).iterator();
            itr.hasNext(); itr.next())
            count++;
        assertEquals(3, count);
        // horizontal and "none" base classes give their subclasses' rows
        assertFalse(pm.getExtent(MapItem.class, false).iterator().hasNext());
        assertEquals(1, ((Collection) pm.newQuery(MapItem.class,
            "label == \"l\"").execute()).size());
        assertEquals(2, ((Collection) pm.newQuery(MapShape.class).execute()).
            size());

        pm.begin();
        ann.age = 31;
        JDOHelper.makeDirty(ann, "age");
        ann.nicknames.add("c");
        pm.deletePersistent(meg);
        // keys from a sequence are assigned at flush
        MapTicket ticket = new MapTicket();
        pm.makePersistent(ticket);
        pm.makePersistent(new MapTicket());
        pm.commit();
        assertTrue(ticket.id > 0);
        pm.close();

        pm = newPM();
        ann = (MapPerson) pm.getObjectById(annId, true);
        pm.retrieve(ann);
        assertEquals(31, ann.age);
        assertEquals("[a, b, c]", ann.nicknames.toString());
        try {
            pm.getObjectById(megId, true);
            fail("deleted");
        } catch (JDOObjectNotFoundException onfe) {
        }
        pm.close();

        // with SynchronizeMappings, classes are mapped and their tables
        // made when first used
        conf = MappingToolTest.newConfiguration("synchronize");
        conf.setSynchronizeMappings(MappingTool.ACTION_BUILD_SCHEMA);
        _factory = new JDBCPersistenceManagerFactory(conf);
        pm = newPM();
        pm.begin();
        pm.makePersistent(new MapProject("z"));
        pm.commit();
        assertTrue(pm.getExtent(MapProject.class, false).iterator().
            hasNext());
        pm.close();
        return "ok";
    }
}
