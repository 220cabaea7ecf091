/*
 * Holds enum-typed properties of four kinds: two nested enums and the top-level Enum1 and Enum2,
 * plus a set and a map that start empty. Each scalar field has a plain getter and setter that
 * store and return the value with no checks. The set and map have only getters, which expose the
 * live instances.
 */
package kodo.meta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @ignore
 */
public class EnumerationFields {

    /**
     * @ignore
     */
    protected enum InnerEnum {
        VAL1, VAL2;
    }

    /**
     * @ignore
     */
    protected enum InnerStaticEnum {
        /**
         * Nested enum types are always implicitly static in Java, so this one and InnerEnum differ
         * only in name.
         */
        VAL1, VAL2;
    }    

    /**
     * Enum fields stay null until their setter is called, and the setters accept null too.
     */
    private InnerEnum inner_a;
    private InnerEnum inner_b;
    private InnerStaticEnum innerStatic_a;
    private InnerStaticEnum innerStatic_b;
    private Enum1 enum1_a;
    private Enum1 enum1_b;
    private Enum1 enum1_c;
    private Enum2 enum2_a;
    private Enum2 enum2_b;

    /**
     * Created eagerly so getEnum1s never returns null; with no setter, callers fill it through the
     * returned reference.
     */
    private Set enum1s = new HashSet();
    private Map enum1ToRuntimeTest1s = new HashMap();

    public EnumerationFields() {
    }

    public void setInner_a(InnerEnum val) {
        this.inner_a = val;
    }

    public InnerEnum getInner_a() {
        return inner_a;
    }

    public void setInner_b(InnerEnum val) {
        this.inner_b = val;
    }

    public InnerEnum getInner_b() {
        return inner_b;
    }

    public void setInnerStatic_a(InnerStaticEnum val) {
        this.innerStatic_a = val;
    }

    public InnerStaticEnum getInnerStatic_a() {
        return innerStatic_a;
    }

    public void setInnerStatic_b(InnerStaticEnum val) {
        this.innerStatic_b = val;
    }

    public InnerStaticEnum getInnerStatic_b() {
        return innerStatic_b;
    }

    public void setEnum1_a(Enum1 val) {
        this.enum1_a = val;
    }

    public Enum1 getEnum1_a() {
        return enum1_a;
    }

    public void setEnum1_b(Enum1 val) {
        this.enum1_b = val;
    }

    public Enum1 getEnum1_b() {
        return enum1_b;
    }

    public void setEnum1_c(Enum1 val) {
        this.enum1_c = val;
    }

    public Enum1 getEnum1_c() {
        return enum1_c;
    }

    public void setEnum2_a(Enum2 val) {
        this.enum2_a = val;
    }

    public Enum2 getEnum2_a() {
        return enum2_a;
    }

    public void setEnum2_b(Enum2 val) {
        this.enum2_b = val;
    }

    public Enum2 getEnum2_b() {
        return enum2_b;
    }

    public Set getEnum1s() {
        return enum1s;
    }

    public Map getEnum1ToRuntimeTest1s() {
        return enum1ToRuntimeTest1s;
    }
}
