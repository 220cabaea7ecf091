/*
 * Declares three constants; their ordinals follow declaration order, 0 to 2.
 */
package kodo.meta;

/**
 * @ignore
 */
public enum Enum1 {

    VAL1, VAL2, VAL3;    
}
