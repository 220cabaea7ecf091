package kodo.jdbc.meta;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persistent test class with a field for most default field mappings.
 */
public class MapPerson {

    public String name;
    public int age;
    public Date born;
    public String notes;
    public byte[] photo;
    public Object extra;
    public MapAddress address;
    public MapPerson friend;
    public List nicknames = new ArrayList();
    public Set projects = new HashSet();
    public Set led = new HashSet();
    public Map props = new HashMap();
    public Map projectsByRole = new HashMap();
    public MapShape favorite;
    public MapItem item;
    public Set shapes = new HashSet();
    public Map shapePairs = new HashMap();
    public Map shapeProjects = new HashMap();
    public Map projectShapes = new HashMap();
    public Map projectPairs = new HashMap();
    public Map namedShapes = new HashMap();
    public Map shapeNames = new HashMap();
    public Map projectNotes = new HashMap();
    public int temp;


    public MapPerson() {
    }

    public MapPerson(String name) {
        this.name = name;
    }
}
