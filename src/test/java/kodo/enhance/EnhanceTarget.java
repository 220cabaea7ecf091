package kodo.enhance;

/**
 * Class the enhancer test enhances.
 */
public class EnhanceTarget {

    /**
     * The enhancer numbers these fields count 0 and name 1, as its test expects.
     */
    private String name;
    private int count;

    public EnhanceTarget(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
