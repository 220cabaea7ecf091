/*
 * Declares an empty package-private class with no members at all.
 */
package kodo.jdbc.ide.meta.actions;

class JDOQLActions$1 {
}
