/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package kodo.jdbc.ide.meta.visual;

class GraphManager$1 {}
