/*
 * Declares two constants, VAL1 and VAL2, with ordinals 0 and 1.
 */
package kodo.meta;

/**
 * @ignore
 */
public enum Enum2 {

    VAL1, VAL2;
}
