package kodo.jdbc.meta;

/**
 * Persistent test class related to persons.
 */
public class MapProject {

    public String title;
    public MapPerson lead;

    public MapProject() {
    }

    public MapProject(String title) {
        this.title = title;
    }
}
